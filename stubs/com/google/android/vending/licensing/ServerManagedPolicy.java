// Stand-in for Google Play's licensing client, which can't be had here: only what CSSLicenseChecker calls.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
