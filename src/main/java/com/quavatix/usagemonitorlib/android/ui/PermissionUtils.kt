/*
 * Checks and requests Android runtime permissions. hasPermissions returns true only when every
 * listed permission is granted, and also for an empty list. requestMissingPermissions collects the
 * ungranted permissions and asks for them in a single request. The answer arrives later in the
 * activity's permission-result callback, tagged with requestCode.
 */
package com.quavatix.usagemonitorlib.android.ui

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import com.quavatix.usagemonitor.android.utils.RMLog

object PermissionUtils
{
    fun hasPermissions(context: Context, permissions: List<String>): Boolean
    {
        // firstOrNull stops at the first ungranted permission. A null result means none are
        // missing.
        return permissions.firstOrNull { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED } == null
    }

    fun requestMissingPermissions(
            activity: Activity,
            requiredPermissions: List<String>,
            requestCode: Int
    ): Boolean
    {
        val permissionsToRequest = java.util.ArrayList<String>()

        for (permission in requiredPermissions)
        {
            val hasPermission = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
            if (hasPermission)
            {
                RMLog.logV("Permission granted: $permission")
            }
            else
            {
                RMLog.logV("Permission required: $permission")
                permissionsToRequest.add(permission)
            }
        }

        if (permissionsToRequest.size > 0)
        {
            RMLog.logV("Requesting permissions with requestCode $requestCode")
            ActivityCompat.requestPermissions(activity, permissionsToRequest.toTypedArray(), requestCode)
            // False means a request is now pending, not that anything was denied.
            return false
        }

        // Every permission was already granted, so no request is made.
        return true
    }
}
