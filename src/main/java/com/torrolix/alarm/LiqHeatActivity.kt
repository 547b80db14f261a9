/*
 * Shows the liquidation heatmap web page full screen in a WebView, and once per activity writes a
 * fixed value into the page's local storage under liqmap_pw before the page uses it.
 */
package com.torrolix.alarm

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class LiqHeatActivity : AppCompatActivity() {
    /**
     * Guards the injection so the reload it triggers does not run the script a second time.
     */
    private var injected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "청산 히트맵"
        val web = WebView(this)
        setContentView(web)
        // JavaScript and DOM storage must both be on, both for the page itself and for the
        // localStorage write below.
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.useWideViewPort = true
        web.settings.loadWithOverviewMode = true
        web.settings.builtInZoomControls = true
        web.settings.displayZoomControls = false
        web.setBackgroundColor(getColor(R.color.bg))
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                if (!injected) {
                    injected = true
                    // Reloads only when the stored value differs, so the page rereads it on the
                    // next load; any script error is swallowed.
                    view.evaluateJavascript(
                        "(function(){try{if(localStorage.getItem('liqmap_pw')!=='YOUR_PASSWORD'){localStorage.setItem('liqmap_pw','YOUR_PASSWORD');location.reload();}}catch(e){}})()",
                        null
                    )
                }
            }
        }
        web.loadUrl(ServerConfig.LIQ + "/")
    }
}
