/*
 * Shows a modal progress dialog with a message that the user cannot cancel. The companion
 * functions show and dismiss it by fragment tag. showProgress first dismisses any fragment already
 * under that tag, so at most one is shown per tag. The message travels in the arguments, so the
 * dialog can rebuild its text when the system recreates it.
 */
package com.quavatix.usagemonitorlib.android.ui

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.view.Window
import android.widget.TextView
import com.quavatix.usagemonitor.androidui.R

class ProgressDialogFragment : DialogFragment()
{
    init
    {
        // The back key and outside taps do not close it. It closes only through dismissProgress or
        // dismiss.
        isCancelable = false
    }

    companion object
    {
        fun dismissProgress(parent: FragmentActivity, tag: String)
        {
            UiUtils.logTrace("ProgressDialog.dismissDialog: $tag")

            val fragment = parent.supportFragmentManager.findFragmentByTag(tag)
            if (fragment != null)
            {
                // Assumes whatever sits under the tag is a DialogFragment. Any other fragment type
                // there would throw ClassCastException.
                val dialogFragment = fragment as DialogFragment
                dialogFragment.dismiss()

            }
        }

        fun showProgress(parent: FragmentActivity, message: String, tag: String)
        {
            UiUtils.logTrace("ProgressDialog.createAndShowDialog: $tag")
            dismissProgress(parent, tag)

            val fragment = ProgressDialogFragment()
            val args = Bundle()
            args.putString("message", message)
            fragment.arguments = args
            // showNow commits at once, so a dismissProgress call right after can already find it
            // by tag.
            fragment.showNow(parent.supportFragmentManager, tag)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        UiUtils.logTrace("ProgressDialog.onCreateDialog")
        val dialog = Dialog(activity, R.style.dialog_theme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progress_dialog)
        val message = arguments.getString("message")
        val messageText = dialog.findViewById<TextView>(R.id.MessageText)
        messageText.text = message
        return dialog
    }
}
