// Stand-in for Google Play's licensing client, which can't be had here: only what CSSLicenseChecker calls.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);
    void dontAllow(int reason);
    void applicationError(int errorCode);
}
