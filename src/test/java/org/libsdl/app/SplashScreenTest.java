package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import today.ipublish.crossstitchsaga.R;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SplashScreen launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        Start.runToRest();
        return splash;
    }

    @Test
    public void firstStartUnpacksDataThenTheLicenceCheckRefuses() throws Exception {
        File data = new File(app.getFilesDir(), "data");
        File stale = new File(data, "system/stale.txt");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[] {1});

        launch();

        assertEquals(List.of(
                "Unpacking resources | " + app.getString(R.string.unpack_resources_message_en),
                "License check failed | " + app.getString(R.string.license_failed_message_en)), Start.shownDialogs());
        assertFalse(stale.exists());
        byte[] asset = app.getAssets().open("data/system/README.txt").readAllBytes();
        assertEquals(new String(asset), new String(Files.readAllBytes(new File(data, "system/README.txt").toPath())));
        assertEquals(1, app.getSharedPreferences(SplashScreen.class.getName(), 0).getInt("savedAppVersion", 0));
    }

    @Test
    public void failedUnpackingIsNotSavedAsDone() throws Exception {
        File files = app.getFilesDir();
        files.delete();
        files.createNewFile(); // no folder can be made in it, so writing the first asset fails

        launch();

        assertEquals(2, Start.shownDialogs().size());
        assertEquals(0, app.getSharedPreferences(SplashScreen.class.getName(), 0).getInt("savedAppVersion", 0));
    }

    @Test
    public void returningWhileUnpackingStartsNoSecondCopy() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, launch);
        synchronized (splash.get().getAssets()) { // holds the first copy at its first asset listing
            splash.setup().pause().stop().restart().start().resume();
        }
        Start.runToRest();

        assertEquals(List.of("License check failed | " + app.getString(R.string.license_failed_message_en)), Start.shownDialogs());
        assertTrue(new File(app.getFilesDir(), "data/system/README.txt").exists());
    }

    @Test
    public void sameVersionSkipsUnpackingAndGoesStraightToTheCheck() throws Exception {
        app.getSharedPreferences(SplashScreen.class.getName(), 0).edit().putInt("savedAppVersion", 1).commit();

        launch();

        assertEquals(List.of("License check failed | " + app.getString(R.string.license_failed_message_en)), Start.shownDialogs());
        assertFalse(new File(app.getFilesDir(), "data").exists());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianLocaleShowsRussianTexts() throws Exception {
        launch();

        assertEquals(List.of(
                app.getString(R.string.unpack_resources_title_ru) + " | " + app.getString(R.string.unpack_resources_message_ru),
                app.getString(R.string.license_failed_title_ru) + " | " + app.getString(R.string.license_failed_message_ru)),
                Start.shownDialogs());
    }

    @Test
    public void allowedLicenceStillStopsAtTheSignatureCheck() throws Exception {
        SplashScreen splash = launch();

        splash.onLicenseAllow();
        Start.runToRest();

        ShadowAlertDialog latest = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("SF: " + app.getString(R.string.license_failed_message_en), latest.getMessage());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
