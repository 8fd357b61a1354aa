package com.quavatix.usagemonitorlib.android.ui;

/**
 * The drawer's browser for the FAQ and the dashboard; it takes the same "title" and "url" extras
 * as BrowserActivity.
 */
public class FaqBrowserActivity extends BrowserActivity
{
}
