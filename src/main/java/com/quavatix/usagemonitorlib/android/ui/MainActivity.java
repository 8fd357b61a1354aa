/*
 * Drives the app's home screen, which shows either a splash logo or a list of status cards, and
 * runs the sign-in, licence and onboarding sequence while the user is unregistered or has not
 * agreed to the terms. That sequence is a chain of activities started for result: each reply lands
 * in onActivityResult, which starts the next step or ends the sequence by lowering the splash. The
 * splashScreenVisible and flowStarted fields are shared by the lifecycle callbacks, the result
 * handler and updateScreenLayout, which combines them with SDK state to choose what to show. While
 * resumed, a local broadcast receiver redraws the screen and re-checks the blocking dialogs
 * whenever the SDK reports a state change. Launch intents can also request a counter sync, a
 * permission screen or a survey-expiry check.
 */
package com.quavatix.usagemonitorlib.android.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavatix.usagemonitor.android.UMNotificationProvider;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.custom.TnsSdkWrapper;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;
import com.quavatix.usagemonitor.android.vpn.CertificateInstallationActivity;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.debug.ConnectToDevActivity;
import com.quavatix.usagemonitorlib.android.debug.DebugActivity;
import com.quavatix.usagemonitorlib.android.ui.status.CardFactory;
import com.quavatix.usagemonitorlib.android.ui.status.OnCardClickListener;
import com.quavatix.usagemonitorlib.android.ui.status.SettingsCardFactory;
import com.quavatix.usagemonitorlib.android.ui.status.StatusCard;
import com.quavatix.usagemonitorlib.android.ui.status.StatusCardAdapter;
import com.quavatix.usagemonitorlib.android.ui.status.StudyCardFactory;
import com.quavatix.usagemonitorlib.android.ui.onboarding.OnBoardingSetupActivity;
import com.quavatix.usagemonitorlib.android.ui.onboarding.OnBoardingWelcomeActivity;
import com.quavatix.usagemonitorlib.android.ui.surveys.StudyCardsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MainActivity extends RegistrationBaseActivity implements OnCardClickListener {
	/**
	 * True while the splash logo hides the card list; updateScreenLayout reads it, and after
	 * onCreate it changes only through setSplashScreen.
	 */
	private boolean splashScreenVisible;
	/**
	 * Set once a registration or result flow has begun, which stops onActivityResult from
	 * overriding the splash state; it is set to false only in onCreate.
	 */
	private boolean flowStarted;

	private View mainScreenLayout;
	private ListView cardList;
	private ImageView splashLogo;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		DebugLog.logInfo("=====================");
		DebugLog.logInfo("MainActivity.onCreate");
		DebugLog.logInfo("=====================");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		setTitle(ResourceStrings.getString(R.string.app_name));

		splashLogo = (ImageView) findViewById(R.id.SplashScreenLogo);

		mainScreenLayout = findViewById(R.id.MainScreenLayout);
		cardList = (ListView) findViewById(R.id.MainScreenCardView);

		final UsageMonitorApplication app = (UsageMonitorApplication) getApplication();
		// The splash starts visible only when the application is enabled and the user lacks
		// registration or agreed terms. For example, a registered user without agreed terms on an
		// enabled app starts on the splash with flowStarted already true.
		if (app.getEnabled() && (!UMSDK.isUserRegistered() || !UMSDK.areTermsAgreed())) {
			splashScreenVisible = true;
			flowStarted = true;
		} else {
			splashScreenVisible = false;
			flowStarted = false;
		}

		// Note - updateScreenLayout is called from onResume()

		DebugLog.logTrace("MainActivity.onCreate splashScreen = " + splashScreenVisible);

		setupNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), (ListView) findViewById(R.id.left_drawer), false);

		// Must run after mainScreenLayout is assigned above, because a sync intent attaches a
		// layout listener to that view.
		handleIntent(getIntent());
	}


	private void handleIntent(final Intent intent) {
		// The sync check runs first, and the source extra is handled separately, so one intent can
		// trigger both.
		handleSyncIntent(intent);

		if (intent != null && intent.hasExtra("source")) {
			final String source = intent.getStringExtra("source");
			handleLaunchSource(source);
		}
	}


	private void handleLaunchSource(String source) {
		DebugLog.logTrace("MainActivity.handleLaunchFromNotificationWithSource " + source);
		// Surveys are refreshed before the pending-survey checks below so those checks read
		// current state; a source value with no matching case does nothing.
		SurveyManager.getInstance().refresh();

		switch (source) {
			case "usagestats":
				UMSDK.showUsageStatsPermissionActivity(this);
				break;
			case "accessibility":
				UMSDK.showAccessibilityPermissionActivity(this);
				break;
			case "androidPermissions": {
				PermissionUtils.INSTANCE.requestMissingPermissions(this, UMSDK.getAndroidPermissionsForMonitoring(), 0);
				break;
			}
			case "surveyExpiry": {
				// The expiry dialog appears only when isPendingSurvey reports nothing pending for
				// these two survey types together.
				final List<SurveyDefinition.SurveyType> surveyTypes = Arrays.asList(
						SurveyDefinition.SurveyType.REGISTRATION,
						SurveyDefinition.SurveyType.ONE_TIME_SURVEY
				);
				if (!SurveyManager.getInstance().isPendingSurvey(surveyTypes)) {
					showSurveysExpiredDialog();
				}
				break;
			}
			case "touchpointsLidReminder": {
				if (!SurveyManager.getInstance().isPendingSurvey(SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY)) {
					showSurveysExpiredDialog();
				}
				break;
			}

			// These reminder sources only bring the screen forward and need no survey check.
			case "touchpointsWakeReminder":
			case "touchpointsUKLidReminder":
				break;

			case "touchpointsHalfHourReminder":
				if (!SurveyManager.getInstance().isPendingSurvey(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR)) {
					showSurveysExpiredDialog();
				}
				break;

		}
	}


	/**
	 * The sync needs all of the following: a registered user, agreed terms, the
	 * enable_tns_russia_counter_sync resource flag, and intent data exactly equal to the sync URI.
	 */
	private void handleSyncIntent(Intent intent) {
		// If they passed a tnsapp://synccounters URI, we need to do a sync with the TNS SDK.
		if (UMSDK.isUserRegistered() && UMSDK.areTermsAgreed() && getResources().getBoolean(R.bool.enable_tns_russia_counter_sync)
				&& intent != null && intent.getDataString() != null && intent.getDataString().equals("tnsapp://synccounters")) {

			// Wait until the main layout has been laid out before starting the sync
			mainScreenLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
                    // The listener removes itself on the first layout pass, so the sync runs once
                    // per intent; before API 16 only the older removeGlobalOnLayoutListener name
                    // exists.
                    if (Build.VERSION.SDK_INT < 16)
                        mainScreenLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        mainScreenLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					TnsSdkWrapper.initialise(MainActivity.this);
					TnsSdkWrapper.performSync(MainActivity.this);
				}
			});
		}
	}


	private void showSurveysExpiredDialog() {
		// Informational only: the OK button has no listener and just dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceStrings.getString(R.string.app_name))
				.setMessage(ResourceStrings.getString(R.string.surveys_expired_message))
				.setPositiveButton(ResourceStrings.getString(R.string.dialog_okay), null);

		AlertDialog dlg = builder.create();
		dlg.show();
	}


	/**
	 * Gets called when the main screen is no longer visible
	 */
	@Override
	protected void onPause() {
		DebugLog.logTrace("MainActivity.onPause");
		super.onPause();

		// Stop listening to status changes from the SDK
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
	}


	/**
	 * Gets called when the main screen becomes visible or when another
	 * activity pushed on top of this one has executed a finish().
	 */
	@Override
	protected void onResume() {
		DebugLog.logTrace("MainActivity.onResume");

		final IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_UPDATE_STATE");
		// Registering here pairs with the unregister in onPause, so SDK state broadcasts are
		// handled only while this screen is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);

		super.onResume();

		// Each resume rebuilds the title, menu, layout and drawer from current SDK state.
		updateUIState();
	}


	/**
	 * Gets called _after_ onResume(), once the user interface has been set up.
	 */
	@Override
	protected void onPostResume() {
		DebugLog.logTrace("MainActivity.onPostResume");
		super.onPostResume();

		final Intent intent = getIntent();

		// A forced registration takes priority over the enabled-app checks; onNewIntent stores
		// such an intent with setIntent so that it is seen here.
		if (intent.hasExtra("force_registration")) {
			DebugLog.logTrace("MainActivity.onPostResume found EXTRA_FORCE_REGISTRATION extra");

			// The extra is removed so that later resumes do not restart registration.
			intent.removeExtra("force_registration");

			setSplashScreen(true);
			startRegistration();
		} else {
			final UsageMonitorApplication app = (UsageMonitorApplication) getApplication();

			// This is the first time since the app has been enabled that we've been in
			// onResume() after the UI has been completely created.
			// If the app has been enabled, kick off the sign-in process if necessary, otherwise the onboarding process.

			if (app.getEnabled()) {
				// The checks run in the order registration, legal documents, then terms, and at
				// most one step starts. For example, a registered user who has accepted the legal
				// documents but not the terms goes straight to onboarding.
				if (!UMSDK.isUserRegistered()) {
					setSplashScreen(true);

					if (UsageMonitorApplication.isDevPresent()) {
						final Intent devIntent = new Intent(this, ConnectToDevActivity.class);
						// Request code 8: onActivityResult starts registration on RESULT_OK, and
						// otherwise re-enables the app and finishes.
						startActivityForResult(devIntent, 8);
					} else {
						startRegistration();
					}
				} else if (!UMSDK.haveLegalDocumentsBeenAccepted()) {
					setSplashScreen(true);
					showLicenceDialog();
				} else if (!UMSDK.areTermsAgreed()) {
					setSplashScreen(true);
					startOnboarding();
				}

				// Mark as handled so we don't get back here again...
				app.setEnabled(false);
			}
		}

		// Runs on every post-resume whichever branch ran above, so the deactivation and
		// touchpoints dialogs are re-checked each time the screen returns.
		updateDialogUI();
	}


	@Override
	protected void onZeroConfigFailed() {
		// An unregistered user first sees an explanatory dialog whose button opens the sign-in
		// page; a registered user goes straight to that page.
		if (!UMSDK.isUserRegistered()) {
			showMoreInfoNeededDialog();
		} else {
			showRegistrationPage();
		}
	}


	/**
	 * Starts the licence chain, which continues through onboarding via onActivityResult.
	 */
	@Override
	protected void onRegistrationSucceeded() {
		// Re-show licence
		showLicenceDialog();
	}


	/**
	 * First step of the legal chain: with a licence URL it opens screen one under request code 6,
	 * otherwise it skips to the terms and privacy step.
	 */
	private void showLicenceDialog() {
		DebugLog.logTrace("MainActivity.showLicenceDialog 1");

		final String licenceUrl = UMSDK.getLicenceUrl();

		if (licenceUrl != null) {
			final Intent intent = new Intent(this, LicenceScreen1Activity.class);
			intent.putExtra("EXTRA_LICENCE_URL", licenceUrl);
			startActivityForResult(intent, 6);
		} else {
			showLicenceDialog2();
		}
	}


	private void showLicenceDialog2() {
		DebugLog.logTrace("MainActivity.showLicenceDialog 2");

		final String termsUrl = UMSDK.getTermsUrl();
		final String privacyPolicyUrl = UMSDK.getPrivacyPolicyUrl();

		// Screen two opens if either URL exists and carries only the non-null extras. With neither
		// URL, the legals are recorded as accepted and onboarding starts without showing anything.
		if (termsUrl != null || privacyPolicyUrl != null) {
			final Intent intent = new Intent(this, LicenceScreen2Activity.class);

			if (termsUrl != null) {
				intent.putExtra("EXTRA_TERMS_URL", termsUrl);
			}

			if (privacyPolicyUrl != null) {
				intent.putExtra("EXTRA_PRIVACY_URL", privacyPolicyUrl);
			}

			startActivityForResult(intent, 7);
		} else {
			onLicenceTwoAccepted();
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		DebugLog.logTrace("MainActivity.onNewIntent");
		// A forced-registration intent is only stored, and onPostResume acts on it at the next
		// resume; any other intent is handled at once.
		if (intent.hasExtra("force_registration")) {
			setIntent(intent);
		} else {
			handleIntent(intent);
		}
	}


	private void updateUIState() {
        DebugLog.logTrace("MainActivity.updateUIState");
        setTitle(ResourceStrings.getString(R.string.app_name));
        // Invalidating the menu makes onPrepareOptionsMenu re-evaluate the upload button against
        // the new state.
        supportInvalidateOptionsMenu();
        updateScreenLayout();
        buildDrawerItems();
	}


	private void updateDialogUI() {
        DebugLog.logTrace("MainActivity.updateDialogUI");

        // Nothing is shown until the user is registered and has agreed to the terms; when both
        // touchpoints conditions and deactivation hold, the touchpoints dialog takes precedence.
        if (UMSDK.areTermsAgreed() && UMSDK.isUserRegistered()) {
            TouchpointsManager touchpointsManager = TouchpointsManager.getInstance();

            // If a loaned touchpoints device has completed its panel, ask for it to be returned;
            // otherwise, if the device has been deactivated, finish the activity after the user acknowledges the dialog
            if (touchpointsManager.isTouchpointsEnabled() && touchpointsManager.isPanelComplete()
                    && touchpointsManager.isTouchpointsLoanDevice()) {
                showTouchpointsCompleteDialog();
            } else if (UMSDK.isDeviceDeactivated()) {
                showDeactivatedFlow();
            }
        }
    }


	/**
	 * Used by updateScreenLayout to keep the card list hidden for a finished device. It returns
	 * false before registration and terms agreement, so in that case the splash flag alone
	 * decides.
	 */
	private boolean isTouchpointsDone() {
        if (!UMSDK.isUserRegistered() || !UMSDK.areTermsAgreed()) {
            return false;
        }

        // && binds tighter than ||, so this is deactivated, or panel complete on a loan device.
        // Unlike updateDialogUI, it does not check isTouchpointsEnabled.
        return UMSDK.isDeviceDeactivated()
                || TouchpointsManager.getInstance().isPanelComplete()
                && TouchpointsManager.getInstance().isTouchpointsLoanDevice();
    }


	private void updateScreenLayout() {
		DebugLog.logTrace("MainActivity.updateScreenLayout splashScreen = " + splashScreenVisible + ", registered = " + UMSDK.isUserRegistered() + ", termsAgreed = " + UMSDK.areTermsAgreed());

		// Make sure surveys are up to date...

		SurveyManager.getInstance().refresh();

        boolean displayNavDrawer;

		// Show either the splash screen or the card list

		if (splashScreenVisible || isTouchpointsDone()) {
			mainScreenLayout.setBackgroundResource(R.color.splash_screen_background);
			cardList.setVisibility(View.INVISIBLE);
			splashLogo.setVisibility(View.VISIBLE);
			displayNavDrawer = false;
		} else {
			mainScreenLayout.setBackgroundResource(R.color.card_activity_background);
			cardList.setVisibility(View.VISIBLE);
			splashLogo.setVisibility(View.INVISIBLE);
			populateCards();
			// The drawer appears only together with the card list, and then only after the terms
			// are agreed and outside guest mode.
			displayNavDrawer = UMSDK.areTermsAgreed() && !UMSDK.isGuestModeActive();
		}

		setNavigationDrawerVisible(displayNavDrawer);
	}


	/**
	 * Builds a new adapter on each call, ordered so that an action card leads. For example, with
	 * terms agreed, no guest mode and a non-action status card, the order is settings, study,
	 * status, then the debug card when the dev app is present. CardFactory.create must return a
	 * card because its kind is read directly, whereas a null settings or study card is simply left
	 * out.
	 */
	private void populateCards() {
		final List<StatusCard> dataCards = new ArrayList<>();

        // normal status cards
        final StatusCard statusCard = CardFactory.create();
        // settings card
        final StatusCard settingsCard = SettingsCardFactory.create();
        // Study card for the home screen
        final StatusCard studyCard = StudyCardFactory.createCard("DummyStudyId",StudyCardFactory.Screen.HOME_SCREEN);

		// Action cards go first if present
        if (statusCard.getKind() == StatusCard.CardKind.ACTION) {
            dataCards.add(statusCard);
        }

        // Add settings and study cards unless in guest mode
        if (UMSDK.areTermsAgreed() && !UMSDK.isGuestModeActive()) {
            if (settingsCard != null) {
                dataCards.add(settingsCard);
            }
            if (studyCard != null) {
                dataCards.add(studyCard);
            }
        }

        // Add ordinary/status cards after previous cards
        if (statusCard.getKind() != StatusCard.CardKind.ACTION) {
            dataCards.add(statusCard);
        }

        // Always add dev page if it's present
		if (UsageMonitorApplication.isDevPresent()) {
			dataCards.add(buildDebugCard());
		}

		// The list is copied into an array because the adapter takes StatusCard[].
		StatusCard[] cards = new StatusCard[dataCards.size()];
		dataCards.toArray(cards);

		cardList.setAdapter(new StatusCardAdapter(this, this, cards));
	}


	/**
	 * Version is the package versionName, or the exception message if the package lookup fails; a
	 * versionName of 0.0.0 is replaced by the formatted SDK build date.
	 */
	private StatusCard buildDebugCard() {
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			version = ex.getMessage();
		}
		if (version.equals("0.0.0")) {
			version = DebugLog.formatTimestamp(UMSDK.getBuildDate().getTime());
		}

		String text = "Client: " + UMSDK.getPassiveClientKey();
		text += "\n\nBuild: " + version;
		text += "\n\nLast upload: " + formatLastUploadTime();

		final StatusCard card = new StatusCard();
		card.setTitle("Debug Mode");
		card.setSubtitle("Connect to dev installed");
		card.setBodyText(text);
		card.setButtonLabel("Debug Screen");
		card.setAction(StatusCard.Action.DEBUG_PAGE);
		card.setIconRes(R.drawable.status_warning);

		return card;
	}


	private String formatLastUploadTime() {
		final long lastUploadTimestamp = UMSDK.getLastUploadTime();

		// A zero or negative timestamp shows as N/A instead of a date near the epoch.
		if (lastUploadTimestamp > 0) {
			final Date lastUploadTime = new Date(lastUploadTimestamp);
			return DebugLog.formatDateTime(lastUploadTime);
		} else {
			return "N/A";
		}
	}

    @Override
    public void onCardClicked(StatusCard card) {
        // Each card action maps to one screen or SDK call; only PRIVACY_MODE and CONNECT_VPN
        // redraw this screen immediately after their SDK call.
        switch (card.getAction()) {
            case VIEW_DATA: {
                String titleText = UMSDK.getDashboardLabel();
                // An empty dashboard label falls back to the view_my_data string; the browser
                // opens under request code 4, which flowShowsSplashScreen treats as not using the
                // splash.
                if (titleText.length() <= 0) {
                    titleText = ResourceStrings.getString(R.string.view_my_data);
                }

                BrowserActivity.Companion.open(this, UMSDK.getDashboardUrl(), titleText, 4);
                break;
            }

            case UPLOAD: {
                UMSDK.uploadDgpFiles();
                break;
            }

            case PRIVACY_MODE: {
                UMSDK.stopPrivacyMode();
                updateUIState();
                break;
            }

            case LICENCES: {
                // The splash is raised before the licence or registration flow so the cards stay
                // hidden until onRegistrationSequenceComplete lowers it.
                setSplashScreen(true);
                showLicenceDialog();
                break;
            }

            case REGISTRATION: {
                setSplashScreen(true);
                startRegistration();
                break;
            }

            case PERMISSIONS: {
                showPermissionsRequest();
                break;
            }

            case ONBOARDING: {
                startOnboarding();
                break;
            }

            case USAGE_STATS: {
                UMSDK.showUsageStatsPermissionActivity(this);
                break;
            }

            case ACCESSIBILITY: {
                UMSDK.showAccessibilityPermissionActivity(this);
                break;
            }

            // Debug card..

            case DEBUG_PAGE: {
                startActivity(new Intent(this, DebugActivity.class));
                break;
            }
            case OPEN_STUDY: {
                startActivity(new Intent(this, StudyCardsActivity.class));
                break;
            }
            case CONNECT_VPN: {
                UMSDK.startVPN();
                updateUIState();
                break;
            }
            case INSTALL_CERT: {
                startActivity(new Intent(this, CertificateInstallationActivity.class));
                break;
            }
        }
    }

	private void showDeactivatedFlow() {
		showDeviceDeactivatedDialog();
	}


	/**
	 * Navigation Drawer + Options menu
	 */


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		boolean isRegistered = UMSDK.isUserRegistered();
		boolean termsAccepted = UMSDK.areTermsAgreed();
		boolean deviceDeactivated = UMSDK.isDeviceDeactivated();
		boolean disableUpload = UMSDK.isUploadUiDisabled();
		boolean navigationDrawerOpen = isNavigationDrawerOpen();

		// Upload is offered only to a registered, agreed, non-deactivated device, and is also
		// hidden while the SDK disables the upload UI or the navigation drawer is open.
		boolean showUploadButton = isRegistered && termsAccepted && !deviceDeactivated;

		final MenuItem uploadButton = menu.findItem(R.id.main_menu_upload_item);
		if (showUploadButton && !disableUpload && !navigationDrawerOpen) {
			uploadButton.setVisible(true);
		} else {
			uploadButton.setVisible(false);
		}

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();

		// The base class is asked first, so items it consumes are not handled here.
		if (super.onOptionsItemSelected(item)) {
			return true;
		} else if (id == android.R.id.home) {
			// Home relaunches this activity with CLEAR_TOP, which removes activities stacked above
			// it in the task.
			final Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		} else if (id == R.id.main_menu_upload_item) {
			UMSDK.forceEndDgpAndUpload();
			return true;
		}

		return false;
	}

	/*
	===============
	 IMPLEMENTATION
	===============
	 */


    /*
    RegistrationBaseActivity
    */

    @Override
    public boolean allowsGuestAccess() {
        return true;
    }


    @Override
    protected void onRegistrationFinished() {
		DebugLog.logTrace("MainActivity.onRegistrationFailed");
		// Every end of registration routed through here, including a declined licence, lowers the
		// splash.
		onRegistrationSequenceComplete();
	}


	protected void onRegistrationSequenceComplete() {
		DebugLog.logTrace("MainActivity.onRegistrationSequenceComplete");

		setSplashScreen(false);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Before any flow has started, a returned result sets the splash from its request code.
		// Because setSplashScreen sets flowStarted, this happens at most once per activity
		// instance.
		if (!flowStarted) {
			boolean showSplashScreen = flowShowsSplashScreen(requestCode);
			DebugLog.logTrace("MainActivity.onActivityResult - forcing splashScreen = " + showSplashScreen);
			setSplashScreen(showSplashScreen);
		}

		// Request codes: 4 dashboard, 5 sign-in, 6 licence screen 1, 7 licence screen 2, 8 connect
		// to dev, 9 onboarding welcome, 10 onboarding setup. RESULT_FIRST_USER means accepted or
		// succeeded for 5, 6, 7, 9 and 10; 8 uses RESULT_OK.
		switch (requestCode) {
			case 4:
				DebugLog.logTrace("MainActivity.onActivityResult REQUEST_CODE_SHOW_MY_DATA");
				break;

			case 5:
				// A successful sign-in continues into the licence chain; any other result ends the
				// sequence and hides the splash.
				if (resultCode == RESULT_FIRST_USER) {
					DebugLog.logTrace("MainActivity.onActivityResult REQUEST_CODE_SHOW_SIGN_IN_PAGE (Success)");
					showLicenceDialog();
				} else {
					DebugLog.logTrace("MainActivity.onActivityResult REQUEST_CODE_SHOW_SIGN_IN_PAGE (Not Success)");
					onRegistrationSequenceComplete();
				}
				break;

			case 6:
				// Accepting licence screen one moves on to screen two; declining ends the
				// registration sequence.
				if (resultCode == RESULT_FIRST_USER) {
					DebugLog.logTrace("MainActivity.onActivityResult REQUEST_CODE_SHOW_LICENCE_1 (Licence accepted)");

					showLicenceDialog2();
				} else {
					DebugLog.logTrace("MainActivity.onActivityResult REQUEST_CODE_SHOW_LICENCE_1 (Licence declined)");
					onLicenceDeclined();
				}
				break;

			case 7:
				if (resultCode == RESULT_FIRST_USER) {
					DebugLog.logTrace("MainActivity.onActivityResult REQUEST_CODE_SHOW_LICENCE_2 (Licence accepted)");
					onLicenceTwoAccepted();
				} else {
					DebugLog.logTrace("MainActivity.onActivityResult REQUEST_CODE_SHOW_LICENCE_2 (Licence declined)");
					onLicenceDeclined();
				}
				break;

			case 8:
				DebugLog.logTrace("MainActivity.onActivityResult REQUEST_CODE_CONNECT_TO_DEV");

				// Otherwise the app is re-enabled before finishing, so the enabled-app checks in
				// onPostResume apply again on the next launch.
				if (resultCode == RESULT_OK) {
					startRegistration();
				} else {
					((UsageMonitorApplication) getApplication()).setEnabled(true);
					finish();
				}
				break;

			// Onboarding slides
			case 9:
				if (resultCode == RESULT_FIRST_USER) {
					// Accepting the welcome slides opens the setup screen under request code 10.
					startActivityForResult(new Intent(this, OnBoardingSetupActivity.class), 10);
				} else {
					onRegistrationSequenceComplete();
				}
				break;

			// Onboarding settings
			case 10:
				// Terms are recorded only on RESULT_FIRST_USER, but the sequence ends and the
				// splash drops in either case.
				if (resultCode == RESULT_FIRST_USER) {
					DebugLog.logTrace("MainActivity - onboarding is complete");
					UMSDK.acceptedTerms();
				}

				onRegistrationSequenceComplete();
				break;
		}
	}


	// Does the flow for this activity set up a splash screen?
	private boolean flowShowsSplashScreen(final int requestCode) {
		switch (requestCode) {

			// The "show my data" flow doesn't set up a splash screen - everything else does!
			case 4:
				return false;
			default:
				return true;
		}
	}


	/**
	 * Also reached directly when neither a terms URL nor a privacy URL exists; the SDK records
	 * acceptance before onboarding begins.
	 */
	private void onLicenceTwoAccepted() {
		DebugLog.logTrace("MainActivity licence dialog 2 accepted");

		UMSDK.recordLegalsAccepted();
		startOnboarding();
	}


	private void onLicenceDeclined() {
		DebugLog.logTrace("MainActivity licence dialog dismissed");

		// Declining is treated as the end of registration, which drops the splash.
		onRegistrationFinished();
	}


	private void startOnboarding() {
		// The SDK is prepared before the welcome screen opens under request code 9.
		UMSDK.prepareForOnboarding();
		startActivityForResult(new Intent(this, OnBoardingWelcomeActivity.class), 9);
	}


	/*
	====================
	 MAIN SCREEN STATE
	=====================
	 */


	private void setSplashScreen(boolean splashScreenVisible) {
		// Any explicit splash change marks a flow as started, which stops onActivityResult from
		// overriding the splash; the layout is rebuilt only when visibility actually changes.
		flowStarted = true;

		if (splashScreenVisible != this.splashScreenVisible) {
			this.splashScreenVisible = splashScreenVisible;
			updateScreenLayout();
		}
	}

	/*
	============
	DIALOGS
	============
	 */


	private void showMoreInfoNeededDialog() {
		DebugLog.logTrace("MainActivity.showMoreInfoNeededDialog");

		// The dialog is styled with dialog_theme through a themed context and cannot be cancelled,
		// so its button, which opens the sign-in page, is the only way to dismiss it.
		final ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.dialog_theme);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(ResourceStrings.getString(R.string.app_name))
				.setMessage(ResourceStrings.getString(R.string.register_more_info_needed_body_text))
				.setCancelable(false)
				.setPositiveButton(ResourceStrings.getString(R.string.register_more_info_needed_button_label), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showRegistrationPage();
					}
				});

		AlertDialog dlg = builder.create();
		dlg.show();
	}


	private void showRegistrationPage() {
		DebugLog.logTrace("MainActivity.showRegistrationPage");
		final Intent intent = new Intent(this, SignInActivity.class);
		// Request code 5: onActivityResult continues to the licences on success.
		startActivityForResult(intent, 5);
	}


	/**
	 * The dialog cannot be cancelled, so the user must press OK, which finishes the activity.
	 */
	private void showDeviceDeactivatedDialog() {
		DebugLog.logTrace("MainActivity.showDeviceDeactivatedDialog");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceStrings.getString(R.string.app_name))
				.setMessage(ResourceStrings.getString(R.string.app_status_device_deactivated))
				.setCancelable(false)
				.setPositiveButton(ResourceStrings.getString(R.string.dialog_okay), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// just close the app
						finish();
					}
				});

		AlertDialog dlg = builder.create();
		dlg.show();
	}


	/**
	 * The dialog cannot be cancelled; acknowledging it finishes the activity, the same as the
	 * deactivation dialog.
	 */
	private void showTouchpointsCompleteDialog() {
		DebugLog.logTrace("MainActivity.showTouchPointsCompleteDialog");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceStrings.getString(R.string.app_name))
				.setMessage(ResourceStrings.getString(R.string.touchpoints_complete_return_device))
				.setCancelable(false)
				.setPositiveButton(ResourceStrings.getString(R.string.dialog_okay), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// just close the app
						finish();
					}
				});

		AlertDialog dlg = builder.create();
		dlg.show();
	}

	private void showPermissionsRequest() {
		// Uses the same permission request as the androidPermissions launch source, then cancels
		// the SDK's permission notification when a provider is set.
		PermissionUtils.INSTANCE.requestMissingPermissions(this, UMSDK.getAndroidPermissionsForMonitoring(), 0);

		// Dismiss any permission notification we had posted
		UMNotificationProvider provider = UMSDK.getNotificationProvider();
		if (provider != null) {
			provider.cancelAndroidPermissionsNotification(this);
		}
	}

	/*
	=============
	BROADCAST RECEIVERS
	=============
	 */


	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only ACTION_UPDATE_STATE is handled, and only a handled broadcast is acknowledged to
			// the SDK; a null action is ignored.
			final String action = intent.getAction();
			DebugLog.logTrace("MainActivity received broadcast " + action);

			boolean broadcastTaken = false;

			if (action != null) {
				// If the state of the SDK changes, update our state too.
				if (action.equals("ACTION_UPDATE_STATE")) {
					updateUIState();
					updateDialogUI();
					broadcastTaken = true;
				}
			}

			if (broadcastTaken) {
				UMSDK.acknowledgeBroadcast(intent);
			}
		}
	};
}
