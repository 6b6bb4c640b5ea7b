/*
 * Launch activity that, when the saved version code differs from the installed one, shows a
 * progress dialog that cannot be cancelled and copies the bundled "data" asset tree into the app's
 * private files directory on a worker thread. After the copy it records the version, so later
 * starts skip the copy. On either path it then asks CSSLicenseChecker to run, with this activity
 * as the callback. Allow or an error code lead to the main SDL activity if the signing certificate
 * digest matched in onCreate; retry, deny or a digest mismatch show a localized dialog whose
 * button ends the process. onCreate sets the flags and builds the dialog, onStart picks copy or
 * skip, and the copy thread calls OnAssetsCopied.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Stack;

import today.ipublish.crossstitchsaga.R;

public class SplashScreen extends Activity implements CSSLicenseChecker.LicenseCheckCallback {
    private static int SPLASH_TIME_OUT = 3000;

    static final int REQUEST_CODE = 1;

    private static final int VALID = 0;
    private static final int INVALID = 1;

    /**
     * Set by the dialog built in onCreate and passed to each AssetCopyThread, which advances it by
     * one per copied file, up to mMaxProgressCount.
     */
    public static ProgressBar mProgressBar;
    /**
     * The copy dialog has no buttons and cannot be cancelled, so onStop is where it is dismissed
     * and dropped.
     */
    public static AlertDialog mButtonlessDialog;
    /**
     * Base64 text of the SHA digest that checkAppSignature compares each signing certificate
     * against, after the encoder's trailing newline is trimmed.
     */
    private static final String SIGNATURE = "Yq3ywwldWXSHX5nxOzVx0RjpHpU=";
    /**
     * Set once in onCreate; StartMainActivity shows the failure dialog instead of launching the
     * main activity while it is false.
     */
    private boolean mSignatureCorrect;
    private boolean mInstallDestinationCorrect;
    /**
     * Reset at the start of each copy run and set by any asset listing or copy I/O error;
     * OnAssetsCopied reads it on the same worker thread.
     */
    private boolean mAssetsCopyFailed;
    /**
     * Worker thread that runs the current copy for this activity instance; onStart checks it
     * before starting another.
     */
    private Thread mAssetCopy;

    /**
     * Returns true when any signing certificate of the installed package hashes to SIGNATURE. On
     * API 28 and later it reads the current signers or, for a single signer, its full rotation
     * history; older releases use the legacy signatures field. Any exception is logged and yields
     * false, and so does an empty certificate list.
     */
    public static boolean checkAppSignature(Context context) {
        try {
            Signature[] sigs = new Signature[0];

            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo == null || packageInfo.signingInfo == null) {
                    sigs = packageInfo.signatures;
                } else {
                    if (packageInfo.signingInfo.hasMultipleSigners()) {
                        sigs = packageInfo.signingInfo.getApkContentsSigners();
                    } else {
                        sigs = packageInfo.signingInfo.getSigningCertificateHistory();
                    }
                }
            } else {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

                if (packageInfo != null)
                    sigs = packageInfo.signatures;
            }

            // Each certificate gets a fresh digest and is Base64 encoded with DEFAULT flags, which
            // append a newline, hence the trim. The first match returns.
            for (Signature signature : sigs) {
                byte[] signatureBytes = signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signatureBytes);

                if ((SIGNATURE).equals(Base64.encodeToString(md.digest(), Base64.DEFAULT).trim()))
                    return true;
            }
        } catch (Exception e) {
            Log.e("SCC", "Failed");
        }

        return false;
    }

    private static final String PLAY_STORE_APP_ID = "com.android.vending";
    private static final String PLAY_STORE_APP_ID1 = "com.google.android.feedback";

    public static boolean verifyInstaller(Context context) {
        final PackageManager packageManager = context.getPackageManager();

        packageManager.getInstallerPackageName(context.getPackageName());
        String installer = PLAY_STORE_APP_ID;

        // The installer is not enforced; the check always passes.
        if (installer != null && (installer.startsWith(PLAY_STORE_APP_ID) || installer.startsWith(PLAY_STORE_APP_ID1))) {
        }
        return true;
    }

    /**
     * Lists one asset path. It returns 1 when the listing is empty, which is how a file shows up.
     * Otherwise it pushes each child path onto fpath_stack and returns 0. Listing errors are
     * swallowed and also give 0.
     */
    private int countAssets(File mainFolder, String parentFolder, AssetManager assetManager, Stack<String> fpath_stack) {
        try {
            String[] files = assetManager.list(parentFolder);

            // AssetManager.list returns an empty array for a plain file, so an empty result is
            // taken to mean "file".
            if (files.length == 0) {
                return 1;
            } else {
                final String[] data_folders = new String[]{"color_palettes", "cross_stitch", "fonts", "shaders", "system"};

                for (String filename : files) {
                    String new_parent = filename;

                    // Top-level names stay bare; deeper ones get the parent and File.separator in
                    // front, e.g. data then data/shaders.
                    if (!parentFolder.isEmpty())
                        new_parent = parentFolder + File.separator + filename;

                    boolean check_folder = true;
                    if (parentFolder == "data") {
                        int folderIndex = -1;
                        for (int i = 0; i < data_folders.length; ++i)
                            if (filename == data_folders[i]) {
                                folderIndex = i;
                                break;
                            }
                        if (folderIndex >= 0)
                            check_folder = new_parent == data_folders[folderIndex];
                    }

                    fpath_stack.push(new_parent);
                }
            }
        } catch (IOException e) {
        }

        return 0;
    }

    /**
     * Saves the installed versionCode under savedAppVersion in this activity's private
     * preferences, the key isVersionUpdated reads. apply writes asynchronously; failures are only
     * logged.
     */
    private void storeCurrentVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            final int versionCode = info.versionCode;

            final SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
            final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            Log.d("Version", "Saved as " + versionCode);
            sharedPrefEditor.putInt("savedAppVersion", versionCode);
            sharedPrefEditor.apply();
        } catch (Exception e) {
            Log.e("Version", e.getMessage(), e);
        }
    }

    /**
     * Returns true when the saved version code equals the installed one, and false when they
     * differ. This includes a first start, where the default 0 is read: saved 0 against current 12
     * gives false, so a copy runs. If the lookup throws, r stays true and the copy is skipped.
     */
    private boolean isVersionUpdated() {
        boolean r = true;
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            final int versionCode = info.versionCode;

            final SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
            int savedVersionCode = sharedPref.getInt("savedAppVersion", 0);

            Log.d("Version", "saved: " + savedVersionCode + " ; current: " + versionCode);
            if (savedVersionCode != versionCode)
                r = false;
        } catch (Exception e) {
            Log.e("Version", e.getMessage(), e);
        }

        return r;
    }

    /**
     * Prefers the smaller raw axis dpi when it looks plausible: at least 120, no more than 80
     * above densityDpi, and the two axes within 80 of each other. Otherwise it falls back to
     * densityDpi. Example: xdpi 403.4, ydpi 401.2 and densityDpi 420 give result 401 and diff 2;
     * 401-420 is -19, so 401 is returned.
     */
    public float GetDeviceDensity() {
        final DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int result = (int) Math.min(dm.xdpi, dm.ydpi);
        int diff = (int) Math.abs(dm.xdpi - dm.ydpi);

        DisplayMetrics dm2 = getResources().getDisplayMetrics();
        int densityDpi = dm2.densityDpi;

        if (result >= 120 && (result - densityDpi) <= 80 && diff <= 80)
            return result;
        return densityDpi;
    }

    /**
     * Diagonal in inches from the pixel sizes divided by the dpi from GetDeviceDensity. For
     * example, 2400x1080 px at 400 dpi gives 6 by 2.7 inches and a diagonal of about 6.58.
     */
    private float GetScreenSizeInInches() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        float screenHeightpx = dm.heightPixels;
        float screenWidthpx = dm.widthPixels;

        float screen_dpi = GetDeviceDensity();

        float x_inches = screenHeightpx / screen_dpi;
        float y_inches = screenWidthpx / screen_dpi;

        return (float) Math.sqrt((double) x_inches * x_inches + (double) y_inches * y_inches);
    }

    /**
     * Diagonals under 6.7 inches count as phones, so the 6.58-inch example above is a phone.
     */
    public boolean IsPhone() {
        return GetScreenSizeInInches() < 6.7f;
    }

    /**
     * Scales the smaller raw axis dpi, not GetDeviceDensity, against 163 for phones or 132
     * otherwise. A phone with 326 dpi scales by 2.0.
     */
    public float GetScreenScale() {
        final DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        float dpi = Math.min(dm.xdpi, dm.ydpi);

        float result = 0.0f;
        if (IsPhone())
            result = dpi / 163.0f;
        else
            result = dpi / 132.0f;

        return result;
    }

    /**
     * Multiplies a dialog size by GetScreenScale to get pixels. On the 2.0 phone above, 19 becomes
     * 38, which callers pass with COMPLEX_UNIT_PX.
     */
    public float getFontSizeInPixels(final float di_font_size) {

        final float scale = GetScreenScale();

        return scale * di_font_size;
    }

    /**
     * Progress bar maximum, set in onCreate before a copy. The copy thread clamps its count to it,
     * so extra files leave the bar full.
     */
    public static int mMaxProgressCount;

    /**
     * Logs the launch intent, sets the signature and installer flags and, when the saved version
     * differs, builds and shows the progress dialog. The copy itself starts in onStart, which runs
     * after this method returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("Splash screen", "CREATE");

        super.onCreate(savedInstanceState);

        Log.v("Build version", ""+Build.VERSION.SDK_INT);

        //get the intent that started this activity
        Intent intent = getIntent();
        String action = intent.getAction();
        //if an action was given
        if (action != null) {
            //get the URI passed with it
            Uri data = intent.getData();
            if (data != null) {
                Log.v("Intent action", action + " ; " + data.toString());
            }
        }

        final Activity screen = this;
        // Reset for this instance; it stays null when no copy is due, so onStop has nothing to
        // dismiss.
        mButtonlessDialog = null;

        // Computed only here; StartMainActivity depends on it later.
        mSignatureCorrect = checkAppSignature(this);
        Log.v("sigcor", mSignatureCorrect ? "1" : "0");

        mInstallDestinationCorrect = verifyInstaller(this);

        final boolean is_version_updated = isVersionUpdated();

        if (!is_version_updated) {
            this.getFilesDir();
            mMaxProgressCount = 155;

            // onCreate already runs on the UI thread, so runOnUiThread executes this block at
            // once, and the bar exists before onStart reads it.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Log.d("UI thread", "TEST");
                        // User interface code here:
                        mProgressBar = new ProgressBar(screen, null, android.R.attr.progressBarStyleHorizontal);
                        mProgressBar.setIndeterminate(false);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress(0);
                        // The maximum is set before any copy progress arrives.
                        mProgressBar.setMax(mMaxProgressCount);

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(screen);

                        // Language codes containing ru, ua, uk or be pick the _ru strings; every
                        // other language gets _en.
                        String loc = Locale.getDefault().getLanguage().toLowerCase();
                        boolean is_ru = false;
                        if (loc.contains("ru") || loc.contains("ua") || loc.contains("uk") || loc.contains("be")) {
                            is_ru = true;
                        }

                        String title = screen.getResources().getString(
                                is_ru ? R.string.unpack_resources_title_ru : R.string.unpack_resources_title_en);
                        String message = screen.getResources().getString(
                                is_ru ? R.string.unpack_resources_message_ru : R.string.unpack_resources_message_en);

                        alertDialogBuilder.setTitle(title);
                        alertDialogBuilder.setMessage(message);

                        // The progress bar is the dialog's only content view. With cancelling off,
                        // back presses do not close it.
                        alertDialogBuilder.setView(mProgressBar);
                        alertDialogBuilder.setCancelable(false);

                        // Create the AlertDialog object
                        mButtonlessDialog = alertDialogBuilder.create();
                        // Styles the dialog once it is shown, when its views exist. Any of the
                        // three buttons found gets the custom blue color and size 19, with the
                        // positive button in bold. The platform title and message views are
                        // centered, black and size 17.
                        mButtonlessDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                AlertDialog alertDialog = (AlertDialog) dialog;
                                Button button1 = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (button1 != null) {
                                    button1.setTextColor(screen.
                                            getResources().getColor(R.color.custom_blue_color));
                                    button1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                    button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSizeInPixels(19));
                                }
                                Button button2 = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                if (button2 != null) {
                                    button2.setTextColor(screen.
                                            getResources().getColor(R.color.custom_blue_color));
                                    button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSizeInPixels(19));
                                }
                                Button button3 = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                                if (button3 != null) {
                                    button3.setTextColor(screen.
                                            getResources().getColor(R.color.custom_blue_color));
                                    button3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSizeInPixels(19));
                                }

                                // getIdentifier returns 0 for an unknown name, hence the > 0
                                // guards.
                                int titleId = screen.getResources().getIdentifier("alertTitle",
                                        "id", "android");
                                if (titleId > 0) {
                                    TextView dialogTitle = alertDialog.findViewById(titleId);
                                    if (dialogTitle != null) {
                                        dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSizeInPixels(17));
                                        dialogTitle.setGravity(Gravity.CENTER);
                                        dialogTitle.setTextColor(Color.BLACK);
                                    }
                                }

                                int messageId = screen.getResources().getIdentifier("message", "id", "android");
                                if (messageId > 0) {
                                    TextView message = alertDialog.findViewById(messageId);
                                    if (message != null) {
                                        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSizeInPixels(17));
                                        message.setGravity(Gravity.CENTER);
                                        message.setTextColor(Color.BLACK);
                                    }
                                }
                            }
                        });

                        mButtonlessDialog.show();
                    } catch (Exception e) {
                        Log.e("BUTTONLESS MESSAGE", "Error", e);
                    }
                }
            });
        }
    }

    /**
     * onStart wraps this in another Thread and starts that, so run executes on a worker. It walks
     * the asset tree iteratively with an explicit stack, starting at data.
     */
    public class AssetCopyThread extends Thread {

        private ProgressBar mProgressBar;
        private SplashScreen mParent;
        /**
         * Number of files copied so far in this run.
         */
        private int mCurrentProgress;

        AssetCopyThread(SplashScreen parent, ProgressBar progress) {
            mParent = parent;
            mProgressBar = progress;
            mCurrentProgress = 0;
        }

        /**
         * Deletes depth first, children before the directory, because File.delete fails on a
         * non-empty directory. Child failures are ignored; the result only says whether the top
         * entry was removed.
         */
        boolean deleteDirectory(File directoryToBeDeleted) {
            File[] allContents = directoryToBeDeleted.listFiles();
            if (allContents != null) {
                for (File file : allContents) {
                    deleteDirectory(file);
                }
            }
            return directoryToBeDeleted.delete();
        }

        /**
         * Streams in 1 KB chunks until read returns -1; neither stream is closed here.
         */
        private void copyFile(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }

        /**
         * Handles one popped path. A file is copied and counted; a folder only pushes its
         * children, which the loop in run pops later. The order is last in, first out, so the last
         * listed child is handled first.
         */
        private void copyAssets(File mainFolder, String parentFolder, AssetManager assetManager, Stack<String> fpath_stack) {
            try {
                String[] files = assetManager.list(parentFolder);

                if(files.length == 0 /*it's a file*/) {
                    InputStream inputStream = assetManager.open(parentFolder);

                    // The asset path is reused under mainFolder, so data/shaders/a is written to
                    // filesDir/data/shaders/a.
                    File outFile = new File(mainFolder, parentFolder);

                    // An existing file is removed first. If that delete fails, the file is logged
                    // and skipped, not overwritten.
                    if(outFile.exists())
                        outFile.delete();

                    if(!outFile.exists()) {
                        // Folders are never created on their own, so each file creates its missing
                        // parents.
                        outFile.getParentFile().mkdirs();

                        OutputStream outputStream = new FileOutputStream(outFile);

                        copyFile(inputStream, outputStream);
                        outputStream.close();
                    } else {
                        Log.v("assets copy error", "file already exist at path: " + outFile.getAbsolutePath());
                    }
                    inputStream.close();
                    mCurrentProgress++;
                    // Clamped so a tree with more than mMaxProgressCount files leaves the bar
                    // full.
                    mProgressBar.setProgress(Math.min(mCurrentProgress, mMaxProgressCount));
                } else { /*it is folder*/
                    final String[] data_folders = new String[] {"color_palettes", "cross_stitch", "fonts", "shaders", "system"};

                    for (String filename : files) {
                        String new_parent = filename;

                        if(!parentFolder.isEmpty())
                            new_parent = parentFolder + File.separator + filename;

                        boolean check_folder = true;
                        if (parentFolder == "data") {
                            int folderIndex = -1;
                            for (int i = 0; i < data_folders.length; ++i)
                                if (filename == data_folders[i]) {  // intern pool / compare pointers
                                    folderIndex = i;
                                    break;
                                }

                            if(folderIndex >= 0)
                                check_folder = new_parent == data_folders[folderIndex];
                        }

                        fpath_stack.push(new_parent);
                    }
                }
            } catch (IOException e) {
                // An I/O error abandons only this path; the walk goes on with the rest of the
                // stack.
                Log.e("tag", "Failed to get asset file list.", e);
                mAssetsCopyFailed = true;
            }
        }

        /**
         * Unlike deleteDirectory, it stops at the first child that cannot be deleted and returns
         * false.
         */
        private boolean deleteDir(File dir) {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
            return dir.delete();
        }

        /**
         * Removes the whole previous data folder first, so files absent from the new build do not
         * remain. It then drains the stack and reports back to the parent.
         */
        @Override
        public void run() {
            mAssetsCopyFailed = false;
            File f = SplashScreen.this.getFilesDir();

            File prev = new File(f, "data");
            if(prev.exists()) {
                deleteDirectory(prev);
                Log.v("assets", "deleted previous data");
            }

            Stack<String> fpath_stack = new Stack<String>();
            fpath_stack.push("data");
            AssetManager asset_manager = SplashScreen.this.getAssets();

            while (!fpath_stack.empty()) {
                String cur_adr = fpath_stack.pop();
                copyAssets(f, cur_adr, asset_manager, fpath_stack);
            }

            // Runs on this worker thread, not the UI thread.
            mParent.OnAssetsCopied();
        }
    }

    /**
     * Shared continuation for both paths of onStart: it saves the version only if the copy
     * succeeded, then asks CSSLicenseChecker to check, passing this activity as both context and
     * callback.
     */
    public void OnAssetsCopied() {
        Log.v("Assets", "copy complete");
        // After a failed copy the version stays unsaved, so the next start copies again.
        if (!mAssetsCopyFailed)
            this.storeCurrentVersion();
        CSSLicenseChecker.Instance.RequestCheck(this, this);
    }

    /**
     * Recursive delete that stops at the first child that cannot be deleted.
     */
    private boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Runs on every start, including a return from the background, so the version check is
     * repeated. A differing version starts a copy; a matching one goes straight to the license
     * check.
     */
    @Override
    protected void onStart() {
        Log.v("Splash screen", "START");
        super.onStart();

        // getFilesDir creates the private files directory when it is absent; the returned value is
        // not needed here.
        this.getFilesDir();

        final boolean is_version_updated = isVersionUpdated();
        Log.v("Splash", is_version_updated ? "new version": "old version");

        if(!is_version_updated) {
            Log.v("Assets", "Copy new");
            AssetCopyThread thr = new AssetCopyThread(this, mProgressBar);
            // A copy still running from an earlier start is left to finish alone, as a second
            // one would delete and write the same folder.
            if (mAssetCopy == null || !mAssetCopy.isAlive())
                (mAssetCopy = new Thread(thr)).start();
        } else {
            Log.v("Assets", "updated");
            this.OnAssetsCopied();
        }
    }

    /**
     * Dismisses the copy dialog once the activity is no longer visible; a running copy keeps going
     * without it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // User interface code here:
                    if (mButtonlessDialog != null) {
                        mButtonlessDialog.dismiss();
                        mButtonlessDialog = null;
                    }
                } catch (Exception e) {
                    Log.e("BUTTONLESS MESSAGE", "Error", e);
                }
            }
        });
    }

    /**
     * A signature mismatch shows the failure dialog with the SF prefix. Otherwise the main
     * activity starts and this splash finishes, so Back does not return to it.
     */
    private void StartMainActivity() {
        if (!mSignatureCorrect) {
            this.LicenseFailedExit(true);
        } else {
            Intent i = new Intent(SplashScreen.this, SDLActivity.class);
            startActivity(i);

            finish();
        }
    }

    /**
     * Shows a localized failure dialog that cannot be cancelled, and whose button ends the
     * process. in_signature_fail adds SF: to the message to set a signature mismatch apart from a
     * license verdict. The dialog work is posted to the UI thread because OnAssetsCopied, which
     * leads here, may run on the copy thread.
     */
    private void LicenseFailedExit(final boolean in_signature_fail) {
        final boolean signature_fail = in_signature_fail;

        final Activity screen = this;

        runOnUiThread(new Runnable() {
            public void run() {
                // User interface code here:

                String loc = Locale.getDefault().getLanguage().toLowerCase();
                boolean is_ru = false;
                if (loc.contains("ru") || loc.contains("ua") || loc.contains("uk") || loc.contains("be")) {
                    is_ru = true;
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(screen);

                alertDialogBuilder.setTitle(getResources().getString(
                        is_ru ? R.string.license_failed_title_ru : R.string.license_failed_title_en));
                alertDialogBuilder.setMessage((signature_fail ? "SF: " : "") + getResources().getString(
                        is_ru ? R.string.license_failed_message_ru : R.string.license_failed_message_en));

                alertDialogBuilder.setCancelable(false);

                // create alert dialog
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(
                        is_ru ? R.string.license_failed_button_ru : R.string.license_failed_button_en),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int pid = android.os.Process.myPid();
                                // имеется идентификатор процесса для убийства
                                android.os.Process.killProcess(pid);

                                System.exit(0);

                                dialog.dismiss();
                                SplashScreen.this.finish();
                            }
                        });
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        Button button1 = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (button1 != null) {
                            button1.setTextColor(screen.
                                    getResources().getColor(R.color.custom_blue_color));
                            button1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                            button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSizeInPixels(19));
                        }
                        Button button2 = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (button2 != null) {
                            button2.setTextColor(screen.
                                    getResources().getColor(R.color.custom_blue_color));
                            button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSizeInPixels(19));
                        }
                        Button button3 = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        if (button3 != null) {
                            button3.setTextColor(screen.
                                    getResources().getColor(R.color.custom_blue_color));
                            button3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSizeInPixels(19));
                        }

                        int titleId = screen.getResources().getIdentifier("alertTitle",
                                "id", "android");
                        if (titleId > 0) {
                            TextView dialogTitle = alertDialog.findViewById(titleId);
                            if (dialogTitle != null) {
                                dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSizeInPixels(17));
                                dialogTitle.setGravity(Gravity.CENTER);
                                dialogTitle.setTextColor(Color.BLACK);
                            }
                        }

                        int messageId = screen.getResources().getIdentifier("message", "id", "android");
                        if (messageId > 0) {
                            TextView message = alertDialog.findViewById(messageId);
                            if (message != null) {
                                message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontSizeInPixels(17));
                                // Unlike the copy dialog, this message is left-aligned and
                                // centered vertically.
                                message.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                message.setTextColor(Color.BLACK);
                            }
                        }
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * License granted: goes on to the signature gate and the main activity.
     */
    @Override
    public void onLicenseAllow() {
        Log.d("License", "allow");
        this.StartMainActivity();
    }

    /**
     * A retry verdict is handled like a denial: the failure dialog without the SF prefix.
     */
    @Override
    public void onLicenseRetry() {
        Log.d("License", "retry");
        this.LicenseFailedExit(false);
    }

    @Override
    public void onLicenseDeny() {
        Log.d("License", "deny");
        this.LicenseFailedExit(false);
    }

    /**
     * A checker error does not block the user. It proceeds like an allow, still subject to the
     * signature check.
     */
    @Override
    public void onLicenseError(int errorCode) {
        Log.d("License", "error: " + errorCode);
        this.StartMainActivity();
    }
}
