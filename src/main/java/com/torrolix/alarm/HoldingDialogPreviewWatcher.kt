/*
 * Rebuilds the holding dialog's preview after every edit of a field this watcher is attached to.
 * It passes the buy and quantity inputs, the lastPrice holder, the exchange toggle group with its
 * id map, and the preview view to PortfolioView.holdingDialogPreview.
 */
package com.torrolix.alarm

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

internal class HoldingDialogPreviewWatcher(
    private val buyInput: TextInputEditText,
    private val qtyInput: TextInputEditText,
    private val lastPrice: Ref.ObjectRef<Double?>,
    private val preview: TextView,
    private val portfolio: PortfolioView,
    private val exIds: MutableMap<Int, String>,
    private val exGroup: MaterialButtonToggleGroup,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * lastPrice is handed over as the Ref itself, so each rebuild uses whatever price was last
     * stored there.
     */
    override fun afterTextChanged(s: Editable?) {
        PortfolioView.holdingDialogPreview(
            buyInput,
            qtyInput,
            lastPrice,
            preview,
            portfolio,
            exIds,
            exGroup,
        )
    }
}
