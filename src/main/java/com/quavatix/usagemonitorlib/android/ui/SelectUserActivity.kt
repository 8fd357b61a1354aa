/*
 * Lists the usernames of the users returned by UMSDK.getUsers(true, true). When one is tapped,
 * that user becomes the single active user through UMSDK.setSingleActiveUser and the activity
 * finishes.
 */
package com.quavatix.usagemonitorlib.android.ui

import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.quavatix.usagemonitor.android.UMSDK
import com.quavatix.usagemonitor.androidui.R
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActivity

class SelectUserActivity : BaseActivity() {

    /** Called when the activity is first created. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.select_user_activity)

        // Translate the strings
        findViewById<TextView>(R.id.user_label).text =
            ResourceStrings.getString(R.string.shared_user_activity_title_string)
        // The click listener below captures this same list and indexes it by the tapped position.
        val users = UMSDK.getUsers(true, true)
        val usernames = ArrayList<String?>()
        val usersCount: Int = users.size
        // usernames is built in the same order as users, so a list position maps straight to
        // the same index in users.
        for (i in 0 until usersCount) usernames.add(users[i].username)
        val adapter: ArrayAdapter<String?> = ArrayAdapter<String?>(
            this,
            R.layout.select_user_list_item,
            R.id.SelectUserListItem,
            usernames
        )
        findViewById<ListView>(R.id.userListView).adapter = adapter

        findViewById<ListView>(R.id.userListView).onItemClickListener = AdapterView.OnItemClickListener {
                _, _, position, _ ->
            UMSDK.setSingleActiveUser(users[position])
            finish()
        }
    }

    /**
     * Returns true unconditionally, overriding the base activity's allowsGuestAccess.
     */
    public override fun allowsGuestAccess(): Boolean {
        return true
    }

    /**
     * Finishing on every pause means leaving the screen without picking closes it, and the active
     * user is left unchanged.
     */
    override fun onPause() {
        super.onPause()
        finish()
    }
}
