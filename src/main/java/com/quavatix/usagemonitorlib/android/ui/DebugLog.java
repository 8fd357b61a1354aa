package com.quavatix.usagemonitorlib.android.ui;

/**
 * The logging and time formatting helpers under the name the screens call them by; they are the
 * ones in UiUtils.
 */
public class DebugLog extends UiUtils
{
}
