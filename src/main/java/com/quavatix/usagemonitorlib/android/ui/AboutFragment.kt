package com.quavatix.usagemonitorlib.android.ui

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.quavatix.usagemonitor.android.UMSDK
import com.quavatix.usagemonitor.androidui.R

import java.util.Calendar
import java.util.Date

class AboutFragment : Fragment()
{
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        UiUtils.logTrace("AboutFragment.onCreateView")
        // Passing false leaves attaching the view to the container to the fragment framework.
        return inflater?.inflate(R.layout.about_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?)
    {
        UiUtils.logTrace("AboutFragment.onViewCreated")
        // Asserts the view is non-null so the calls below can use it directly; a null view throws
        // here.
        view!!
        
        view.findViewById<TextView>(R.id.AboutTitleText).text = ResourceStrings.getString(R.string.title_about)
        val bodyText = ResourceStrings.getString(R.string.about_screen_body_text)
        // An empty body string hides the view with GONE, so it takes no layout space instead of
        // leaving a blank gap.
        if (bodyText.isEmpty())
        {
            view.findViewById<TextView>(R.id.AboutBodyText).visibility = View.GONE
        }
        else
        {
            view.findViewById<TextView>(R.id.AboutBodyText).text = bodyText
        }
        
        val appVersionName = getAppVersionName()
        if (appVersionName != null)
        {
            val versionText = ResourceStrings.getFormattedString(R.string.app_status_version, appVersionName)
            view.findViewById<TextView>(R.id.VersionText).text = versionText
        }

        view.findViewById<TextView>(R.id.registeredToText).text = ResourceStrings.getFormattedString(R.string.app_status_registered,
            UMSDK.getDisplayName())

        // When upload UI is disabled, the last upload line is removed from the layout rather than
        // shown empty.
        if (UMSDK.isUploadUiDisabled())
        {
            view.findViewById<TextView>(R.id.lastUploadText).visibility = View.GONE
        }
        else
        {
            val lastUploadTime = UMSDK.getLastUploadTime()
            // A time of zero or less counts as no upload and fills the format with an empty
            // string, so the label still shows, only without a date.
            val lastUploadString = if (lastUploadTime > 0L) UiUtils.formatDateTime(Date(lastUploadTime)) else ""
            view.findViewById<TextView>(R.id.lastUploadText).text = ResourceStrings.getFormattedString(R.string.app_status_last_upload,
                lastUploadString)
        }
        
        // Only the year field of the build date's Calendar is used for the notice.
        val buildYear = UMSDK.getBuildDate().get(Calendar.YEAR)
        view.findViewById<TextView>(R.id.copyrightText).text = ResourceStrings.getFormattedString(R.string.about_screen_copyright_notice, buildYear)
    }

    private fun getAppVersionName() : String?
    {
        val appVersionName: String
        try
        {
            // Reads versionName for this app's own package with no extra flags; context must be
            // non-null here, so this only works while the fragment is attached.
            appVersionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }
        catch (e: PackageManager.NameNotFoundException)
        {
            UiUtils.logTrace("AboutFragment exception getting version ${e.message}")
            // Null tells onViewCreated to leave the version view untouched.
            return null
        }
        return appVersionName
    }
    
    override fun onDestroyView()
    {
        // Only delegates to the base class; the fragment holds no view fields that need releasing.
        super.onDestroyView()
    }
}
