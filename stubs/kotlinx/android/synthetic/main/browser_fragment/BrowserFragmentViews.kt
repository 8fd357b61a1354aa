// Stand-in for the properties the kotlin-android-extensions compiler plugin generates for
// res/layout/browser_fragment.xml (the plugin can't run in this build). As the generated ones do,
// each looks its view up in the fragment's view by id and is null while the fragment has no view.
package kotlinx.android.synthetic.main.browser_fragment

import android.support.v4.app.Fragment
import android.webkit.WebView
import android.widget.ProgressBar
import com.quavatix.usagemonitor.androidui.R

/**
 * Each read looks the view up again. The plugin's generated code instead keeps the views it has
 * found in a per-fragment cache.
 */
val Fragment.browserFragmentWebView get() = SyntheticViews.find<WebView>(this, R.id.browserFragmentWebView)

val Fragment.browserFragmentProgressBar get() = SyntheticViews.find<ProgressBar>(this, R.id.browserFragmentProgressBar)
