/*
 * Supplies a ListView with one TextView row per UMLanguage, showing its displayString. Positions
 * map straight onto the list given to the constructor.
 */
package com.quavatix.usagemonitorlib.android.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.quavatix.usagemonitor.android.UMLanguage
import com.quavatix.usagemonitor.androidui.R
import java.util.ArrayList

class LanguageAdapter(private val activity: Activity, private val languages: ArrayList<UMLanguage>) : BaseAdapter()
{
    override fun getCount(): Int
    {
        return languages.size
    }

    override fun getItem(position: Int): Any
    {
        return languages[position]
    }

    override fun getItemId(position: Int): Long
    {
        return 0
    }

    /**
     * Reuses the recycled row when one is passed in, otherwise inflates view_language. That
     * layout's root must be a TextView, or the cast below throws.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View
    {
        var newView = view

        if (newView == null)
        {
            newView = activity.layoutInflater.inflate(R.layout.view_language, parent, false)
        }

        val language = languages[position]

        val textView = newView as TextView
        textView.text = language.displayString
        return textView
    }
}
