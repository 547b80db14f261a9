/*
 * Holds everything the portfolio alert dialog's save button needs, captured when the listener is
 * built, and passes it all with the clicked view to PortfolioView.onConfirmClick on each click.
 * The maps, lists, JSON object, widgets and dialog are stored as references, not copies. Whatever
 * state they hold at click time is what the confirm logic reads.
 */
package com.torrolix.alarm

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

/**
 * Forwards the portfolio alert save click to PortfolioView.onConfirmClick. Each toggle group travels with
 * its own id-to-value map, so a group must never be paired with another group's map.
 */
internal class PortfolioViewConfirmClickListener(
    val valueInput: TextInputEditText,
    val portfolio: PortfolioView,
    val exIds: MutableMap<Int, String>,
    val exGroup: MaterialButtonToggleGroup,
    val json: JSONObject,
    val currencyIds: MutableMap<Int, String>,
    val currencyGroup: MaterialButtonToggleGroup,
    val typeIds: MutableMap<Int, String>,
    val typeGroup: MaterialButtonToggleGroup,
    val sourceIds: MutableMap<Int, String>,
    val sourceGroup: MaterialButtonToggleGroup,
    val sources: MutableList<Pair<String, String>>,
    val modeIds: MutableMap<Int, String>,
    val modeGroup: MaterialButtonToggleGroup,
    val modes: MutableList<String>,
    val dialog: AlertDialog,
) : View.OnClickListener {

  /**
   * Arguments are positional and several share a type. Their order must match onConfirmClick's
   * parameters exactly, because swapping two maps or two groups would still compile.
   */
  override fun onClick(view: View): Unit =
      PortfolioView.onConfirmClick(
          valueInput,
          portfolio,
          exIds,
          exGroup,
          json,
          currencyIds,
          currencyGroup,
          typeIds,
          typeGroup,
          sourceIds,
          sourceGroup,
          sources,
          modeIds,
          modeGroup,
          modes,
          dialog,
          view,
      )
}
