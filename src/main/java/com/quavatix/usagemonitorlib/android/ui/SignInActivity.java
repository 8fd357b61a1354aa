/*
 * Presents a sign-in form whose fields depend on two boolean resources. A provisioning ID field
 * replaces the email field when register_with_prov_id is set, and a password field is shown only
 * when register_with_password is set. Submitting by button or by Enter on the last visible field
 * goes through onRegister, which validates where needed, disables the form and hands off to the
 * base class's registration calls. The base class reports back through onRegistrationFinished,
 * which re-enables the form, or onRegistrationSucceeded, which returns RESULT_FIRST_USER and
 * closes the screen. Typed text is kept across recreation through the instance state bundle.
 */
package com.quavatix.usagemonitorlib.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavatix.usagemonitor.androidui.R;

public class SignInActivity extends RegistrationBaseActivity
{
	/**
	 * Read from resources in onCreate before setupViews runs; setupViews relies on them to pick
	 * the visible fields and the Enter field.
	 */
	boolean registerWithPassword, registerWithProvId;

	private EditText emailAddressText;
	private EditText passwordText;
	private EditText provIdText;
	private Button registerHelpButton;
	private Button registerButton;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		UiUtils.logTrace("SignInActivity.onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_activity);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.hide();
		}

		registerWithPassword = getResources().getBoolean(R.bool.register_with_password);
		registerWithProvId = getResources().getBoolean(R.bool.register_with_prov_id);

		setupViews(savedInstanceState);
	}

	/**
	 * The null check covers a layout that lacks one of the field IDs.
	 */
	private void setViewEnabled(View view, boolean isEnabled) {
		if (view != null) {
			view.setEnabled(isEnabled);
		}
	}

	/**
	 * Disabled while a registration request runs, so a second submission is blocked until
	 * onRegistrationFinished re-enables the form.
	 */
	private void setFormEnabled(boolean isEnabled) {
		setViewEnabled(emailAddressText, isEnabled);
		setViewEnabled(passwordText, isEnabled);
		setViewEnabled(provIdText, isEnabled);
		setViewEnabled(registerHelpButton, isEnabled);
		setViewEnabled(registerButton, isEnabled);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		UiUtils.logTrace("SignInActivity.onSaveInstanceState");
		// Each field is saved only if it was found. Hidden fields are saved too, holding whatever
		// text they have.
		if(null != emailAddressText)
			savedInstanceState.putString("email_address", emailAddressText.getText().toString());
		if(null != passwordText)
			savedInstanceState.putString("password", passwordText.getText().toString());
		if(null != provIdText)
			savedInstanceState.putString("provId", provIdText.getText().toString());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		UiUtils.logTrace("SignInActivity.onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		// getString returns null for a key that was never saved, so each value is applied only
		// when both it and its field exist.
		String emailAddress = savedInstanceState.getString("email_address");
		String password = savedInstanceState.getString("password");
		String provId = savedInstanceState.getString("provId");

		if(null != emailAddressText && null != emailAddress)
			emailAddressText.setText(emailAddress);
		if(null != provIdText && null != provId)
			provIdText.setText(provId);
		if(null != passwordText && null != password)
			passwordText.setText(password);
	}

	private void setupViews(Bundle savedInstanceState)
	{
		emailAddressText = (EditText) findViewById(R.id.EmailAddressText);
		provIdText = (EditText) findViewById(R.id.ProvIdText);
		passwordText = (EditText) findViewById(R.id.PasswordText);
		registerButton = (Button) findViewById(R.id.RegisterButton);
		registerHelpButton = (Button) findViewById(R.id.RegisterHelpButton);

		if (registerWithProvId)
		{
			provIdText.setVisibility(View.VISIBLE);
			provIdText.setHint(ResourceStrings.getString(R.string.reg_provid_hint));
			emailAddressText.setVisibility(View.GONE);
		}
		else
		{
			emailAddressText.setVisibility(View.VISIBLE);
			emailAddressText.setHint(ResourceStrings.getString(R.string.reg_email_hint));
			provIdText.setVisibility(View.GONE);
		}

		if (registerWithPassword)
		{
			passwordText.setVisibility(View.VISIBLE);
			passwordText.setHint(ResourceStrings.getString(R.string.reg_password_hint));
		}
		else
			passwordText.setVisibility(View.GONE);

		// Restore UI if needed.
		if (null != savedInstanceState)
			onRestoreInstanceState(savedInstanceState);

		// Runs after the restore above. The framework calls onRestoreInstanceState again after
		// onStart, which writes the same saved text a second time.
		setupRegisterButton();
		setupRegisterHelp();
		// The last visible field submits the form on enter
		EditText editText = registerWithProvId ? provIdText : emailAddressText;
		// Example: with provisioning ID on and password off, the Enter field is provIdText.
		// Whenever password is on, passwordText takes over regardless of the first choice.
		editText = registerWithPassword ? passwordText : editText;
		editText.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// If the event is a key-down event on the "enter" button
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
				{
					// Only the key-down half triggers registration, so one Enter press submits
					// once. Returning true consumes the event.
					onRegister();
					return true;
				}
				return false;
			}
		});
	}

	private void setupRegisterButton()
	{
		registerButton.setText(ResourceStrings.getString(R.string.reg_reg_btn));
		registerButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onRegister();
			}
		});
	}

	private void setupRegisterHelp()
	{
		TextView provLabel = (TextView) findViewById(R.id.RegisterHelpLabel);
		if (getResources().getBoolean(R.bool.show_pre_registration_support_page))
		{
			provLabel.setText(ResourceStrings.getString(R.string.reg_having_trouble));
			registerHelpButton.setText(ResourceStrings.getString(R.string.reg_contact_support));
			registerHelpButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent i = new Intent(SignInActivity.this, RegistrationHelpActivity.class);
					startActivity(i);
				}
			});
		}
		else
		{
			// INVISIBLE rather than GONE keeps the space the label and button occupy in the
			// layout.
			provLabel.setVisibility(View.INVISIBLE);
			registerHelpButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Routes a submission. Provisioning ID mode goes to onRegisterWithProvId; every other mode
	 * goes through email validation in onRegisterWithEmailAndPassword.
	 */
	private void onRegister()
	{
		if (registerWithProvId)
		{
			onRegisterWithProvId();
		}
		else
		{
			onRegisterWithEmailAndPassword();
		}
	}

	private void onRegisterWithEmailAndPassword()
	{
		UiUtils.logTrace("SignInActivity.onRegisterWithEmailAndPassword");
		// The email is trimmed but the password is not, so leading or trailing spaces in a
		// password are kept and checked.
		String emailAddress = emailAddressText.getText().toString().trim();
		String password = passwordText.getText().toString();

		if (!InputValidator.isValidEmail(emailAddress))
		{
			showErrorDialog(ResourceStrings.getString(R.string.register_email_address_not_valid));
			return;
		}

		if (registerWithPassword)
		{
			if (!InputValidator.isValidPassword(password))
			{
				showErrorDialog(ResourceStrings.getString(R.string.register_password_not_valid));
				return;
			}
		}

		// Reached only after validation passes. When password mode is off, the password check is
		// skipped and the hidden field's text is still passed on.
		setFormEnabled(false);
		startEmailRegistration(emailAddress, password);
	}

	private void onRegisterWithProvId()
	{
		UiUtils.logTrace("SignInActivity.onRegisterWithProvId");
		String provId = provIdText.getText().toString().trim();

		// Unlike the email path, the trimmed ID goes straight to startProvisionedRegistration. The
		// form is disabled first, as on the email path.
		setFormEnabled(false);
		startProvisionedRegistration(provId);
	}

	@Override
	protected void onRegistrationFinished( )
	{
		UiUtils.logTrace("SignInActivity.onRegistrationFailed");
		// Makes the form usable again so the user can correct the input and resubmit.
		setFormEnabled(true);
	}

	@Override
	protected void onRegistrationSucceeded()
	{
		UiUtils.logTrace("SignInActivity.onUserRegistered");
		// RESULT_FIRST_USER lets the caller tell this success apart from RESULT_CANCELED, which a
		// back press leaves.
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	protected void onZeroConfigFailed()
	{
		UiUtils.logWarning("SignInActivity.onZeroConfFailed (unexpected)");
		// Closes the screen without setting a result here, so the caller sees RESULT_CANCELED
		// unless a result was set earlier.
		finish();
	}

}
