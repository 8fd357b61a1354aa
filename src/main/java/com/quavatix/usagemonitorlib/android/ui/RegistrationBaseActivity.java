/*
 * Drives device registration for activities built on the navigation drawer screen and reports the
 * outcome to subclasses through three abstract callbacks. Zero config walks a numbered state
 * machine: a network check, then referrer, runtime permission, external storage and communications
 * steps, each failure broadcast moving zeroConfigState on until FINISHED triggers
 * onZeroConfigFailed. Email and provisioning-id registration jump straight to FINISHED so a
 * failure shows an error dialog instead. Results arrive as local broadcasts while the activity is
 * resumed; activity and permission results are stored and replayed from onPostResume, and the
 * state survives recreation through the saved instance bundle.
 */
package com.quavatix.usagemonitorlib.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.onboarding.ZeroConfigGuidanceActivity;

// Methods available to derived classes:
// startEmailRegistration()
// startProvisionedRegistration()
// showErrorDialog()
// startRegistration()

// methods to override:
// onZeroConfigFailed()
// onRegistrationSucceeded()
// onRegistrationFinished()

public abstract class RegistrationBaseActivity extends NavigationDrawerActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Request codes for startActivityForResult and the permission request;
     * REQUEST_CODE_ZERO_CONF_PERMISSIONS also serves as the replay code for the permission result.
     */
    private static final int REQUEST_CODE_SELECT_DEVICE = 1;

    private static final int REQUEST_CODE_ZERO_CONF_GUIDANCE = 2;
    private static final int REQUEST_CODE_ZERO_CONF_PERMISSIONS = 3;

    private boolean hasPendingResult = false; // true if waiting to run onActivityResultPostResume
    /**
     * Captured by storePendingResult and consumed by onActivityResultPostResume.
     */
    private int pendingRequestCode;
    private int pendingResultCode;
    private Intent pendingData;
    
    /**
     * Holds one of the ZERO_CONFIG_STATE_* values; resumeZeroConfig and handleRegistrationFailed
     * advance it with ++, so the constants must stay consecutive and in the order the methods are
     * tried.
     */
    private int zeroConfigState = 0;

    private static final int ZERO_CONFIG_STATE_IDLE                    = 0; // zero config not run yet this session
    /**
     * States 1 to 4 are tried in this order; state 2 only checks permissions and moves on without
     * registering.
     */
    private static final int ZERO_CONFIG_STATE_FROM_REFERRER           = 1;
    private static final int ZERO_CONFIG_STATE_FROM_RUNTIME_PERMISSION= 2;
    private static final int ZERO_CONFIG_STATE_FROM_EXTERNAL_STORAGE   = 3;
    private static final int ZERO_CONFIG_STATE_FROM_COMMUNICATIONS     = 4;
    private static final int ZERO_CONFIG_STATE_FINISHED                = 5; // zero config has finished


    protected abstract void onZeroConfigFailed();

    protected abstract void onRegistrationSucceeded();

    protected abstract void onRegistrationFinished();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        UiUtils.logTrace("RegistrationBaseActivity.onCreate");

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        UiUtils.logTrace("RegistrationBaseActivity.onSaveInstanceState");

        // Kept so a recreated activity still knows which zero config step was in progress when a
        // later broadcast or replayed result arrives.
        outState.putInt("zero_config_state", zeroConfigState);

        super.onSaveInstanceState(outState);
    }

    // get zero config state, but don't resume it yet
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        UiUtils.logTrace("RegistrationBaseActivity.onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);

        // A missing key defaults to FINISHED, so later failures take the error-dialog path rather
        // than advancing zero config.
        zeroConfigState = savedInstanceState.getInt("zero_config_state", ZERO_CONFIG_STATE_FINISHED);
    }


    @Override
    protected void onPause()
    {
        UiUtils.logTrace("RegistrationBaseActivity.onPause");

        super.onPause();

        // The receiver is live only between onResume and onPause; this pairs with the acknowledge
        // call in the receiver and the resend request made in onResume after re-registering.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
    }

    @Override
    protected void onResume()
    {
        UiUtils.logTrace("RegistrationBaseActivity.onResume");

        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        // Action strings must match the case labels in registrationReceiver.
        intentFilter.addAction("ACTION_REGISTRATION_SUCCEEDED");
        intentFilter.addAction("ACTION_REGISTRATION_FAILED");
        intentFilter.addAction("ACTION_SELECT_CLIENT_IDENTIFIER");

        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, intentFilter);

        // Resend any broadcasts that have not been acknowledged yet
        UMSDK.resendUnacknowledgedBroadcasts();
     }

    @Override
    protected void onPostResume()
    {
        UiUtils.logTrace("RegistrationBaseActivity.onPostResume");

        super.onPostResume();

        // Results stored in onActivityResult or onRequestPermissionsResult are handled here, once
        // the activity has fully resumed, because that handling shows dialogs and starts
        // registration.
        if(hasPendingResult)
        {
            onActivityResultPostResume(pendingRequestCode, pendingResultCode, pendingData);
        }
    }

    /// Will close the app if not registered
    private void handleNotRegistered()
    {
        // Called when the user closes the offline dialog: an already registered user continues
        // through onRegistrationFinished, otherwise the process exits.
        if(UMSDK.isUserRegistered())
        {
            onRegistrationFinished();
        }
        else
        {
            System.exit(0);
        }
    }

    /**
     * Restarts zero config from IDLE even if an earlier run finished; the first step checks
     * connectivity.
     */
    protected void startRegistration()
    {
        zeroConfigState = ZERO_CONFIG_STATE_IDLE;
        resumeZeroConfig();
    }

    /**
     * FINISHED marks this as a direct registration, so a failure broadcast goes to the
     * error-dialog branch of handleRegistrationFailed instead of advancing zero config.
     */
    protected void startEmailRegistration(String emailAddress, String password)
    {
        zeroConfigState = ZERO_CONFIG_STATE_FINISHED;
        
        showRegistrationProgress();
        UMSDK.registerWithEmail(emailAddress, password);
    }

    /**
     * Same flow as startEmailRegistration, registering with a provisioning id instead.
     */
    protected void startProvisionedRegistration(String provisioningId)
    {
        zeroConfigState = ZERO_CONFIG_STATE_FINISHED;
        
        showRegistrationProgress();
        UMSDK.registerWithProvId(provisioningId);
    }

    protected void showErrorDialog(String messageText)
    {
        UiUtils.logTrace("RegistrationBaseActivity.showErrorDialog " + messageText);

        // Non-cancelable, so only the OK button closes it; OK has no listener and show returns at
        // once, so the caller does not wait for it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String titleText = ResourceStrings.getString(R.string.app_name);

        builder.setTitle(titleText).setMessage(messageText)
               .setCancelable(false)
               .setPositiveButton(ResourceStrings.getString(R.string.dialog_okay), null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs the step for the current state. Steps needing no asynchronous work (IDLE when online,
     * runtime permission when already granted) bump the state and recurse; referrer, external
     * storage and communications start SDK registration and wait for a broadcast. FINISHED has no
     * case and does nothing. Example, online with permissions granted: 0 to 1, referrer fails to
     * 2, recursion to 3, external storage fails to 4, communications fails to 5 and
     * onZeroConfigFailed.
     */
    private void resumeZeroConfig()
    {
        UiUtils.logTrace("RegistrationBaseActivity.resumeZeroConfig state = " + zeroConfigState);

        switch(zeroConfigState)
        {
            case ZERO_CONFIG_STATE_IDLE:
                if(isNetworkConnected())
                {
                    ++zeroConfigState;
                    resumeZeroConfig();
                }
                else
                {
                    // Offline: the state stays IDLE, so Retry re-runs the connectivity check, and
                    // Close hands off to handleNotRegistered.
                    ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this, R.style.dialog_theme);

                    AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);

                    builder.setTitle(ResourceStrings.getString(R.string.app_name)).
                            setMessage(ResourceStrings.getString(R.string.connection_dialog_message)).
                            setCancelable(false).
                            setPositiveButton(ResourceStrings.getString(R.string.connection_dialog_retry), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    resumeZeroConfig();
                                }
                            }).
                            setNegativeButton(ResourceStrings.getString(R.string.connection_dialog_close), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    handleNotRegistered();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;

            case ZERO_CONFIG_STATE_FROM_REFERRER:
                showZeroConfigProgress();
                UMSDK.registerWithZeroConfigFromReferrer();
                break;
            case ZERO_CONFIG_STATE_FROM_RUNTIME_PERMISSION:
                // Incremented before the guidance screen starts, so the permission result replayed
                // later resumes at EXTERNAL_STORAGE rather than asking again.
                ++zeroConfigState;
                
                if(!PermissionUtils.INSTANCE.hasPermissions(this, UMSDK.getAndroidPermissionsForZeroConfig()))
                {
                    UiUtils.logTrace("RegistrationBaseActivity.startZeroConfig - permissions needed");

                    Intent intent = new Intent(this, ZeroConfigGuidanceActivity.class);

                    // Guidance comes first; its result in onActivityResult triggers the system
                    // permission request.
                    startActivityForResult(intent, REQUEST_CODE_ZERO_CONF_GUIDANCE);
                }
                else
                {
                    resumeZeroConfig();
                }
                break;
            case ZERO_CONFIG_STATE_FROM_EXTERNAL_STORAGE:
                showZeroConfigProgress();
                UMSDK.registerWithZeroConfigFromExternalStorage();
                break;
            case ZERO_CONFIG_STATE_FROM_COMMUNICATIONS:
                showZeroConfigProgress();
                UMSDK.registerWithZeroConfigFromCommunications();
                break;
        }
    }

    @SuppressLint("MissingPermission")
    private boolean isNetworkConnected()
    {
        // No connectivity service and no active network both count as offline.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm != null)
        {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            return ((activeNetwork != null) && activeNetwork.isConnected());
        }
        else
        {
            return false;
        }
    }

    /**
     * Held in a field so onResume and onPause register and unregister the same instance.
     */
    private BroadcastReceiver registrationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            UiUtils.logTrace("RegistrationBaseActivity received broadcast " + action);

            // Only the three handled actions are acknowledged; a null or unknown action is left
            // unacknowledged.
            boolean acknowledge = false;
            
            if(action != null)
            {
            	switch(action)
            	{
                	case "ACTION_REGISTRATION_SUCCEEDED":
                        handleRegistrationSucceeded(); 
                        acknowledge = true;
                        break;
            		
            		case "ACTION_REGISTRATION_FAILED":
            			// A missing reason defaults to 3, which handleRegistrationFailed maps to
            			// the generic error-response message.
            			int failureReason = intent.getIntExtra("EXTRA_REGISTRATION_FAILURE_REASON", 3);
            			handleRegistrationFailed(failureReason);
                        acknowledge = true;
            			break;
            			
            		case "ACTION_SELECT_CLIENT_IDENTIFIER":
            			String title = intent.getStringExtra("EXTRA_SCREEN_TITLE");
            			String[] identifierValues = intent.getStringArrayExtra("EXTRA_CLIENT_IDENTIFIER_VALUES");
            			handleClientIdentifierRequest(title, identifierValues);
                        acknowledge = true;
            			break;
            	}
            	
            	if(acknowledge)
            	{
                    // Acknowledge we have received the broadcast
                    UMSDK.acknowledgeBroadcast(intent);
                }
            }
        }
    };

    private void handleRegistrationSucceeded()
    {
    	// Registration succeeded. Now we dismiss any progress dialogs.
        UiUtils.logTrace("RegistrationBaseActivity.handleRegistrationSucceededBroadcast");

        // Either progress dialog may be showing, depending on whether zero config or a direct or
        // client-identifier registration was running, so both tags are dismissed.
        ProgressDialogFragment.Companion.dismissProgress(this, "zc_progress_dialog");
        ProgressDialogFragment.Companion.dismissProgress(this, "registration_progress_dialog");
        // FINISHED here means any later failure broadcast takes the error-dialog path.
        zeroConfigState = ZERO_CONFIG_STATE_FINISHED;
        onRegistrationSucceeded();
    }
    
    private void handleRegistrationFailed(int failureReason)
    {
        UiUtils.logTrace("RegistrationBaseActivity.handleRegistrationFailedBroadcast mZeroConfigState = " + zeroConfigState);

        // Any state below FINISHED counts as zero config in progress.
        if(zeroConfigState < ZERO_CONFIG_STATE_FINISHED)
        {
            // Registration failed while in zero config mode. We try the next zero config method, if there is one.
            // Dismiss progress dialogs: a client identifier chosen during zero config shows the registration one
            ProgressDialogFragment.Companion.dismissProgress(this, "zc_progress_dialog");
            ProgressDialogFragment.Companion.dismissProgress(this, "registration_progress_dialog");
            
            // try next zero config method
            zeroConfigState++;
            // Reaching FINISHED means every method has failed; e.g. a failure in COMMUNICATIONS
            // (4) moves to 5.
            if(zeroConfigState < ZERO_CONFIG_STATE_FINISHED)
            {
                resumeZeroConfig();
            }
            else
            {
            	// No more zero config methods.
                onZeroConfigFailed();
            }
        }
        else
        {
            // registration failed. Dismiss dialog and show error message
            ProgressDialogFragment.Companion.dismissProgress(this, "registration_progress_dialog");

            String errorMsg = ResourceStrings.getString(R.string.register_errormessage_errorresponse);
            
            // Reason codes: 1 network I/O, 2 unknown response, 0 invalid credentials; any other
            // value keeps the generic error-response message set above.
            switch(failureReason)
            {
                case 1:
                    errorMsg = ResourceStrings.getString(R.string.register_errormessage_network_io_error);
                    break;
                    
                case 2:
                    errorMsg = ResourceStrings.getString(R.string.register_errormessage_unknownresponse);
                    break;

                case 0:
                    errorMsg = ResourceStrings.getString(R.string.register_errormessage_invalidcredentials);
                    break;
            }

            showErrorDialog(errorMsg);
            
            // Give the app a chance to finish registration
            onRegistrationFinished();
        }
    }
    
    /**
     * zeroConfigState is left unchanged, so the outcome of the chosen identifier is still judged
     * by handleRegistrationFailed against the running zero config state.
     */
    private void handleClientIdentifierRequest(final String title, final String[] identifierValues)
    {
        // remove progress dialog
        ProgressDialogFragment.Companion.dismissProgress(this, "zc_progress_dialog");
        ProgressDialogFragment.Companion.dismissProgress(this, "registration_progress_dialog");

        showSelectDeviceDialog(title, identifierValues);
    }

    /**
     * Same text as the literals passed to dismissProgress elsewhere in this class; both must
     * change together.
     */
    static final private String REGISTRATION_PROGRESS_DIALOG = "registration_progress_dialog";
    private void showRegistrationProgress()
    {
        ProgressDialogFragment.Companion.showProgress(this, ResourceStrings.getString(R.string.register_progress_message), REGISTRATION_PROGRESS_DIALOG);
    }

    /**
     * Same text as the zc_progress_dialog literals passed to dismissProgress; both must change
     * together.
     */
    static final private String ZC_PROGRESS_DIALOG = "zc_progress_dialog";
    private void showZeroConfigProgress()
    {
        ProgressDialogFragment.Companion.showProgress(this, ResourceStrings.getString(R.string.zero_config_progress_message), ZC_PROGRESS_DIALOG);
    }

     private void showSelectDeviceDialog(final String title, final String[] identifierValues)
     {
         UiUtils.logTrace("RegistrationBaseActivity.showSelectDeviceDialog");

         final Intent intent = new Intent(this, SelectDeviceActivity.class);
    
         intent.putExtra("EXTRA_TITLE", title);
         intent.putExtra("EXTRA_OPTIONS", identifierValues);
    
         // The result is not handled in onActivityResult but stored and replayed from
         // onPostResume.
         startActivityForResult(intent, REQUEST_CODE_SELECT_DEVICE);
     }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Select-device results are deferred; the guidance result is acted on at once whatever its
        // result code, by requesting the missing zero config permissions.
        switch(requestCode)
        {
            case REQUEST_CODE_SELECT_DEVICE:
                UiUtils.logTrace("RegistrationBaseActivity.onActivityResult REQUEST_CODE_SELECT_DEVICE");
                storePendingResult(requestCode, resultCode, data);
                break;

            case REQUEST_CODE_ZERO_CONF_GUIDANCE:
                // start runtime permission request
                UiUtils.logTrace("RegistrationBaseActivity.onActivityResult REQUEST_CODE_ZERO_CONF_GUIDANCE");

                PermissionUtils.INSTANCE.requestMissingPermissions(this, UMSDK.getAndroidPermissionsForZeroConfig(), REQUEST_CODE_ZERO_CONF_PERMISSIONS);

                break;
        }
    }

    /**
     * Only one result is held: a second store before onPostResume overwrites the first.
     */
    private void storePendingResult(int requestCode, int resultCode, Intent data)
    {
        hasPendingResult = true;
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        pendingData = data;
    }

    protected void onActivityResultPostResume(int requestCode, int resultCode, Intent data)
    {
        // Cleared first so the same result is not replayed on the next onPostResume.
        hasPendingResult = false;

        switch (requestCode)
        {
            case REQUEST_CODE_SELECT_DEVICE:
                // Only RESULT_FIRST_USER counts as a selection, and its data must carry
                // EXTRA_SELECTED_OPTION. Any other code, including RESULT_CANCELED, is handled as
                // a cancel.
                if (resultCode == RESULT_FIRST_USER)
                {
                    String selectedOption = data.getStringExtra("EXTRA_SELECTED_OPTION");
                    UiUtils.logTrace("RegistrationBaseActivity.onActivityResultPostResume REQUEST_CODE_SELECT_DEVICE, selected = " + selectedOption);

                    // Shows the registration dialog for the selectClientIdentifier call;
                    // handleRegistrationFailed dismisses it on either of its branches.
                    showRegistrationProgress();
                    UMSDK.selectClientIdentifier(selectedOption);
                }
                else
                {
                    // User cancelled
                    UiUtils.logTrace("RegistrationBaseActivity.onActivityResultPostResume REQUEST_CODE_SELECT_DEVICE (cancelled)");

                    // FINISHED stops any further zero config methods after a cancel.
                    zeroConfigState = ZERO_CONFIG_STATE_FINISHED;
                    onRegistrationFinished();
                }
                break;

            // Reached only via the replay stored in onRequestPermissionsResult; the state was
            // already advanced past RUNTIME_PERMISSION, so this continues with external storage
            // whether or not permissions were granted.
            case REQUEST_CODE_ZERO_CONF_PERMISSIONS:
                UiUtils.logTrace("RegistrationBaseActivity.onActivityResultPostResume REQUEST_CODE_ZERO_CONF_PERMISSIONS");

                resumeZeroConfig();

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Grant results are not inspected; the replay branch for this code reads neither
        // resultCode nor data and just resumes zero config.
        if(requestCode == REQUEST_CODE_ZERO_CONF_PERMISSIONS)
        {
            UiUtils.logTrace("RegistrationBaseActivity.onRequestPermissionsResult REQUEST_CODE_ZERO_CONF_PERMISSIONS");

            // treat as if dialog had just been closed
            storePendingResult(requestCode, 0, null);
        }
    }
}
