package com.quavatix.usagemonitorlib.android.ui

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.quavatix.usagemonitor.android.UMSDK
import com.quavatix.usagemonitor.androidui.R

class MainHelpActivity : NavigationDrawerActivity() {

    private var supportPhoneNumber: String? = null
    private var supportEmail: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiUtils.logTrace("MainHelpActivity.onCreate")

        // Read once here; the call and email click handlers below use these cached values rather
        // than asking UMSDK again.
        supportPhoneNumber = UMSDK.getSupportPhoneNumber()
        supportEmail = UMSDK.getSupportEmail()

        setContentView(R.layout.main_help_activity)

        setTitle(ResourceStrings.getString(R.string.title_main_help))


        // Translate/set some strings here
        run {
            findViewById<TextView>(R.id.MainHelpContactSupportTitle).text =
                    ResourceStrings.getFormattedString(
                            R.string.main_help_screen_contact_support_title,
                            ResourceStrings.getString(R.string.app_name))

            findViewById<TextView>(R.id.MainHelpContactSupportText).text =
                ResourceStrings.getFormattedString(
                R.string.main_help_screen_contact_support_body_text,
                ResourceStrings.getString(R.string.app_name)
                )

            findViewById<Button>(R.id.MainHelpCallButton).text =
                ResourceStrings.getString(R.string.main_help_screen_contact_support_call_button)
            findViewById<Button>(R.id.MainHelpEmailButton).text =
                ResourceStrings.getString(R.string.main_help_screen_contact_support_email_button)

            findViewById<TextView>(R.id.MainHelpSupportInfoTitle).text =
                ResourceStrings.getString(R.string.main_help_screen_support_info_title)
            findViewById<TextView>(R.id.MainHelpSupportInfoText).text =
                ResourceStrings.getString(R.string.main_help_screen_support_info_body_text)
            findViewById<Button>(R.id.MainHelpSupportInfoButton).text =
                ResourceStrings.getString(R.string.main_help_screen_support_info_button)
        }


        // If our calling activity put this flag in the intent then it means 'treat me like a full activity with my own
        // up arrow in the actionbar and no navigation drawer'
        val usingDisplayHomeAsUp = intent.getBooleanExtra("displayHomeAsUp", false)
        // With displayHomeAsUp the drawer is locked closed and the Up arrow finishes the activity
        // (see onOptionsItemSelected); without it the normal navigation drawer is set up.
        if (usingDisplayHomeAsUp) {
            // Show the Up button in the action bar and lock the drawer closed
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            findViewById<DrawerLayout>(R.id.drawer_layout)
                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            // Set up the navigation drawer.
            setupNavigationDrawer(
                findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<ListView>(R.id.left_drawer), true)

            // Only in drawer mode does the support info button get a click handler that opens the
            // passcode screen.
            findViewById<Button>(R.id.MainHelpSupportInfoButton).setOnClickListener {
                onSupportInfoClicked()
            }
        }

        // Hide the support info section if the caller asked for it or the support screen is disabled
        val hideSupportInfo = intent.getBooleanExtra("hideSupportInfo", false)
        val supportInfoDisabled = !UMSDK.getSupportScreenEnabled()
        // Either flag hides both the separator and the whole support info layout, so no stray
        // divider is left behind.
        if (hideSupportInfo || supportInfoDisabled) {
            findViewById<View>(R.id.MainHelpSeparator).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.MainHelpContactSupportInfoLayout).visibility = View.GONE
        }

        // Hide the call button if we don't have a support number at all
        if (supportPhoneNumber.isNullOrEmpty()) {
            findViewById<Button>(R.id.MainHelpCallButton).visibility = View.GONE
        } else {
            // Set the click handlers
            findViewById<Button>(R.id.MainHelpCallButton).setOnClickListener {
                onCallSupportClicked()
            }
        }

        // Hide the email button if we don't have an email support address at all
        if (supportEmail.isNullOrEmpty()) {
            findViewById<Button>(R.id.MainHelpEmailButton).visibility = View.GONE
        } else {
            // Set the click handlers
            findViewById<Button>(R.id.MainHelpEmailButton).setOnClickListener {
                onEmailSupportClicked()
            }
        }


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The extra is read again so Up handling follows the same mode chosen in onCreate; in
        // drawer mode every item goes to the superclass.
        val usingDisplayHomeAsUp = intent.getBooleanExtra("displayHomeAsUp", false)
        if (usingDisplayHomeAsUp) {
            // Checks the Action Bar menu for clicks to the Up button
            when (item.itemId) {
                android.R.id.home -> {
                    finish()
                    return true
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * When user clicks CALL button
     */
    private fun onCallSupportClicked() {
        UiUtils.logTrace("MainHelpActivity.onCallSupportClicked")

        UiUtils.makePhoneCall(this, supportPhoneNumber)
    }

    /**
     * When user clicks EMAIL button
     */
    private fun onEmailSupportClicked() {
        UiUtils.logTrace("MainHelpActivity.onEmailSupportClicked")

        UiUtils.sendEmail(this, supportEmail, "", "")
    }

    /**
     * When user clicks 'SHOW SUPPORT INFO' button
     */
    private fun onSupportInfoClicked() {
        UiUtils.logTrace("MainHelpActivity.onSupportInfoClicked")

        // Start our 'Support Passcode' activity
        val supportIntent = Intent(this, SupportPasscodeActivity::class.java)
        // Each tap starts a new SupportPasscodeActivity on top of this one, which stays in the
        // back stack.
        startActivity(supportIntent)
    }
}
