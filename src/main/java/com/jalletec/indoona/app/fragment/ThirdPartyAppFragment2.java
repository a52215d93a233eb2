package com.jalletec.indoona.app.fragment;

/**
 * Manages a connected third-party app through its web page: EXTRA_URL is the page address built
 * by LinkUtils.buildUrl, which carries the one-time password under OTP_KEY and marks the request
 * as coming from the app with FROM_APP_KEY.
 */
public class ThirdPartyAppFragment2 extends WebViewFragment {
	public static final String OTP_KEY = "otp";
	public static final String FROM_APP_KEY = "from_app";
}
