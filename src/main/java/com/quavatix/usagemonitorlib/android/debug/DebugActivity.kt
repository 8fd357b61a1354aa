/*
 * Debug screen with one scrollable TextView that shows either UMSDK support data or a dump of
 * every string resource in the app package. displayMode records which of the two is shown. The
 * options menu flips it through toggleMode, which rebuilds the menu so the toggle label matches
 * and then refreshes the text. Content is rebuilt on every onResume, so it reflects state at the
 * moment the screen returns. A second menu item opens a LanguageDialogFragment with a fixed list
 * of languages, headed by the device's own locale.
 */
package com.quavatix.usagemonitorlib.android.debug

import android.content.res.Resources
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ScrollView
import android.widget.TextView
import com.quavatix.usagemonitor.android.UMLanguage
import com.quavatix.usagemonitor.android.UMSDK
import com.quavatix.usagemonitor.androidui.R
import com.quavatix.usagemonitorlib.android.ui.LanguageDialogFragment
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity
import java.util.Locale

class DebugActivity : BaseActionBarActivity()
{
    // constants

    private enum class DisplayMode {
        SUPPORT_INFO,
        STRINGS
    }

    // fields

    private var displayMode: DisplayMode = DisplayMode.SUPPORT_INFO

    /**
     * Framework ids are reused only as distinct item ids; they must differ from each other and
     * from android.R.id.home, which onOptionsItemSelected also checks.
     */
    private val toggleMenuId    = android.R.id.selectTextMode
    private val languageMenuId  = android.R.id.mask

    // Android implementation

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.debug_activity)

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The Up button is handled in onOptionsItemSelected by finishing this activity.
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onResume()
    {
        // Put the content in now.
        super.onResume()

        // Filling the view here rather than in onCreate rebuilds the text each time the activity
        // returns to the foreground.
        refreshContent()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        // The toggle item is labelled with the mode it switches to, not the current one.
        when (displayMode)
        {
            DisplayMode.SUPPORT_INFO -> menu.add(Menu.NONE, toggleMenuId,   Menu.NONE, "View App Strings")
            DisplayMode.STRINGS      -> menu.add(Menu.NONE, toggleMenuId,   Menu.NONE, "View Support Info")
        }

        menu.add(Menu.NONE, languageMenuId, Menu.NONE, "Change App Language")

        // Returning true makes the menu display.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        val id = item.itemId
        if (id == toggleMenuId)
        {
            toggleMode()

            return true
        }

        if (id == languageMenuId)
        {
            showLanguagePicker()

            return true
        }

        // Up simply finishes this activity instead of navigating to a parent.
        if (id == android.R.id.home)
        {
            finish()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // our implementation

    private fun toggleMode()
    {
        displayMode = when (displayMode)
        {
            DisplayMode.SUPPORT_INFO -> DisplayMode.STRINGS
            DisplayMode.STRINGS      -> DisplayMode.SUPPORT_INFO
        }

        // Invalidating forces onCreateOptionsMenu to run again, so the toggle label follows the
        // new mode.
        invalidateOptionsMenu()

        refreshContent()
    }

    private fun refreshContent()
    {
        when (displayMode)
        {
            // Both branches write into the same TextView; only the source of the text differs.
            DisplayMode.SUPPORT_INFO -> findViewById<TextView>(R.id.debugTextView).text = UMSDK.getSupportData()
            DisplayMode.STRINGS      -> findViewById<TextView>(R.id.debugTextView).text = buildStringsDump()
        }

        // Scroll back to top.
        findViewById<ScrollView>(R.id.debugScrollView).scrollTo(0, 0)
    }

    private fun buildStringsDump(): String
    {
        val context   = UMSDK.getApplicationContext()
        // Resources come from the SDK's application context, while the lookup below uses this
        // activity's packageName.
        val resources = context.resources

        // get device locale
        val lang    = Locale.getDefault().language
        val country = Locale.getDefault().country

        var str = "Device locale: $lang-$country\n\n"

        // iterate all Strings resources found in app's package (excluding standard Android resources)
        for (field in R.string::class.java.fields)
        {
            val id = resources.getIdentifier(field.name, "string", packageName)
            // getIdentifier returns 0 when the package has no string with that name, so such
            // fields are skipped. For example, a found app_name adds "<app_name>", then its quoted
            // value, then a blank line.
            if (id != 0) // reference to resource found
            {
                str += "<${field.name}>\n"
                // Text comes through ResourceStrings, so the dump shows what the library would
                // display, not just the raw resource.
                str += "\"${ResourceStrings.getString(id)}\"\n\n"
            }
        }

        return str
    }

    private fun showLanguagePicker()
    {
        val langs = ArrayList<UMLanguage>()

        // System resources give the device's configured locale, so the first list entry describes
        // the device language even if the app language was changed.
        val deviceLang    = Resources.getSystem().getConfiguration().locale.language
        val deviceCountry = Resources.getSystem().getConfiguration().locale.country

        // The device entry carries both language and country; most entries below pass only a
        // language code.
        langs.add(UMLanguage("Device Language ($deviceLang-$deviceCountry)", deviceLang, deviceCountry))
        langs.add(UMLanguage("English (en)",                    "en"))
        langs.add(UMLanguage("English - US (en-US)",            "en", "US"))
        langs.add(UMLanguage("Arabic (ar)",                     "ar"))
        langs.add(UMLanguage("Danish (da)",                     "da"))
        langs.add(UMLanguage("German (de)",                     "de"))
        langs.add(UMLanguage("Spanish (es)",                    "es"))
        langs.add(UMLanguage("Spanish - Mexico (es-MX)",        "es", "MX"))
        langs.add(UMLanguage("French (fr)",                     "fr"))
        langs.add(UMLanguage("French - Canada (fr-CA)",         "fr", "CA"))
        langs.add(UMLanguage("Indonesian (id)",                 "id"))
        // Both "id" and "in" are listed because Java has historically used "in" as the legacy code
        // for Indonesian.
        langs.add(UMLanguage("Indonesian (in)",                 "in"))
        langs.add(UMLanguage("Italian (it)",                    "it"))
        langs.add(UMLanguage("Japanese (ja)",                   "ja"))
        langs.add(UMLanguage("Korean (ko)",                     "ko"))
        langs.add(UMLanguage("Malay (ms)",                      "ms"))
        langs.add(UMLanguage("Norwegian (nb)",                  "nb"))
        langs.add(UMLanguage("Dutch (nl)",                      "nl"))
        langs.add(UMLanguage("Polish (pl)",                     "pl"))
        langs.add(UMLanguage("Portuguese (pt)",                 "pt"))
        langs.add(UMLanguage("Portuguese - Brazil (pt-BR)",     "pt", "BR"))
        langs.add(UMLanguage("Russian (ru)",                    "ru"))
        langs.add(UMLanguage("Somali (so)",                     "so"))
        langs.add(UMLanguage("Swedish (sv)",                    "sv"))
        langs.add(UMLanguage("Swahili (sw)",                    "sw"))
        langs.add(UMLanguage("Thai (th)",                       "th"))
        langs.add(UMLanguage("Turkish (tr)",                    "tr"))
        langs.add(UMLanguage("Chinese - Simplified (zh)",       "zh"))
        langs.add(UMLanguage("Chinese - Traditional (zh-TW)",   "zh", "TW"))

        // show the list
        val dlg = LanguageDialogFragment()

        // The list must be assigned before show, because the dialog displays whatever languages it
        // holds.
        dlg.languages = langs
        // The "LANGUAGE_DIALOG" tag identifies this fragment inside supportFragmentManager.
        dlg.show(supportFragmentManager, "LANGUAGE_DIALOG")
    }
}
