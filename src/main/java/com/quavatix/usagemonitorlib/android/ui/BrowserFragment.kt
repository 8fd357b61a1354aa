/*
 * Shows one web page in a JavaScript-enabled WebView, with a progress bar that stays visible until
 * the page finishes loading. The caller passes the URL in the fragment arguments under ARG_URL.
 * onViewCreated configures the WebView and then starts the load. The WebViewClient keeps http and
 * https navigation inside this same view and only logs any other scheme. When a page finishes, it
 * hides the progress bar and notifies the host activity through Listener, if the activity
 * implements it; onAttach sets that reference and onDetach clears it.
 */
package com.quavatix.usagemonitorlib.android.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.quavatix.usagemonitor.androidui.R
import kotlinx.android.synthetic.main.browser_fragment.*

@SuppressLint("SetJavaScriptEnabled")
class BrowserFragment : Fragment()
{
    companion object
    {
        // Arguments key for the page URL. It must be set before the view is created, because
        // onViewCreated reads it straight from the arguments.
        const val ARG_URL = "ARG_URL"
    }

    // Set only when the host activity implements Listener. It is null otherwise and after detach,
    // so finished pages then notify no one.
    private var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        UiUtils.logTrace("BrowserFragment.onCreateView")
        // Returns null when no inflater is supplied.
        return inflater?.inflate(R.layout.browser_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?)
    {
        val browser = browserFragmentWebView
        configureWebView(browser)

        val progressBar = browserFragmentProgressBar
        // Visible from the start of the load until onPageFinished sets it to GONE.
        progressBar.visibility = View.VISIBLE

        val url = arguments.getString(ARG_URL)
        browserFragmentWebView.loadUrl(url)
    }

    override fun onAttach(context: Context?)
    {
        super.onAttach(context)
        if (context is Listener)
        {
            listener = context
        }
    }

    override fun onDetach()
    {
        super.onDetach()
        listener = null
    }

    private fun configureWebView(webView: WebView)
    {
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient()
        {
            // Returning true for every URL means the WebView never navigates on its own. http and
            // https links are loaded into this same view, and any other scheme is only logged and
            // dropped.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
            {
                if (url.startsWith("http:") || url.startsWith("https:"))
                {
                    view.loadUrl(url)
                }
                else
                {
                    UiUtils.logWarning("BrowserFragment.shouldOverrideUrlLoading unsupported URL $url")
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String)
            {
                UiUtils.logTrace("BrowserFragment.onPageFinished $url")
                // The fragment's view may already be gone when the page finishes loading
                val progressBar = browserFragmentProgressBar
                if (progressBar != null)
                {
                    progressBar.visibility = View.GONE
                }

                if (listener != null)
                {
                    listener!!.onPageLoaded()
                }
            }
        }
    }

    // Implemented by the host activity. It is called from onPageFinished, so it fires again after
    // each followed link finishes loading, not only for the first page.
    interface Listener
    {
        fun onPageLoaded()
    }
}
