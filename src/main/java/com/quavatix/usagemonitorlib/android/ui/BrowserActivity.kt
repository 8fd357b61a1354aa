package com.quavatix.usagemonitorlib.android.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity

/**
 * Shows the web page of the "url" extra in a BrowserFragment, titled with the "title" extra. The
 * Up button closes it.
 */
open class BrowserActivity : BaseActionBarActivity()
{
    companion object
    {
        fun open(activity: Activity, url: String, title: String, requestCode: Int)
        {
            activity.startActivityForResult(createIntent(activity, url, title), requestCode)
        }

        fun start(context: Context, url: String, title: String)
        {
            context.startActivity(createIntent(context, url, title))
        }

        private fun createIntent(context: Context, url: String, title: String): Intent
        {
            val intent = Intent(context, BrowserActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        UiUtils.logTrace("BrowserActivity.onCreate")
        super.onCreate(savedInstanceState)

        title = intent.getStringExtra("title")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null)
        {
            val fragment = BrowserFragment()
            val args = Bundle()
            args.putString(BrowserFragment.ARG_URL, intent.getStringExtra("url"))
            fragment.arguments = args
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId)
        {
            android.R.id.home ->
            {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
