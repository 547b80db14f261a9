package com.torrolix.alarm

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

/**
 * Handles a pick from the exchange dropdown through PortfolioView.onExchangeItemClick. picking
 * must be the same Ref given to HoldingDialogSuggestWatcher, or fills from the list trigger new
 * suggestions.
 */
internal class PortfolioViewItemClickListener(
    val picking: Ref.BooleanRef,
    val symbol: String,
    val portfolio: PortfolioView,
    val exchanges: MutableList<String>,
    val symbols: MutableList<String>,
    val exchangeInput: MaterialAutoCompleteTextView,
    val label: TextView,
    val exIds: MutableMap<Int, String>,
    val exGroup: MaterialButtonToggleGroup,
    val lastPrice: Ref.ObjectRef<Double?>,
    val buyInput: TextInputEditText,
    val qtyInput: TextInputEditText,
    val preview: TextView,
) : AdapterView.OnItemClickListener {

  /**
   * parent and view may be null and are forwarded as they are.
   */
  override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Unit =
      PortfolioView.onExchangeItemClick(
          picking,
          symbol,
          portfolio,
          exchanges,
          symbols,
          exchangeInput,
          label,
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
