package org.libsdl.app;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

class CSSLicenseChecker {

	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public static final CSSLicenseChecker Instance = new CSSLicenseChecker();

	/**
	 * Holds the checker from the latest request; each RequestCheck replaces it.
	 */
	private LicenseChecker mChecker;

	public CSSLicenseChecker() {

	}

	public void RequestCheck(Activity requestOwner, LicenseCheckCallback callback) {

		// Wraps the caller's callback so the library's three result methods reach the caller's
		// four.
		MyLicenseCheckerCallback license_callback = new MyLicenseCheckerCallback(callback);

		mChecker = null;

		String deviceId = Settings.Secure.getString(requestOwner.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		mChecker = new LicenseChecker(requestOwner,
				new ServerManagedPolicy(requestOwner, new AESObfuscator(SALT, requestOwner.getApplicationContext().getPackageName(), deviceId)), BASE64_PUBLIC_KEY);

		mChecker.checkAccess(license_callback);
	}	

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		private LicenseCheckCallback mCallbackImpl;

		MyLicenseCheckerCallback(LicenseCheckCallback callback) {

			mCallbackImpl = callback;
		}

		@Override
			public void allow(int policyReason) {
				Log.v("lc", "a" + policyReason);
				mCallbackImpl.onLicenseAllow();
			}

		@Override
			public void dontAllow(int policyReason) {
				// Reason 291 goes to onLicenseRetry; every other denial reason goes to
				// onLicenseDeny.
				if (policyReason == 291 /* Policy.RETRY */) {
					Log.v("lc", "r" + policyReason);
					mCallbackImpl.onLicenseRetry();
				} else {
					Log.v("lc", "d" + policyReason);
					mCallbackImpl.onLicenseDeny();
				}
			}

		@Override
			public void applicationError(int errorCode) {
				Log.v("lc", "d" + errorCode);
				mCallbackImpl.onLicenseError(errorCode);
			}
	}

	interface LicenseCheckCallback {
		void onLicenseAllow();
		void onLicenseDeny();
		void onLicenseError(int errorCode);
		void onLicenseRetry();
	}
};
