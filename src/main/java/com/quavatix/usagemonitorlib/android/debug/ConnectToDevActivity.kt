/*
 * Lets a tester pick which AnalyzeMe server host the SDK talks to, then passes that host to
 * UMSDK.updateUrls and closes with RESULT_OK. A spinner of server names fills the host edit field
 * through serverSelectionListener, and OK sends whatever text is in that field, so a typed custom
 * host works too. The radio-button handlers show or hide the custom panel, and choosing the dev
 * server resets the spinner to index 0. The screen also shows the app version and build date.
 */
package com.quavatix.usagemonitorlib.android.debug

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.quavatix.usagemonitor.android.UMSDK
import com.quavatix.usagemonitor.androidui.R
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings
import com.quavatix.usagemonitorlib.android.ui.UiUtils
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseFragmentActivity

class ConnectToDevActivity: BaseFragmentActivity() {

    companion object {
        /**
         * serverNames and serverHosts are parallel arrays: spinner position pos maps to
         * serverHosts[pos], so both must keep the same length and order. For example, "QA Server"
         * at index 3 fills in the host at index 3.
         */
        private val serverNames = arrayOf("Dev Server", "Live Server (Main)", "Live Server (Russia)", "QA Server")
        private val serverHosts = arrayOf("dev.server.example", "www.server.example", "ru.server.example", "qa.server.example")
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = ResourceStrings.getString(R.string.app_name)
        setContentView(R.layout.connect_to_dev_activity)

        updateVersionInfo()

        // populate spinner with list of servers
        val serverNamesArrayAdapter: ArrayAdapter<String> = ArrayAdapter(
                this, R.layout.spinner_item)

        // Entries are added in array order, so adapter positions match indices into serverHosts.
        for (serverName in serverNames) {
            serverNamesArrayAdapter.add(serverName)
        }

        findViewById<Spinner>(R.id.analyzeMeSpinner).adapter = serverNamesArrayAdapter
        findViewById<Spinner>(R.id.analyzeMeSpinner).onItemSelectedListener = serverSelectionListener

        // Specify the layout to use when the list of choices appears
        serverNamesArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)

        // Runs after the adapter and listener are set, so the screen opens on the dev server with
        // the custom panel hidden and the host field filled.
        showDevServer()
    }

    @SuppressLint("SetTextI18n")
    private fun updateVersionInfo() {
        var versionName : String?
        try {
            // versionName can be null, and the string template then shows the text "null".
            versionName = packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, the exception message is shown in place of the version.
            versionName = e.localizedMessage
        }

        findViewById<TextView>(R.id.appVersionTextView).text = "App version: $versionName"
        findViewById<TextView>(R.id.buildDateTextView).text = "Build date: " + UiUtils.formatDateTime(UMSDK.getBuildDate().time)
    }

    private fun showDevServer() {
        findViewById<LinearLayout>(R.id.customServerPanel).visibility = View.GONE
        // Selecting index 0 keeps the spinner consistent with the host written on the next line.
        findViewById<Spinner>(R.id.analyzeMeSpinner).setSelection(0)
        findViewById<EditText>(R.id.analyzeMeEdit).setText(serverHosts[0])
    }

    private fun showCustomServer() {
        findViewById<LinearLayout>(R.id.customServerPanel).visibility = View.VISIBLE
    }

    /**
     * The unused View parameter is the signature Android requires for a method bound through
     * android:onClick in the layout.
     */
    fun onDevServerRadioButtonClicked(view: View) {
        showDevServer()
    }

    fun onCustomServerRadioButtonClicked(view: View) {
        showCustomServer()
    }

    /**
     * Sends the field's text exactly as it stands, whether it came from the spinner or was typed,
     * including an empty string.
     */
    fun onOKButtonClicked(view: View) {

        var analyzeMeServerHost : String?

        analyzeMeServerHost = findViewById<EditText>(R.id.analyzeMeEdit).text.toString()

        UiUtils.logInfo("======== Connect to dev ========")
        UiUtils.logInfo(" AnalyzeMe Server: $analyzeMeServerHost")
        UiUtils.logInfo("================================")

        UMSDK.updateUrls(analyzeMeServerHost)
        // RESULT_OK tells the calling activity that the server was applied before this screen
        // closes.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private val serverSelectionListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
            // pos indexes serverHosts directly, which is why the two companion arrays must stay
            // aligned.
            findViewById<EditText>(R.id.analyzeMeEdit).setText(serverHosts[pos])
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            // Do nothing.
        }
    }
}
