/*
 * Shows a registration help screen whose contact-support texts come from ResourceStrings, with an
 * Up arrow in the action bar that finishes the activity. When the pre-registration support address
 * string is non-empty, the email button calls sendSupportEmail, which passes that address to
 * UiUtils.sendEmail with an empty subject and body; otherwise the button is hidden.
 */
package com.quavatix.usagemonitorlib.android.ui

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.quavatix.usagemonitor.androidui.R
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity

class RegistrationHelpActivity : BaseActionBarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiUtils.logTrace("RegistrationHelpActivity.onCreate")

        setContentView(R.layout.registration_help_activity)
        setTitle(ResourceStrings.getString(R.string.title_registration_help))

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Translate the strings
        findViewById<TextView>(R.id.RegHelpSupportTitle).text = ResourceStrings.getString(R.string.reg_help_contact_support_title)
        findViewById<TextView>(R.id.RegHelpSupportText).text = ResourceStrings.getString(R.string.reg_help_contact_support_body_text)
        findViewById<Button>(R.id.RegHelpSupportEmailButton).text = ResourceStrings.getString(R.string.reg_help_contact_support_email_button)

        val supportEmail = ResourceStrings.getString(R.string.pre_registration_support_email)
        // An empty address leaves the button nothing to do, so it is removed from the layout
        // (GONE) rather than disabled.
        if (supportEmail.isNullOrEmpty()) {
            findViewById<Button>(R.id.RegHelpSupportEmailButton).visibility = View.GONE
        } else {
            // Set the click handlers
            findViewById<Button>(R.id.RegHelpSupportEmailButton).setOnClickListener {
                sendSupportEmail()
            }
        }
   }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Checks the Action Bar menu for clicks to the Up button
        return when (item.itemId) {
            // Up finishes the activity; any other item falls through to the base class.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Looks the address up again at click time rather than keeping the onCreate value; this
     * handler is only attached when that value was non-empty.
     */
    private fun sendSupportEmail() {
        val supportEmail = ResourceStrings.getString(R.string.pre_registration_support_email)
        UiUtils.sendEmail(this, supportEmail, "", "")
    }
}
