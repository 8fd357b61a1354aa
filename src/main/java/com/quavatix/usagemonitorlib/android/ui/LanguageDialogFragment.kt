/*
 * Builds an AlertDialog containing a list of languages. It uses the languages property if it was
 * set before the dialog is created, otherwise the list from UMSDK.getUserSelectableLanguages.
 * Tapping an entry passes that language and the host activity to ActivityHelper.changeLanguage,
 * then dismisses the dialog.
 */
package com.quavatix.usagemonitorlib.android.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.quavatix.usagemonitor.android.UMLanguage
import com.quavatix.usagemonitor.android.UMSDK
import com.quavatix.usagemonitor.androidui.R
import com.quavatix.usagemonitorlib.android.ui.baseactivities.ActivityHelper
import java.util.ArrayList

/**
 * Popup dialog that lists the languages the user can select.
 */
class LanguageDialogFragment : DialogFragment()
{
    /**
     * Plain property, not saved in the arguments. A fragment recreated by the system starts with
     * null here and falls back to the SDK list.
     */
    var languages: ArrayList<UMLanguage>? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {

        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        // Null root because the AlertDialog supplies the parent, which is why the InflateParams
        // lint warning is suppressed.
        val dialogView = inflater.inflate(R.layout.popup_language, null)

        builder.setView(dialogView)
        builder.setTitle(ResourceStrings.getString(R.string.user_selectable_languague))

        val dialog = builder.create()

        // This local shadows the property and is never null.
        val languages = languages ?: UMSDK.getUserSelectableLanguages()
        val adapter = LanguageAdapter(activity, languages)

        val languageList = dialogView.findViewById<ListView>(R.id.languageList)
        languageList.adapter = adapter

        languageList.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
            {
                if (dialog != null)
                {
                    // getItem returns Any, so the item is cast back to UMLanguage.
                    val language = adapter.getItem(position) as UMLanguage
                    ActivityHelper.changeLanguage(activity, language)
                    dismiss()
                }
            }
        }

        return dialog
    }
}
