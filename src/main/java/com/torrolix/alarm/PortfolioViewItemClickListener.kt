/*
 * Bundles what a suggestion pick needs: market, the labels and codes lists, the coin, price, buy,
 * quantity and preview views, and the exchange toggle with its id map. The lists are held by
 * reference, so the entries present when the click happens are the ones the handler receives, not
 * those present when this listener was built.
 */
package com.torrolix.alarm

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

/**
 * Handles a pick from the stock search dropdown through PortfolioView.onSuggestionClick. picking
 * must be the same Ref given to HoldingDialogSuggestWatcher, or fills from the list trigger new
 * suggestions.
 */
internal class PortfolioViewItemClickListener(
    val picking: Ref.BooleanRef,
    val market: String,
    val portfolio: PortfolioView,
    val labels: MutableList<String>,
    val codes: MutableList<String>,
    val coinInput: MaterialAutoCompleteTextView,
    val priceView: TextView,
    val exIds: MutableMap<Int, String>,
    val exGroup: MaterialButtonToggleGroup,
    val lastPrice: Ref.ObjectRef<Double?>,
    val buyInput: TextInputEditText,
    val qtyInput: TextInputEditText,
    val preview: TextView,
) : AdapterView.OnItemClickListener {

  /**
   * position, id, parent and view are forwarded untouched after the stored state. Any lookup of
   * position in labels or codes is left to the handler.
   */
  override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Unit =
      PortfolioView.onSuggestionClick(
          picking,
          market,
          portfolio,
          labels,
          codes,
          coinInput,
          priceView,
          exIds,
          exGroup,
          lastPrice,
          buyInput,
          qtyInput,
          preview,
          parent,
          view,
          position,
          id,
      )
}
