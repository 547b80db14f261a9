package com.torrolix.alarm

import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

/**
 * Forwards focus changes on the coin field to PortfolioView.onCoinFocusChange. lastPrice
 * is a shared mutable holder, so values written there are seen by the other dialog listeners.
 */
internal class PortfolioViewFocusListener(
    val coinInput: MaterialAutoCompleteTextView,
    val priceView: TextView,
    val exIds: MutableMap<Int, String>,
    val exGroup: MaterialButtonToggleGroup,
    val lastPrice: Ref.ObjectRef<Double?>,
    val portfolio: PortfolioView,
    val buyInput: TextInputEditText,
    val qtyInput: TextInputEditText,
    val preview: TextView,
) : View.OnFocusChangeListener {

  override fun onFocusChange(view: View, hasFocus: Boolean): Unit =
      PortfolioView.onCoinFocusChange(
          coinInput,
          priceView,
          exIds,
          exGroup,
          lastPrice,
          portfolio,
          buyInput,
          qtyInput,
          preview,
          view,
          hasFocus,
      )
}
