package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import today.ipublish.crossstitchsaga.R;

@RunWith(RobolectricTestRunner.class)
public class FileOpenerTest {

    private static final byte[] PATTERN = "pattern bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Another app's provider, serving one file under a display name of its choosing. */
    public static class SharedFiles extends ContentProvider {
        static File file;
        static String displayName;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {displayName});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void gameNotRunning() {
        SDLActivity.mSingleton = null;
        SDLActivity.mDropFilePath = null;
    }

    private File sent(String name) throws Exception {
        File file = new File(app.getCacheDir(), "sender/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), PATTERN);
        return file;
    }

    private FileOpener open(Uri uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream");
        ComponentName target = intent.resolveActivity(app.getPackageManager());
        assertEquals(FileOpener.class.getName(), target.getClassName());
        FileOpener opener = Robolectric.buildActivity(FileOpener.class, intent.setComponent(target)).setup().get();
        Start.runToRest();
        return opener;
    }

    private void assertLicenceRefused() {
        ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.license_failed_title_en), shown.getTitle());
        assertEquals(app.getString(R.string.license_failed_message_en), shown.getMessage());
    }

    @Test
    public void fileUriIsCopiedToTheInboxThenTheLicenceCheckRefuses() throws Exception {
        open(Uri.fromFile(sent("Rose Garden.saga")));

        File copy = new File(app.getFilesDir(), "inbox/Rose Garden.saga");
        assertArrayEquals(PATTERN, Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getAbsolutePath(), SDLActivity.mDropFilePath);
        assertLicenceRefused();
    }

    @Test
    public void contentUriIsCopiedUnderItsDisplayNameWithoutPathOrUpperCaseExtension() throws Exception {
        SharedFiles.file = sent("x");
        SharedFiles.displayName = "../../shared_prefs/Tulips.XSD";
        Robolectric.setupContentProvider(SharedFiles.class, "org.example.files");

        open(Uri.parse("content://org.example.files/42"));

        File copy = new File(app.getFilesDir(), "inbox/Tulips.xsd");
        assertArrayEquals(PATTERN, Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getAbsolutePath(), SDLActivity.mDropFilePath);
        assertLicenceRefused();
    }

    @Test
    public void whileTheGameRunsTheCopyGoesToTmp() throws Exception {
        Robolectric.buildActivity(SDLActivity.class).setup();

        open(Uri.fromFile(sent("chart.pat")));

        assertEquals(new File(app.getFilesDir(), "tmp/chart.pat").getAbsolutePath(), SDLActivity.mDropFilePath);
        assertTrue(new File(SDLActivity.mDropFilePath).exists());
    }

    @Test
    public void fileOfAnotherExtensionIsNotCopied() throws Exception {
        open(Uri.fromFile(sent("notes.txt")));

        assertNull(SDLActivity.mDropFilePath);
        assertFalse(new File(app.getFilesDir(), "inbox/notes.txt").exists());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void allowedLicenceHandsTheCopyToTheGame() throws Exception {
        FileOpener opener = open(Uri.fromFile(sent("stitch.css")));

        opener.onLicenseAllow();

        Intent started = shadowOf(opener).getNextStartedActivity();
        assertEquals(SDLActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(new File(app.getFilesDir(), "inbox/stitch.css").getAbsolutePath(), started.getStringExtra("handleOpenUrl"));
        assertTrue(opener.isFinishing());
    }
}
