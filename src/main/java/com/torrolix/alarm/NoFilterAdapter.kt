/*
 * An AutoCompleteTextView asks getFilter for matches on each keystroke, and here that answer never
 * narrows the list.
 */
package com.torrolix.alarm

import android.content.Context

/** 필터링 없이 전체 목록을 항상 보여주는 어댑터 */
class NoFilterAdapter(ctx: Context, private val all: List<String>) :
    android.widget.ArrayAdapter<String>(ctx, android.R.layout.simple_dropdown_item_1line, all) {
    override fun getFilter(): android.widget.Filter = object : android.widget.Filter() {
        // A null or empty constraint gives the same full list as any other. publishResults only
        // refreshes the view.
        override fun performFiltering(c: CharSequence?) = FilterResults().apply { values = all; count = all.size }
        override fun publishResults(c: CharSequence?, r: FilterResults?) = notifyDataSetChanged()
    }
}
