package com.quavatix.usagemonitorlib.android.ui;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks of the sign-in form before a registration is sent.
 */
public class InputValidator
{
	public static boolean isValidEmail(String emailAddress)
	{
		return !TextUtils.isEmpty(emailAddress) && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
	}

	public static boolean isValidPassword(String password)
	{
		return !TextUtils.isEmpty(password);
	}
}
