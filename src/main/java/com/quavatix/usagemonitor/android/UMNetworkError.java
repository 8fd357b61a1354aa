package com.quavatix.usagemonitor.android;

/**
 * Plain int reason codes for registration failures; ZC_NO_CREDENTIALS is negative, so it never
 * overlaps 0 to 3.
 */
public class UMNetworkError {
	/** The credentials were refused */
	public static final int INVALID_CREDENTIALS = 0;
	
	/** The network connection may not be active */
	public static final int NETWORK_UNAVAILABLE = 1;

	/** An invalid response was received, such as an internal server error */
	public static final int INVALID_RESPONSE = 2;

	/** Catch-all for unknown network error types */
	public static final int UNKNOWN = 3;

	/** No credentials were available to register with */
	public static final int ZC_NO_CREDENTIALS = -1;
}
