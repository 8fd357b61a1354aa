/*
 * Guards the support data screen behind a passcode typed across four text fields. When a field
 * holds one character, its DigitWatcher moves focus to the next field. The last field's watcher
 * compares the joined text with UMSDK.getSupportPasscode instead. A match opens
 * SupportDataActivity and closes this screen; a mismatch shows an error for five seconds, clears
 * all fields and refocuses the first. Gaining focus clears a field, so each field is always typed
 * fresh.
 */
package com.quavatix.usagemonitorlib.android.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.quavatix.usagemonitor.android.UMSDK
import com.quavatix.usagemonitor.androidui.R
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity

class SupportPasscodeActivity : BaseActionBarActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        UiUtils.logTrace("SupportPasscodeActivity.onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.support_passcode_activity)
        title = ResourceStrings.getString(R.string.title_support_passcode)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        findViewById<TextView>(R.id.SupportPasscodeBodyText).text = ResourceStrings.getString(R.string.support_passcode_body)
        findViewById<TextView>(R.id.SupportPasscodeErrorText).text = ResourceStrings.getString(R.string.incorrect_passcode)

        val textBox1 = findViewById<EditText>(R.id.SupportPasscodeEditText1)
        val textBox2 = findViewById<EditText>(R.id.SupportPasscodeEditText2)
        val textBox3 = findViewById<EditText>(R.id.SupportPasscodeEditText3)
        val textBox4 = findViewById<EditText>(R.id.SupportPasscodeEditText4)
        // Chains the fields: each watcher knows the next field, and only the last has none, which
        // makes it the one that runs the check.
        textBox1.addTextChangedListener(DigitWatcher(textBox1, textBox2))
        textBox2.addTextChangedListener(DigitWatcher(textBox2, textBox3))
        textBox3.addTextChangedListener(DigitWatcher(textBox3, textBox4))
        textBox4.addTextChangedListener(DigitWatcher(textBox4, null))

        textBox1.onFocusChangeListener = ClearOnFocusListener()
        textBox2.onFocusChangeListener = ClearOnFocusListener()
        textBox3.onFocusChangeListener = ClearOnFocusListener()
        textBox4.onFocusChangeListener = ClearOnFocusListener()

        textBox1.requestFocus()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId)
        {
            android.R.id.home ->
            {
                // The Up button just closes this screen and returns to whatever started it.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    
    private fun checkPasscode() : Boolean
    {
        val textBox1 = findViewById<EditText>(R.id.SupportPasscodeEditText1)
        val textBox2 = findViewById<EditText>(R.id.SupportPasscodeEditText2)
        val textBox3 = findViewById<EditText>(R.id.SupportPasscodeEditText3)
        val textBox4 = findViewById<EditText>(R.id.SupportPasscodeEditText4)
        // Empty fields add nothing: digits 1, 2 and 3 with an empty fourth field join to "123".
        // This runs only once the last field holds one character.
        val passcode = textBox1.text.toString() + textBox2.text.toString() + textBox3.text.toString() + textBox4.text.toString()
        return passcode == UMSDK.getSupportPasscode()
    }
    
    private fun openSupportData()
    {
        startActivity(Intent(this, SupportDataActivity::class.java))
        finish()
    }
    
    private fun showPasscodeError()
    {
        findViewById<TextView>(R.id.SupportPasscodeErrorText).visibility = View.VISIBLE
        // Handler() binds to the looper of the calling UI thread, so the error text is hidden on
        // that thread 5000 ms later.
        Handler().postDelayed({ findViewById<TextView>(R.id.SupportPasscodeErrorText).visibility = View.INVISIBLE }, 5000)
        val textBox1 = findViewById<EditText>(R.id.SupportPasscodeEditText1)
        val textBox2 = findViewById<EditText>(R.id.SupportPasscodeEditText2)
        val textBox3 = findViewById<EditText>(R.id.SupportPasscodeEditText3)
        val textBox4 = findViewById<EditText>(R.id.SupportPasscodeEditText4)
        // Clearing the fields re-runs their watchers, but their length is then 0, so no focus move
        // or new check happens.
        textBox1.setText("")
        textBox2.setText("")
        textBox3.setText("")
        textBox4.setText("")
        // Focusing the first field also fires its clear listener, which does nothing visible since
        // it is already empty.
        textBox1.requestFocus()
    }
    
    private inner class DigitWatcher(private val sourceEdit: EditText, private val nextEdit: EditText?) : TextWatcher
    {
        override fun afterTextChanged(s: Editable?)
        {
            // Only a length of exactly one acts; a cleared field or one with more characters is
            // ignored.
            if (sourceEdit.text.length == 1)
            {
                if (nextEdit == null)
                {
                    if (checkPasscode())
                    {
                        openSupportData()
                    }
                    else
                    {
                        showPasscodeError()
                    }
                }
                else
                {
                    // Focusing the next field clears it through ClearOnFocusListener, so a
                    // leftover character there cannot trigger an immediate jump.
                    nextEdit.requestFocus()
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
        {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
        {
        }
    }
    
    private class ClearOnFocusListener : View.OnFocusChangeListener
    {
        override fun onFocusChange(v: View, hasFocus: Boolean)
        {
            // Clears only on gaining focus; losing focus keeps the typed character. The listener
            // is attached only to the four EditText fields, so the cast holds.
            if (hasFocus)
            {
                (v as EditText).setText("")
            }
        }
    }
}
