/*
 * Receives a redirect URI carrying an access token, stores the token and its expiry in the default
 * shared preferences, and then closes. Before closing it starts the main SDL activity if none
 * exists.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

public class YandexAuth extends Activity {

    public static void testThis() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get the intent that started this activity
        Intent intent = getIntent();
        StoreYandexAuth(intent);
        FinishActivity();
    }

    /**
     * Finds each value by text search: the text after the key, up to the next & or the end of the
     * string. For example, ...access_token=abc&expires_in=3600 gives abc and 3600. An empty token
     * stores nothing.
     */
    private void StoreYandexAuth(Intent intent) {
        // get the redirect URI carrying the token
        Uri data = getIntent().getData();
        setIntent(null);

        String token_result = "";
        String expires_result = "";
        final String token_start_str = "access_token=";
        final String expires_start_str = "expires_in=";

        String data_string = data.toString();

        int start = data_string.indexOf(token_start_str);
        if (start != -1) {
            token_result = data_string.substring(start + token_start_str.length());
            int end = token_result.indexOf("&");
            if (end != -1) {
                token_result = token_result.substring(0, end);
            }
        }

        int exp_start = data_string.indexOf(expires_start_str);
        if (exp_start != -1) {
            expires_result = data_string.substring(exp_start + expires_start_str.length());
            int end = expires_result.indexOf("&");
            if (end != -1) {
                expires_result = expires_result.substring(0, end);
            }
        }

        if (TextUtils.isEmpty(token_result)) {
            Log.w("Yandex Disk", "login error: empty token");
        } else {
            Log.d("Yandex Disk", "login successfull");
            final SharedPreferences.Editor sharedPrefEditor =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            //Saving data to shared preferences
            sharedPrefEditor.putString("saga.yandex_token", token_result);
            // The token is applied before the expiry is parsed, so a non-numeric expires_in throws
            // after the token is already saved.
            sharedPrefEditor.apply();
            if (!TextUtils.isEmpty(expires_result)) {
                final long expires_time_add = Long.parseLong(expires_result.trim());
                // Stored as absolute seconds since the epoch, now plus the lifetime: 1000000 plus
                // 3600 gives 1003600.
                sharedPrefEditor.putLong("saga.yandex_token_expires",
                        System.currentTimeMillis() / 1000L + expires_time_add);
                sharedPrefEditor.apply();
            }
        }
    }

    /**
     * Starts SDLActivity only when its static mSingleton is null; otherwise finishing this
     * activity reveals the existing instance.
     */
    private void FinishActivity() {
        if (SDLActivity.mSingleton == null) {
            Intent new_intent = new Intent(this, SDLActivity.class);
            startActivity(new_intent);
        }
        // close this activity
        this.finish();
    }
}
