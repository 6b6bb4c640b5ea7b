// Stand-in for Google Play's licensing client, which can't be had here: only what CSSLicenseChecker calls.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
