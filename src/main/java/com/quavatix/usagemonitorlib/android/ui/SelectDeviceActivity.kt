/*
 * Shows a titled single-choice list built from the EXTRA_TITLE and EXTRA_OPTIONS intent extras,
 * both required, and returns the chosen option string. Each radio button's id is its option index,
 * so the group's change listener stores the checked id straight into selectedIndex. The button's
 * click handler uses that index to pick the string and returns it under EXTRA_SELECTED_OPTION with
 * RESULT_FIRST_USER before finishing. selectedIndex is also saved and restored with the instance
 * state under "selected_index".
 */
package com.quavatix.usagemonitorlib.android.ui

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.quavatix.usagemonitor.androidui.R
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseFragmentActivity

class SelectDeviceActivity : BaseFragmentActivity() {

    private var selectedIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        UiUtils.logTrace("SelectDeviceActivity.onCreate")

        super.onCreate(savedInstanceState)

        // Get options from our intent
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.select_device_activity)

        val title = intent.extras!!.getString("EXTRA_TITLE")
        val options = intent.extras!!.getStringArray("EXTRA_OPTIONS")

        findViewById<TextView>(R.id.titleText).text = title!!

        // Add the options
        for (i in options!!.indices) {
            val rb = RadioButton(this)
            rb.text = options[i]
            // Using the index as the view id makes checkedId equal the position in options, e.g.
            // the third option gets id 2 and checking it sets selectedIndex to 2.
            rb.id = i
            rb.setTextColor(resources.getColor(R.color.copy_text))
            findViewById<RadioGroup>(R.id.radioGroup).addView(rb)
        }
        findViewById<RadioGroup>(R.id.radioGroup).check(selectedIndex)
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _, checkedId -> selectedIndex = checkedId }

        findViewById<Button>(R.id.button).setOnClickListener {
            val result = Intent()
            result.putExtra(
                "EXTRA_SELECTED_OPTION",
                options[selectedIndex]
            )
            // The caller receives RESULT_FIRST_USER rather than RESULT_OK as the result code,
            // together with the chosen string.
            setResult(RESULT_FIRST_USER, result)
            finish()
        }
   }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        UiUtils.logTrace("SelectDeviceActivity.onSaveInstanceState")

        // Save form progress into state
        savedInstanceState.putInt("selected_index", selectedIndex)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        UiUtils.logTrace("SelectDeviceActivity.onRestoreInstanceState")

        super.onRestoreInstanceState(savedInstanceState)

        selectedIndex = savedInstanceState.getInt("selected_index", 0)
    }
}
