package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YandexAuthTest {

    @Before
    public void gameNotRunning() {
        SDLActivity.mSingleton = null;
    }

    private YandexAuth deliver(String redirect) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        ComponentName target = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        assertEquals(YandexAuth.class.getName(), target.getClassName());
        return Robolectric.buildActivity(YandexAuth.class, intent.setComponent(target)).setup().get();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void redirectWithTokenStoresItAndStartsTheGame() {
        long before = System.currentTimeMillis() / 1000L;
        YandexAuth auth = deliver("yxsaga://authorize#access_token=AQAb-12&token_type=bearer&expires_in=31536000");

        assertEquals("AQAb-12", prefs().getString("saga.yandex_token", null));
        long expires = prefs().getLong("saga.yandex_token_expires", 0);
        assertTrue(expires >= before + 31536000 && expires <= System.currentTimeMillis() / 1000L + 31536000);
        assertEquals(SDLActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertTrue(auth.isFinishing());
    }

    @Test
    public void redirectWithoutTokenStoresNothing() {
        YandexAuth auth = deliver("yxsaga://authorize#error=access_denied");

        assertFalse(prefs().contains("saga.yandex_token"));
        assertFalse(prefs().contains("saga.yandex_token_expires"));
        assertTrue(auth.isFinishing());
    }

    @Test
    public void gameAlreadyRunningIsNotStartedAgain() {
        Robolectric.buildActivity(SDLActivity.class).setup();
        YandexAuth auth = deliver("yxsaga://authorize#access_token=t&expires_in=60");

        assertNull(shadowOf(auth).getNextStartedActivity());
        assertEquals("t", prefs().getString("saga.yandex_token", null));
    }
}
