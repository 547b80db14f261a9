/*
 * Another (JSONObject?, String?) -> Unit callback, forwarding to PortfolioView.onQuoteResponse.
 * Unlike PortfolioViewQuoteLoadedCallback, it carries no picking flag and no quote string.
 */
package com.torrolix.alarm

import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PortfolioViewQuoteResponseCallback(
    val priceView: TextView,
    val symbol: String,
    val coinInput: MaterialAutoCompleteTextView,
    val exIds: MutableMap<Int, String>,
    val exGroup: MaterialButtonToggleGroup,
    val lastPrice: Ref.ObjectRef<Double?>,
    val portfolio: PortfolioView,
    val buyInput: TextInputEditText,
    val qtyInput: TextInputEditText,
    val preview: TextView,
) : (JSONObject?, String?) -> Unit {

  /**
   * response and message reach the handler unchanged, with the symbol captured at construction, so
   * a reply is tied to the symbol it was requested for.
   */
  override fun invoke(response: JSONObject?, message: String?): Unit =
      PortfolioView.onQuoteResponse(
          priceView,
          symbol,
          coinInput,
          exIds,
          exGroup,
          lastPrice,
          portfolio,
          buyInput,
          qtyInput,
          preview,
          response,
          message,
      )
}
