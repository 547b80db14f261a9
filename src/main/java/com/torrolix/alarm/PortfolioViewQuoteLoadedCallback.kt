/*
 * Serves as a (JSONObject?, String?) -> Unit callback that forwards a quote result to
 * PortfolioView.onQuoteLoaded. It captures symbol and quote when built, together with the picking
 * flag, the dialog views and the lastPrice holder.
 */
package com.torrolix.alarm

import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PortfolioViewQuoteLoadedCallback(
    val coinInput: MaterialAutoCompleteTextView,
    val symbol: String,
    val portfolio: PortfolioView,
    val quote: String,
    val picking: Ref.BooleanRef,
    val priceView: TextView,
    val exIds: MutableMap<Int, String>,
    val exGroup: MaterialButtonToggleGroup,
    val lastPrice: Ref.ObjectRef<Double?>,
    val buyInput: TextInputEditText,
    val qtyInput: TextInputEditText,
    val preview: TextView,
) : (JSONObject?, String?) -> Unit {

  /**
   * Both arguments may be null and are passed on as given. The symbol fixed at construction, not
   * the coin field's current text, travels with the result.
   */
  override fun invoke(response: JSONObject?, message: String?): Unit =
      PortfolioView.onQuoteLoaded(
          coinInput,
          symbol,
          portfolio,
          quote,
          picking,
          priceView,
          exIds,
          exGroup,
          lastPrice,
          buyInput,
          qtyInput,
          preview,
          response,
          message,
      )
}
