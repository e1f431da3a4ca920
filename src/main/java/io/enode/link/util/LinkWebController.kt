/*
 * Controls how LinkKit's two web views are shown and how navigations in the Link UI are
 * intercepted. Other code sets redirectConfig and boundService. setLinkUiVisible switches the
 * views, and when given a URL it attaches the intercepting client and loads the URL.
 */
package io.enode.link.util

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import io.enode.link.LinkKit
import io.enode.link.R
import io.enode.link.ble.BluetoothService

/**
 * LinkKit's two web views (layout activity_linkkit): the Link UI, and the fallback view under it.
 * The Link UI hands a navigation to the redirect URI to redirectConfig.onRedirect.
 */
class LinkWebController(private val kit: LinkKit) {
    /**
     * Both fields start as null; while redirectUri is null, every navigation proceeds in the web
     * view.
     */
    class RedirectConfig {
        var redirectUri: String? = null
        var onRedirect: ((String) -> Unit)? = null
    }

    val redirectConfig = RedirectConfig()
    var boundService: BluetoothService? = null
    var isLinkUiVisible = false
        private set

    private val client = object : WebViewClient() {
        @Deprecated("WebView still calls it from the form that takes a request.")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning false lets the WebView load the URL itself.
            val redirectUri = redirectConfig.redirectUri ?: return false
            if (!url.startsWith(redirectUri)) return false
            redirectConfig.onRedirect?.invoke(url)
            return true
        }
    }

    /**
     * The !! throws if the layout with this view has not been set on LinkKit yet.
     */
    fun linkUiView(): WebView = kit.findViewById<WebView>(R.id.linkkit_link_ui)!!

    fun fallbackView(): WebView = kit.findViewById<WebView>(R.id.linkkit_fallback)!!

    /** Shows or hides the Link UI over the fallback view; a given URL is loaded into the Link UI. */
    fun setLinkUiVisible(visible: Boolean, url: String?) {
        isLinkUiVisible = visible
        val linkUi = linkUiView()
        linkUi.visibility = if (visible) View.VISIBLE else View.GONE
        fallbackView().visibility = if (visible) View.GONE else View.VISIBLE
        // With a null URL, only visibility changes and the current page stays.
        if (url != null) {
            linkUi.settings.javaScriptEnabled = true
            linkUi.webViewClient = client
            linkUi.loadUrl(url)
        }
    }
}
