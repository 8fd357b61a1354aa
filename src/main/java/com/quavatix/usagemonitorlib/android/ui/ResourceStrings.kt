/*
 * Resolves UI strings by first asking UMSDK for a string keyed by the resource's entry name and
 * falling back to the packaged resource. The formatting variants then apply arguments to whichever
 * pattern was found.
 */
package com.quavatix.usagemonitorlib.android.ui

import com.quavatix.usagemonitor.android.UMSDK

object ResourceStrings
{
    @JvmStatic
    fun getString(resourceId: Int) : String
    {
        val context = UMSDK.getApplicationContext()
        // The key is the resource entry name, not the numeric id, so UMSDK can supply a
        // replacement under that name.
        var rmString = UMSDK.getAppString(context.resources.getResourceEntryName(resourceId))
        if (rmString == null)
        {
            // Fall back to the packaged string resource
            rmString = context.getString(resourceId)
        }
        return rmString
    }

    @JvmStatic
    fun getString(resourceId: Int, vararg args: Any) : String = getFormattedString(resourceId, *args)

    @JvmStatic
    fun getPluralString(quantity: Int, singleResourceId: Int, manyResourceId: Int) : String
    {
        // Only a count of exactly 1 uses the single resource; 0, negative and larger counts all
        // use the plural resource with the count.
        return if (quantity == 1)
        {
            getFormattedString(singleResourceId, 1)
        }
        else
        {
            getFormattedString(manyResourceId, quantity)
        }
    }
    
    @JvmStatic
    fun getFormattedString(resourceId: Int, vararg args: Any) : String
    {
        val stringFormat = getString(resourceId)
        return try
        {
            // If the arguments do not match the pattern, the pattern is returned unformatted so
            // the screen still shows text.
            stringFormat.format(*args)
        }
        catch (e: Exception)
        {
            UiUtils.logWarning("AppStrings.getFormattedString exception ${e.message}")
            stringFormat
        }
    }
}
