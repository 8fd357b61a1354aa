package com.quavatix.usagemonitorlib.android.ui;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.utils.RMLog;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.baseactivities.ActivityHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Process-wide setup: installs the crash handler, then configures and activates the SDK.
 */
public class UsageMonitorApplication extends Application
{
	/**
	 * Starts true and is only read and written through getEnabled and setEnabled.
	 */
	private boolean enabled = true;
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Installed first so that exceptions thrown while the SDK is set up and activated also
		// reach it.
		installCrashHandler();

		// Create the notification provider
		ExtendedNotificationProvider notificationProvider = new ExtendedNotificationProvider();

		// Get the configuration parameters
		String serverAddress = getString(R.string.default_server_domain_name);
		String appnamePrefix = getString(R.string.app_name);
		boolean useTouchpointsUkCustomisations = getResources().getBoolean(R.bool.use_touchpoints_uk_customisations);

		// Set up the SDK with the support lib adapter
		UMSDK.setInternalImplementations(new SupportLibAdapter(this), notificationProvider, serverAddress, useTouchpointsUkCustomisations);

		// Start the SDK
		UMSDK.activateSDK(this, appnamePrefix, notificationProvider);

		// The language the user chose in the app, kept by the SDK's settings
		ActivityHelper.applyChosenLanguage(this);
	}

	public boolean getEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public static boolean isDevPresent()
	{
		return UMSDK.connectToDevPresent();
	}

	private void installCrashHandler()
	{
		// The previous handler is kept so that every crash is still passed on to it after logging.
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread currThread, Throwable e)
			{
				RMLog.logE("UsageMonitorApplication caught exception: " + e.getMessage());

				if (isDevPresent())
				{
					// the below line only needed for dev mode
					saveCrashLog(e);
				}
				// When not on the main thread, also pass the exception to the default handler on the main thread
				Looper handlerLooper = Looper.getMainLooper();
				// A crash off the main thread is also posted to the main looper, where the
				// previous handler runs with the main thread. This is in addition to the direct
				// call below.
				if (Looper.myLooper() != handlerLooper)
				{
					final Thread handlerThread = handlerLooper.getThread();

					// Run on the handler thread when it is available
					Handler handler = new Handler(handlerLooper);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// send exception to the uncaught exception handler
							defaultExceptionHandler.uncaughtException(handlerThread, e);
						}
					});
				}
				defaultExceptionHandler.uncaughtException(currThread, e);
			}

		});

	}

	private void saveCrashLog(Throwable e)
	{
		try
		{
			// Locale.US keeps the digits in the file name ASCII. Two crashes in the same second
			// share a name, so the later file replaces the earlier one.
			String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
			String fileName = "Crash_" + timeStamp + ".txt";
			String reportText = fileName + "\n\n";

			// Get the stack trace
			StringWriter errors = new StringWriter();
			PrintWriter pw = new PrintWriter(errors);
			e.printStackTrace(pw);
			reportText += errors.toString();
			pw.close();
			reportText += "\n\n";
			reportText += UMSDK.getSupportData();

			// Create the directory
			File fileDirectory = new File(Environment.getExternalStorageDirectory() + "/RM_CrashLogs");
			fileDirectory.mkdirs();

			// Create the file
			File file = new File(fileDirectory, fileName);
			try (FileWriter fw = new FileWriter(file))
			{
				fw.write(reportText);
				fw.flush();
			}
		} catch (Exception e2)
		{
			// A failure while writing is only logged, so it cannot replace the crash being
			// handled.
			RMLog.logE("Exception saving exception: " + e2.getMessage());
		}
	}

}
