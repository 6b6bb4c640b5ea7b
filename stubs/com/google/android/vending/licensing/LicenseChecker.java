// Stand-in for Google Play's licensing client, which can't be had here: only what CSSLicenseChecker calls.
// It always refuses: every check answers dontAllow(NOT_LICENSED) on the main thread, as the real
// client answers on a thread with a Looper. Nothing makes it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }
}
