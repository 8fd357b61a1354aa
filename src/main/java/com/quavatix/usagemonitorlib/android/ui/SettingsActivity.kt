/*
 * Builds a settings screen whose rows (privacy mode, re-registration, Tns counter sync, language
 * choice and diary setup) are shown or hidden from UMSDK flags and a resource boolean. onCreate
 * fixes most rows for the activity's lifetime. onResume registers a local receiver for
 * "ACTION_UPDATE_STATE", asks UMSDK to resend unacknowledged broadcasts, then calls updateUI,
 * which resyncs the privacy row, its remaining-time text and the diary row. In privacy mode,
 * switching the toggle on only reveals a duration spinner. The set button then starts privacy mode
 * in UMSDK for the chosen milliseconds, and switching the toggle off stops it.
 */
package com.quavatix.usagemonitorlib.android.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton

import com.quavatix.usagemonitor.android.UMSDK
import com.quavatix.usagemonitor.android.custom.TnsSdkWrapper
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager
import com.quavatix.usagemonitor.androidui.R
import com.quavatix.usagemonitorlib.android.ui.surveys.ReminderTimesActivity

/**
 * Settings screen hosted in the navigation drawer; each row is driven by SDK state rather than by
 * saved instance state.
 */
class SettingsActivity : NavigationDrawerActivity() {

  /**
   * ArrayAdapter renders items through toString, so the spinner shows mLabel while minutes carries
   * the duration read by startPrivacyFromSpinner and by the preselection loop.
   */
  private class PrivacyModeSpinnerItem(private val mLabel: String, val minutes: Int){
    override fun toString(): String {
      return mLabel
    }
  }

  /**
   * Live only between onResume and onPause, so updateUI is never triggered by a broadcast while
   * the activity is paused.
   */
  private val mMessageReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val action = intent.action
      DebugLog.logTrace("SettingsActivity received broadcast $action")
      when (action) {
        "ACTION_UPDATE_STATE" -> {
          updateUI()
        }
        else -> return
      }
      // Reached only for ACTION_UPDATE_STATE, because other actions return early; only handled
      // broadcasts are acknowledged back to UMSDK.
      UMSDK.acknowledgeBroadcast(intent)
    }
  }

  // lifecycle

  override fun onCreate(savedInstanceState: Bundle?) {
    DebugLog.logTrace("SettingsActivity.onCreate")
    super.onCreate(savedInstanceState)
    setContentView(R.layout.settings_activity)

    title = ResourceStrings.getString(R.string.title_settings)

    val drawerLayout = findViewById(R.id.drawer_layout) as DrawerLayout
    val drawer = findViewById(R.id.left_drawer) as ListView

    setupNavigationDrawer(drawerLayout, drawer, true)
    // These checks run once per creation; afterwards updateUI resyncs only the privacy and diary
    // rows.
    if (UMSDK.isPrivacyModeEnabled()) {
      showPrivacySection()
    } else {
      hidePrivacySection()
    }

    if (UMSDK.isReRegistrationEnabled()) {
      showReRegisterSection()
    } else {
      hideReRegisterSection()
    }

    if(resources.getBoolean(R.bool.enable_tns_russia_counter_sync)) {
      showTnsRussiaSync()
    } else {
      hideTnsRussiaSync()
    }

    val selectableLanguages = UMSDK.getUserSelectableLanguages()
    // A null or empty language list hides the row, so the language dialog can only be opened when
    // there is something to choose.
    if (selectableLanguages != null && selectableLanguages.size > 0) {
      showLanguageSelection()
    } else {
      hideLanguageSelection()
    }
  }

  override fun onPause() {
    DebugLog.logTrace("SettingsActivity.onPause")
    super.onPause()
    // Pairs with the registration in onResume; both must stay in matching lifecycle callbacks or
    // the receiver leaks or misses updates.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
  }

  override fun onResume() {
    DebugLog.logTrace("SettingsActivity.onResume")
    super.onResume()
    val intentFilter = IntentFilter()
    intentFilter.addAction("ACTION_UPDATE_STATE")
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter)

    // Called after the receiver is registered so that any resent broadcast is delivered to it
    // rather than dropped.
    UMSDK.resendUnacknowledgedBroadcasts()

    // Also runs directly, so state that changed while paused is shown even if no broadcast
    // arrives.
    updateUI()
  }

  /**
   * Compares the SDK flag with current visibility so showPrivacySection, which rebuilds the
   * spinner and reattaches listeners, runs only when the row is actually hidden.
   */
  private fun updateUI() {
    DebugLog.logTrace("SettingsActivity.updateUI")
    // show or hide the privacy mode section to match the SDK setting
    if (UMSDK.isPrivacyModeEnabled() &&
        findViewById<View>(R.id.SettingsPrivacyLayout).visibility != View.VISIBLE) {
      showPrivacySection()
    } else if (!UMSDK.isPrivacyModeEnabled() &&
        findViewById<View>(R.id.SettingsPrivacyLayout).visibility == View.VISIBLE) {
      hidePrivacySection()
    }

    // The show-time row becomes visible only through showPrivacyModeActive, which always runs
    // after the toggle listener exists, so unchecking below reaches disablePrivacyMode.
    if (findViewById<View>(R.id.SettingsPrivacyLayoutShowTime).visibility == View.VISIBLE) {
      // if the countdown timer telling them how long left in privacy mode has not yet expired
      if (UMSDK.getRemainingDurationInPrivacyMode() > 0) {
        // Still in privacy mode, so only the minutes text is refreshed.
        updateRemainingTimeText()
      } else {
        // privacy mode has expired
        DebugLog.logTrace("SettingsActivity.updateUI privacy mode has ended")
        val toggle = findViewById(R.id.SettingsPrivacyToggleButton) as ToggleButton
        // Fires onPrivacyToggleChanged(false), which hides the time rows and calls
        // UMSDK.stopPrivacyMode.
        toggle.isChecked = false
      }
    }

    // Both the surveys flag and the touchpoints flag must be on; either one off hides the row and
    // its separator.
    if (UMSDK.isSurveysEnabled() && TouchpointsManager.getInstance().isTouchpointsEnabled()) {
      showDiarySetup()
    } else {
      hideDiarySetup()
    }
  }

  // layout

  private fun hidePrivacySection() {
    // Each hide method also hides the row's separator so no stray divider is left behind.
    val privacyLayout = findViewById(R.id.SettingsPrivacyLayout) as LinearLayout
    privacyLayout.visibility = View.GONE
    val separatorView = findViewById<View>(R.id.SettingsPrivacyModeSeparator)
    separatorView.visibility = View.GONE
  }

  private fun hideReRegisterSection() {
    val reRegisterLayout = findViewById(R.id.SettingsReRegisterLayout) as RelativeLayout
    reRegisterLayout.visibility = View.GONE
    val separatorView = findViewById<View>(R.id.SettingsReRegisterSeparator)
    separatorView.visibility = View.GONE
  }

  private fun hideDiarySetup() {
    val diarySetupLayout = findViewById(R.id.DiarySetupLayout) as RelativeLayout
    diarySetupLayout.visibility = View.GONE
    val separatorView = findViewById<View>(R.id.DiarySetupSeparator)
    separatorView.visibility = View.GONE
  }

  private fun hideTnsRussiaSync() {
    val tnsRussiaSync = findViewById(R.id.tnsRussiaSyncLayout) as RelativeLayout
    tnsRussiaSync.visibility = View.GONE
    val separatorView = findViewById<View>(R.id.tnsRussiaSyncSeparator)
    separatorView.visibility = View.GONE
  }

  private fun hideLanguageSelection() {
    val languageSelectionLayout = findViewById(R.id.userSelectableLanguageLayout) as RelativeLayout
    languageSelectionLayout.visibility = View.GONE
    val separatorView = findViewById<View>(R.id.userSelectableLanguageSeparator)
    separatorView.visibility = View.GONE
  }

  /**
   * Sets labels, fills the spinner and syncs the toggle before attaching listeners; the order
   * matters because of the initial isChecked assignment below.
   */
  private fun showPrivacySection() {
    (findViewById(R.id.SettingsPrivacyLayout) as LinearLayout).visibility = View.VISIBLE
    findViewById<View>(R.id.SettingsPrivacyModeSeparator).visibility = View.VISIBLE
    val title = findViewById(R.id.SettingsPrivacyTitle) as TextView
    title.text = ResourceStrings.getString(R.string.settings_title_privacy_mode)

    val toggle = findViewById(R.id.SettingsPrivacyToggleButton) as ToggleButton
    toggle.textOn = ResourceStrings.getString(R.string.settings_toggle_privacy_mode_off)
    toggle.textOff = ResourceStrings.getString(R.string.settings_toggle_privacy_mode_on)

    val selectTime = findViewById(R.id.SettingsPrivacySetTimeText) as TextView
    selectTime.text = ResourceStrings.getString(R.string.settings_privacy_mode_set_time_label)

    val startButton = findViewById(R.id.SettingsPrivacySetButton) as Button
    startButton.text = ResourceStrings.getString(R.string.settings_set_privacy_mode_button)

    val startLabel = findViewById(R.id.SettingsPrivacyTimeRemainingLabel) as TextView
    startLabel.text = ResourceStrings.getString(R.string.settings_privacy_mode_start_time_label)

    // Fixed durations in minutes; the minutes field must match what UMSDK stores for the
    // preselection loop to find a match.
    val spinnerItems = arrayOf(PrivacyModeSpinnerItem(ResourceStrings.getString(R.string.settings_privacy_mode_15_mins), 15),
        PrivacyModeSpinnerItem(ResourceStrings.getString(R.string.settings_privacy_mode_30_mins), 30),
        PrivacyModeSpinnerItem(ResourceStrings.getString(R.string.settings_privacy_mode_45_mins), 45),
        PrivacyModeSpinnerItem(ResourceStrings.getString(R.string.settings_privacy_mode_60_mins), 60),
        PrivacyModeSpinnerItem(ResourceStrings.getString(R.string.settings_privacy_mode_90_mins), 90),
        PrivacyModeSpinnerItem(ResourceStrings.getString(R.string.settings_privacy_mode_120_mins), 120),
        PrivacyModeSpinnerItem(ResourceStrings.getString(R.string.settings_privacy_mode_180_mins), 180))

    val spinnerAdapter = ArrayAdapter<PrivacyModeSpinnerItem>(this,
        R.layout.spinner_item,
        spinnerItems)
    spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)

    val spinner = findViewById(R.id.SettingsPrivacySpinner) as Spinner
    spinner.adapter = spinnerAdapter

    // preselect the last used privacy mode duration
    val lastSetTimeMins = (UMSDK.getLastSetDurationForPrivacyMode() / (60 * 1000)).toInt()
    for (i in spinnerItems.indices) {
      if (spinnerItems[i].minutes == lastSetTimeMins) {
        (findViewById(R.id.SettingsPrivacySpinner) as Spinner).setSelection(i)
        break
      }
    }

    // On the first call, isChecked is set here before the change listener below is attached, so
    // this initial sync does not call onPrivacyToggleChanged.
    if (UMSDK.getRemainingDurationInPrivacyMode() > 0) {
      (findViewById(R.id.SettingsPrivacyToggleButton) as ToggleButton).isChecked = true
      // Shows the remaining-time row instead of the picker.
      showPrivacyModeActive()
    } else {
      (findViewById(R.id.SettingsPrivacyToggleButton) as ToggleButton).isChecked = false
      // Hides both time rows, leaving only the toggle and the description text.
      showPrivacyModeInactive()
    }

    (findViewById(R.id.SettingsPrivacyToggleButton) as ToggleButton).setOnCheckedChangeListener(
        { compoundButton: CompoundButton, isChecked: Boolean -> onPrivacyToggleChanged(compoundButton, isChecked) }
    )

    (findViewById(R.id.SettingsPrivacySetButton) as Button).setOnClickListener {
      // Privacy mode starts here, not when the toggle is checked.
      startPrivacyFromSpinner()
    }
  }

  private fun showReRegisterSection() {
    val registerTitle = findViewById(R.id.SettingsRegisterTitle) as TextView
    registerTitle.text = ResourceStrings.getString(R.string.settings_title_re_register)
    (findViewById(R.id.SettingsReRegisterLayout) as RelativeLayout).setOnClickListener {
      // The whole re-register row acts as the button.
      showReRegisterDialog()
    }
  }

  private fun showDiarySetup() {
    val diarySetupTitle = findViewById(R.id.DiarySetupTitle) as TextView
    diarySetupTitle.text = ResourceStrings.getString(R.string.diary_setup_title)
    val diarySetupLayout = findViewById(R.id.DiarySetupLayout) as RelativeLayout
    // Unlike the other show methods, this one sets visibility, because updateUI may hide and show
    // the diary row repeatedly.
    diarySetupLayout.visibility = View.VISIBLE
    val separatorView = findViewById<View>(R.id.DiarySetupSeparator)
    separatorView.visibility = View.VISIBLE
    (findViewById(R.id.DiarySetupLayout) as RelativeLayout).setOnClickListener { view : View ->
      openReminderTimes(view)
    }
  }

  private fun showTnsRussiaSync() {
    val diarySetupTitle = findViewById(R.id.TnsRussiaSyncTitle) as TextView
    diarySetupTitle.text = ResourceStrings.getString(R.string.tns_russia_sync_counters)
    (findViewById(R.id.tnsRussiaSyncLayout) as RelativeLayout).setOnClickListener { view : View ->
      syncTnsRussiaCounters(view)
    }
  }

  private  fun showLanguageSelection() {
    val userSelectableLanguageTitle = findViewById(R.id.UserSelectableLanguageTitle) as TextView
    userSelectableLanguageTitle.text = ResourceStrings.getString(R.string.user_selectable_languague)
    (findViewById(R.id.userSelectableLanguageLayout) as RelativeLayout).setOnClickListener { view: View ->
      showLanguageDialog(view)
    }
  }

  /**
   * Checking the toggle only reveals the duration picker; the SDK is untouched until the set
   * button is pressed.
   */
  private fun enterPrivacyTimeSelection() {
    showPrivacyTimePicker()
  }

  private fun disablePrivacyMode() {
    // Hides the time rows first, then tells UMSDK to stop, so the toggle ends in the inactive
    // layout.
    showPrivacyModeInactive()
    UMSDK.stopPrivacyMode()
  }

  private fun startPrivacyFromSpinner() {
    val spinner = findViewById(R.id.SettingsPrivacySpinner) as Spinner
    val selectedItem = spinner.selectedItem as PrivacyModeSpinnerItem
    val minutes = selectedItem.minutes
    DebugLog.logTrace("SettingsActivity privacy mode spinner value $minutes")
    // minutes * 1000 is an Int, and multiplying by 60L widens the result to Long, e.g. 180 * 1000
    // * 60L = 10,800,000 ms.
    UMSDK.startPrivacyMode(minutes * 1000 * 60L)
    // Hides the picker and shows the remaining time read back from UMSDK.
    showPrivacyModeActive()
  }

  private fun showPrivacyModeInactive() {
    (findViewById(R.id.SettingsPrivacyLayoutShowTime) as RelativeLayout).visibility = View.GONE
    (findViewById(R.id.SettingsPrivacyLayoutSetTime) as RelativeLayout).visibility = View.GONE
    (findViewById(R.id.SettingsPrivacyStatusText) as TextView).text = ResourceStrings.getString(R.string.settings_privacy_mode_description)
  }

  /**
   * Both this and showPrivacyModeInactive set the status text, so it always matches the visible
   * row.
   */
  private fun showPrivacyModeActive() {
    (findViewById(R.id.SettingsPrivacyLayoutSetTime) as RelativeLayout).visibility = View.GONE
    (findViewById(R.id.SettingsPrivacyLayoutShowTime) as RelativeLayout).visibility = View.VISIBLE
    (findViewById(R.id.SettingsPrivacyStatusText) as TextView).text = ResourceStrings.getString(R.string.settings_privacy_mode_enabled)
    // Reads the remaining time immediately, so the text reflects the duration just started.
    updateRemainingTimeText()
  }

  private fun showPrivacyTimePicker() {
    (findViewById(R.id.SettingsPrivacyLayoutShowTime) as RelativeLayout).visibility = View.GONE
    (findViewById(R.id.SettingsPrivacyLayoutSetTime) as RelativeLayout).visibility = View.VISIBLE
  }

  /**
   * Integer division floors the value, e.g. 119,999 ms gives 1 minute and anything under 60,000 ms
   * gives 0, and the count picks the singular or plural string.
   */
  private fun updateRemainingTimeText() {
    val message = ResourceStrings.getPluralString(
      (UMSDK.getRemainingDurationInPrivacyMode() / (60 * 1000)).toInt(), R.string.minutes_singular, R.string.minutes_plural)

    DebugLog.logTrace("SettingsActivity Remaining time in privacy mode: $message")

    val privacyTimeText = findViewById(R.id.SettingsPrivacyTimeRemainingText) as TextView
    privacyTimeText.text = message
  }

  // dialogs

  private fun showReRegisterDialog() {
    // A fresh fragment is created on every tap and shown under a fixed tag.
    val dialog = RegisterDialogFragment()
    dialog.show(supportFragmentManager, "RE_REGISTER_DIALOG")
  }

  private fun onPrivacyToggleChanged(compoundButton: CompoundButton, isChecked: Boolean) {
    // Called by the user's taps and also when updateUI unchecks the toggle after privacy mode
    // expires.
    if (isChecked) {
      enterPrivacyTimeSelection()
    } else {
      disablePrivacyMode()
    }
  }

  private fun openReminderTimes(view: View) {
    // Opens the reminder times screen; the clicked view is not used.
    val intent = Intent(this, ReminderTimesActivity::class.java)
    startActivity(intent)
  }

  private fun syncTnsRussiaCounters(view: View) {
    // Initialisation is repeated on every tap, immediately before each sync.
    TnsSdkWrapper.initialise(this)
    TnsSdkWrapper.performSync(this)
  }

  private fun showLanguageDialog(view: View) {
    // Like the re-register dialog, a new instance is shown on each tap under its own tag.
    val dialog = LanguageDialogFragment()
    dialog.show(supportFragmentManager, "LANGUAGE_DIALOG")
  }
}
