/*
 * Shows a support screen with the app version, the last upload time and two settings revisions. It
 * also has a button that emails support data and an optional restart-diary button. onCreate sets
 * the static labels once; onResume refreshes the values, and so does every local
 * ACTION_UPDATE_STATE broadcast. The receiver is registered only between onResume and onPause, and
 * after registering it, the activity asks UMSDK to resend unacknowledged broadcasts. A restart
 * shows a progress dialog tagged "progress", and the success or failure broadcast dismisses it
 * before showing a result dialog.
 */
package com.quavatix.usagemonitorlib.android.ui

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.quavatix.usagemonitor.android.UMSDK
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager
import com.quavatix.usagemonitor.androidui.R
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity

import java.util.Date

class SupportDataActivity : BaseActionBarActivity()
{
    /**
     * Held as a field so the same receiver instance can be registered in onResume and unregistered
     * in onPause.
     */
    private val messageReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context : Context, intent : Intent)
        {
            val action = intent.action
            UiUtils.logTrace("SupportDataActivity received broadcast $action")
            // didHandle decides whether UMSDK is told the broadcast was handled; unknown actions
            // return false and are not acknowledged here.
            val didHandle = when (action)
            {
                "ACTION_UPDATE_STATE" ->
                {
                    updateInfoViews()
                    true
                }
                "ACTION_RESTART_DIARY_SUCCEEDED" ->
                {
                    showRestartSuccessDialog()
                    true
                }
                "ACTION_RESTART_DIARY_FAILED" ->
                {
                    showRestartErrorDialog()
                    true
                }
                // Broadcasts without an action are acknowledged as well
                null -> true
                else -> false
            }
            if (didHandle)
            {
                UMSDK.acknowledgeBroadcast(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        UiUtils.logTrace("SupportDataActivity.onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.support_data_activity)
        title = ResourceStrings.getString(R.string.title_support_data)

        findViewById<TextView>(R.id.SupportDataAppVersionLabel).text = ResourceStrings.getString(R.string.support_data_app_version)
        findViewById<TextView>(R.id.SupportDataLastUploadLabel).text = ResourceStrings.getString(R.string.support_data_last_upload)
        findViewById<TextView>(R.id.SupportDataPassiveSettingsLabel).text = ResourceStrings.getString(R.string.support_data_passive_settings_revision)
        findViewById<TextView>(R.id.SupportDataSurveySettingsLabel).text = ResourceStrings.getString(R.string.support_data_support_settings_revision)
        val sendDataButton = findViewById<Button>(R.id.SettingsDataSendDataButton)
        sendDataButton.text = ResourceStrings.getString(R.string.support_data_send_data_button)
        sendDataButton.setOnClickListener{ sendSupportEmail() }

        // Visibility is set in both branches, so the layout default never decides whether the
        // restart button shows.
        if (UMSDK.showRemoteDiaryRestart())
        {
            val diaryResetButton = findViewById<Button>(R.id.SettingsDataRestartDiary)
            diaryResetButton.visibility = View.VISIBLE
            diaryResetButton.text = ResourceStrings.getString(R.string.restart_diary)
        }
        else
        {
            val diaryResetButton = findViewById<Button>(R.id.SettingsDataRestartDiary)
            diaryResetButton.visibility = View.GONE
        }
    }

    override fun onPause()
    {
        UiUtils.logTrace("SupportDataActivity.onPause")
        super.onPause()
        // Pairs with the registration in onResume, so no broadcasts reach this activity while it
        // is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver)
    }

    override fun onResume()
    {
        UiUtils.logTrace("SupportDataActivity.onResume")
        super.onResume()

        val receiverFilter = IntentFilter()
        receiverFilter.addAction("ACTION_UPDATE_STATE")
        receiverFilter.addAction("ACTION_RESTART_DIARY_SUCCEEDED")
        receiverFilter.addAction("ACTION_RESTART_DIARY_FAILED")
        // Uses local broadcasts, so only senders in this app's process reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, receiverFilter)

        // Runs after registering so that any resent broadcasts find the receiver ready.
        UMSDK.resendUnacknowledgedBroadcasts()
        
        // Refreshes directly as well, so the values are current even if no update broadcast
        // arrives.
        updateInfoViews()
    }

    private fun updateInfoViews()
    {
        var appVersionName: String
        try
        {
            appVersionName = packageManager.getPackageInfo(packageName, 0).versionName
        }
        catch (e: PackageManager.NameNotFoundException)
        {
            UiUtils.logTrace("SupportDataActivity exception getting version ${e.message}")
            // A failed lookup shows an empty version instead of stopping the rest of the refresh.
            appVersionName = ""
        }
        findViewById<TextView>(R.id.SupportDataAppVersion).text = appVersionName

        val lastUploadTime = UMSDK.getLastUploadTime()
        // Zero or less means no upload yet and is shown as blank.
        findViewById<TextView>(R.id.SupportDataLastUploadTime).text = if (lastUploadTime > 0L) UiUtils.formatTimestamp(Date(lastUploadTime)) else ""

        findViewById<TextView>(R.id.SupportDataPassiveSettingsRevision).text = UMSDK.getPassiveSettingsRevision().toString()
        findViewById<TextView>(R.id.SupportDataSurveySettingsRevision).text = UMSDK.getSurveySettingsRevision().toString()
    }

    fun onRestartDiary(v: View)
    {
        // The "progress" tag must match the one both result dialogs dismiss; the restart result
        // arrives later as a broadcast.
        ProgressDialogFragment.showProgress(this, ResourceStrings.getString(R.string.register_progress_message), "progress")
        TouchpointsManager.getInstance().restartDiary()
    }

    private fun showRestartSuccessDialog()
    {
        // Dismisses the progress dialog shown by onRestartDiary before the result appears.
        ProgressDialogFragment.dismissProgress(this, "progress")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(ResourceStrings.getString(R.string.app_name)).setMessage(ResourceStrings.getFormattedString(R.string.restartdiary_success, ResourceStrings.getString(R.string.app_name)))
            .setPositiveButton(ResourceStrings.getString(R.string.dialog_okay), null)
        val dialog = builder.create()
        dialog.show()
    }

    private fun showRestartErrorDialog()
    {
        // Same flow as the success dialog, only with the error message; both use the app name as
        // title and format argument.
        ProgressDialogFragment.dismissProgress(this, "progress")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(ResourceStrings.getString(R.string.app_name)).setMessage(ResourceStrings.getFormattedString(R.string.restartdiary_error, ResourceStrings.getString(R.string.app_name)))
            .setPositiveButton(ResourceStrings.getString(R.string.dialog_okay), null)
        val dialog = builder.create()
        dialog.show()
    }

    private fun sendSupportEmail()
    {
        // The recipient comes from UMSDK, and the body is whatever UMSDK.getSupportData returns.
        UiUtils.sendEmail(this, UMSDK.getSupportEmail(), ResourceStrings.getString(R.string.support_data_email_subject), UMSDK.getSupportData())
    }
}
