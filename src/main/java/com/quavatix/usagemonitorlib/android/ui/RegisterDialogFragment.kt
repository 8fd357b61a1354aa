/*
 * Asks the user to confirm re-registering the device. OK starts MainActivity with a
 * force_registration extra set to true so it runs through registration again. Cancel just closes
 * the dialog.
 */
package com.quavatix.usagemonitorlib.android.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.ContextThemeWrapper
import com.quavatix.usagemonitor.androidui.R

/**
 * A dialog that asks the User whether they really intend to re-register their device.
 */
class RegisterDialogFragment : DialogFragment()
{
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        // Wraps the activity context so that dialog_theme styles the AlertDialog.
        val contextThemeWrapper = ContextThemeWrapper(activity, R.style.dialog_theme)
        val builder = AlertDialog.Builder(contextThemeWrapper)

        builder.setTitle(ResourceStrings.getString(R.string.settings_title_re_register))
                .setMessage(ResourceStrings.getString(R.string.reregister_confirmation_message))
                .setPositiveButton(ResourceStrings.getString(R.string.dialog_okay)) { _, _ ->

                    //Start the main activity to go through the registration UI.
                    val intent = Intent(activity, MainActivity::class.java)
                    intent.putExtra("force_registration", true)
                    // Together with CLEAR_TOP: if MainActivity is already in the task, the
                    // activities above it are closed. That existing instance then receives this
                    // intent through onNewIntent instead of a new instance being created.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    startActivity(intent)
                }
                .setNegativeButton(ResourceStrings.getString(R.string.dialog_cancel), null)

        return builder.create()
    }
}
