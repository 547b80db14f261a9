/*
 * Adapts MaterialButtonToggleGroup's checked-change callback to
 * PortfolioView.onExchangeButtonChecked. It hands over the exchange and currency toggle groups
 * with their id maps, the value field and its layout, the preview, the sources and currencies
 * lists and a JSONObject. The maps and lists are the same mutable objects the caller holds, so
 * changes the handler makes to them are visible to the caller.
 */
package com.torrolix.alarm

import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

internal class PortfolioViewButtonCheckedListener(
    val portfolio: PortfolioView,
    val json: JSONObject,
    val targetView: TextView,
    val exIds: MutableMap<Int, String>,
    val exGroup: MaterialButtonToggleGroup,
    val valueLayout: TextInputLayout,
    val valueInput: TextInputEditText,
    val preview: TextView,
    val sources: MutableList<Pair<String, String>>,
    val currencyIds: MutableMap<Int, String>,
    val currencyGroup: MaterialButtonToggleGroup,
    val currencies: MutableList<String>,
) : MaterialButtonToggleGroup.OnButtonCheckedListener {

  /**
   * The toggle group reports unchecks as well as checks, so isChecked is forwarded for the handler
   * to tell them apart. group is nullable in this signature.
   */
  override fun onButtonChecked(group: MaterialButtonToggleGroup?, checkedId: Int, isChecked: Boolean): Unit =
      PortfolioView.onExchangeButtonChecked(
          portfolio,
          json,
          targetView,
          exIds,
          exGroup,
          valueLayout,
          valueInput,
          preview,
          sources,
          currencyIds,
          currencyGroup,
          currencies,
          group,
          checkedId,
          isChecked,
      )
}
