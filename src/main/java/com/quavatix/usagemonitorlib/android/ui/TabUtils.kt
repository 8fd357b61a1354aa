/*
 * Helpers for a TabHost. addTab creates a tab from a tag, a text label and a content view id.
 * styleTabs colors, pads and sets backgrounds only on the tab indicators that exist when it runs,
 * so call it after all tabs are added.
 */
package com.quavatix.usagemonitorlib.android.ui

import android.app.Activity
import android.os.Build
import android.widget.TabHost
import android.widget.TextView
import com.quavatix.usagemonitor.androidui.R

/**
 * Utils for the tab view implementation
 */
object TabUtils
{
    fun addTab(tabHost: TabHost, tag: String, label: String, contentId: Int)
    {
        val tabSpec = tabHost.newTabSpec(tag)
        tabSpec.setIndicator(label)
        tabSpec.setContent(contentId)
        tabHost.addTab(tabSpec)
    }

    fun styleTabs(hostActivity: Activity, tabHost: TabHost)
    {
        //Set tab bar title style.
        val tabWidget = tabHost.tabWidget
        for (i in 0 until tabWidget.childCount)
        {
            val tabItem = tabWidget.getChildAt(i)
            // Expects each indicator to hold a TextView with android.R.id.title, as the default
            // text indicator does.
            val tabTitle = tabItem.findViewById<TextView>(android.R.id.title)
            tabTitle.setTextColor(hostActivity.resources.getColor(R.color.main_brand))
            // setPadding takes raw pixels, so the gap does not scale with screen density.
            tabTitle.setPadding(10, 0, 10, 10)

            // The background property maps to setBackground, which exists from API 16. Older
            // versions use setBackgroundDrawable instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tabItem.background = hostActivity.resources.getDrawable(R.drawable.tab_background)
            } else {
                tabItem.setBackgroundDrawable(hostActivity.resources.getDrawable(R.drawable.tab_background))
            }
        }
    }
}
