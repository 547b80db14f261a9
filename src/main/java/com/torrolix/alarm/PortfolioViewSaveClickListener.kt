/*
 * Routes a save click to PortfolioView.onSaveClick together with the dialog's inputs, the exchange
 * toggle and its id map, the price view, the lastPrice holder, the holding and the AlertDialog.
 */
package com.torrolix.alarm

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

internal class PortfolioViewSaveClickListener(
    val coinInput: MaterialAutoCompleteTextView,
    val buyInput: TextInputEditText,
    val qtyInput: TextInputEditText,
    val portfolio: PortfolioView,
    val exIds: MutableMap<Int, String>,
    val exGroup: MaterialButtonToggleGroup,
    val priceView: TextView,
    val lastPrice: Ref.ObjectRef<Double?>,
    val preview: TextView,
    val holding: Holding?,
    val dialog: AlertDialog,
) : View.OnClickListener {

  /**
   * Only references are stored here, so the handler reads field text and lastPrice as they stand
   * at click time. holding is nullable and passed through as is.
   */
  override fun onClick(view: View): Unit =
      PortfolioView.onSaveClick(
          coinInput,
          buyInput,
          qtyInput,
          portfolio,
          exIds,
          exGroup,
          priceView,
          lastPrice,
          preview,
          holding,
          dialog,
          view,
      )
}
