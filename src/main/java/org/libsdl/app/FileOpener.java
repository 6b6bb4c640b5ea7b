/*
 * Copies a file delivered by a view intent into app storage on a worker thread, then runs a
 * license check before passing the copied path on. The worker accepts file and content URIs whose
 * name ends in one of seven extensions. It writes to inbox when the main activity is not running,
 * or to tmp otherwise, and sets SDLActivity.mDropFilePath. OnFileDropped stores the path and
 * requests the shared license check, which answers through the four license methods. Allow, retry
 * and error start the main activity if needed and finish this one; deny shows a dialog that ends
 * the process.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import today.ipublish.crossstitchsaga.R;

public class FileOpener extends Activity implements CSSLicenseChecker.LicenseCheckCallback
{
	/**
	 * Path of the copied file, later sent as the handleOpenUrl extra; it is null when the copy
	 * failed.
	 */
	private String mPath = "";

	private static final int PICK_FILE = 2;

	@Override
		protected void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);

			Intent intent = getIntent();

			// The copy runs off the main thread; the worker reports back through OnFileDropped.
			DropFileThread thr = new DropFileThread(this, intent);
			new Thread(thr).start();
		}

	/**
	 * Worker that copies the intent's data into app storage; it keeps the owning activity so it
	 * can report the result.
	 */
	public class DropFileThread extends Thread {

		private Intent mIntent;
		private FileOpener mParent;

		DropFileThread(FileOpener parent, Intent intent) {

			mIntent = intent;
			mParent = parent;
		}

		@Override
			public void run()
			{
				// Declared outside the try so the catch block can close the streams and delete a
				// partial file.
				String fullPath = null;
				InputStream is = null;
				FileOutputStream os = null;

				try
				{
					String action = mIntent.getAction();
					// Only ACTION_VIEW intents are handled; any return inside this try skips
					// OnFileDropped below, so no license check or finish follows.
					if (!Intent.ACTION_VIEW.equals(action)) return;

					Log.d("Pass file", "start");

					Uri uri = mIntent.getData();
					String file_scheme = uri.getScheme();

					String file_name = null;

					if (file_scheme.equals("file")) {

						List<String> segs = uri.getPathSegments();

						if (segs.size() > 0) {
							file_name = segs.get(segs.size() - 1);
						}

					}
					else if (file_scheme.equals("content")) {

						// For content URIs the name comes from the provider's DISPLAY_NAME column;
						// a missing column leaves the name null.
						Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME}, null, null, null);
						cursor.moveToFirst();
						int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

						if (index >= 0) {
							file_name = cursor.getString(index);
						}
						cursor.close();

						// the display name comes from another app; keep only its last path component
						if (file_name != null) {
							file_name = new File(file_name).getName();
						}
					}
					else return;

					// Unknown schemes and names that could not be resolved end the worker here.
					if (file_name == null) return;

					// Splitting at the last dot checks only the final extension: pattern.v2.PAT
					// gives the base pattern.v2 and the extension .pat once lowercased; a name
					// with no dot stops here.
					int n = file_name.lastIndexOf(".");

					if (n == -1) return;

					String pure_file_name = file_name.substring(0, n);
					String file_ext = file_name.substring(n).toLowerCase();

					// Only these seven extensions pass, and the test ignores case because file_ext
					// was lowercased.
					if (!file_ext.equals(".xsd") && !file_ext.equals(".xsp") && !file_ext.equals(".zip") && !file_ext.equals(".pat") && !file_ext.equals(".rar") && !file_ext.equals(".css") && !file_ext.equals(".saga"))
					{
						Log.d("Pass file", "incorrect extension " + file_ext);
						return;
					}

					String files_path = getFilesDir().getAbsolutePath();

					// A non-null singleton means the main activity is already running, so the file
					// goes to tmp; otherwise it goes to inbox.
					boolean main_started = (SDLActivity.mSingleton != null);

					if (!main_started) files_path += "/inbox";
					else files_path += "/tmp";

					File files_dir = new File(files_path);
					files_dir.mkdirs();

					// An existing file with the same name is overwritten, because FileOutputStream
					// truncates by default.
					fullPath = files_path + "/" + pure_file_name + file_ext;

					is = getContentResolver().openInputStream(uri);
					os = new FileOutputStream(fullPath); 
					byte[] buffer = new byte[4096];

					int count;
					// Copies in 4096-byte chunks until read reports the end of the stream.
					while ((count = is.read(buffer)) > 0)
					{
						os.write(buffer, 0, count);
					}

					os.close();
					is.close();

					// The path is published only after the copy has finished and both streams are
					// closed.
					SDLActivity.mDropFilePath = fullPath;
					Log.d("Pass file", "pass complete " + fullPath);
				}
				catch(Exception e)
				{
					// Any exception lands here, including one from a null URI or cursor. The
					// streams are closed quietly, a partly written file is deleted, and null is
					// reported as the path.
					if (is != null)
					{
						try { is.close(); } catch (Exception ee) {}
					}
					if (os != null)
					{
						try { os.close(); } catch (Exception ee) {}
					}
					if (fullPath != null)
					{
						File f = new File(fullPath);
						f.delete();
					}
					fullPath = null;
				}

				// Called on the worker thread, so the license check is also requested from that
				// thread.
				mParent.OnFileDropped(fullPath);
			}
	}

	/**
	 * Stores the result, which may be null, and starts a license check with this activity as both
	 * owner and callback.
	 */
	private void OnFileDropped(String path)
	{
		mPath = path;

		CSSLicenseChecker.Instance.RequestCheck(FileOpener.this, FileOpener.this);
	}

	/**
	 * Launches the main activity with the path only when it is not running yet; if it is running,
	 * the path reaches it through mDropFilePath. This activity finishes in both cases.
	 */
	private void StartMainActivity() {

		if (SDLActivity.mSingleton == null) {

			Intent new_intent = new Intent(FileOpener.this, SDLActivity.class);

			new_intent.putExtra("handleOpenUrl", mPath);

			startActivity(new_intent);
		}

		FileOpener.this.finish();
	}

	/**
	 * Returns the smaller physical dpi. It falls back to densityDpi when that value is under 120,
	 * exceeds densityDpi by more than 80, or x and y differ by more than 80. Example: xdpi 401,
	 * ydpi 399 and densityDpi 420 keep 399; xdpi and ydpi of 100 give 420.
	 */
	public float GetDeviceDensity() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int result = (int)Math.min(dm.xdpi, dm.ydpi);

		int diff = (int)Math.abs(dm.xdpi - dm.ydpi);

		dm = getResources().getDisplayMetrics();

		int densityDpi = dm.densityDpi;

		if (result < 120 || (result - densityDpi) > 80 || diff > 80) result = densityDpi;

		return result;
	}


	/**
	 * Diagonal in inches from the pixel sizes: 1080x1920 at 400 dpi gives 2.7 and 4.8 inches,
	 * about 5.51 diagonally.
	 */
	private float GetScreenSizeInInches() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float screenHeightpx = dm.heightPixels;
		float screenWidthpx = dm.widthPixels;

		float screen_dpi = GetDeviceDensity();

		float x_inches = screenHeightpx / screen_dpi;
		float y_inches = screenWidthpx / screen_dpi;

		return (float)Math.sqrt(((double)x_inches * x_inches) + ((double)y_inches * y_inches));
	}

	public boolean IsPhone() {

		// Diagonals under 6.7 inches count as phones.
		return (GetScreenSizeInInches() < 6.7f);
	}

	/**
	 * Uses the raw smaller dpi, without GetDeviceDensity's fallback, divided by 163 for phones or
	 * 132 otherwise; a 326 dpi phone gives 2.0.
	 */
	public float GetScreenScale() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float dpi = Math.min(dm.xdpi, dm.ydpi);

		float result;

		if (IsPhone()) result = dpi / 163.f;
		else result = dpi / 132.f;

		return result;
	}

	/**
	 * With a scale of 2.0, a size of 19 becomes 38, which callers apply in pixels.
	 */
	public float getFontSizeInPixels(float di_font_size) {

		float scale = GetScreenScale();

		return scale * di_font_size;
	}


	private void LicenseFailedExit() {

		final FileOpener opener = FileOpener.this;


		// Language codes containing ru, ua, uk or be select the _ru strings; all others select
		// _en.
		String loc = Locale.getDefault().getLanguage().toLowerCase();

		boolean is_ru = loc.contains("ru") || loc.contains("ua") || loc.contains("uk") || loc.contains("be");

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(opener);

		alertDialogBuilder.setTitle(getResources().getString(is_ru ? R.string.license_failed_title_ru : R.string.license_failed_title_en));
		alertDialogBuilder.setMessage(getResources().getString(is_ru ? R.string.license_failed_message_ru : R.string.license_failed_message_en));
		// Back presses and outside taps don't dismiss it, so only the button closes it.
		alertDialogBuilder.setCancelable(false);

		final AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(is_ru ? R.string.license_failed_button_ru : R.string.license_failed_button_en), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					// The button ends the whole app process, not just this activity.
					int pid= android.os.Process.myPid();
					android.os.Process.killProcess(pid);
					System.exit(0);

					dialog.dismiss(); 

					FileOpener.this.finish();
				}
		});

		// Buttons and built-in views are looked up once the dialog is shown; each lookup is
		// null-checked because only the positive button was set.
		alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (b != null) {

					b.setTextColor(opener.getResources().getColor(R.color.custom_blue_color));
					b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
					b.setTextSize(TypedValue.COMPLEX_UNIT_PX, opener.getFontSizeInPixels(19));
				}

				b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				if (b != null) {

					b.setTextColor(opener.getResources().getColor(R.color.custom_blue_color));
					b.setTextSize(TypedValue.COMPLEX_UNIT_PX, opener.getFontSizeInPixels(19));
				}

				b = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				if (b != null) {

					b.setTextColor(opener.getResources().getColor(R.color.custom_blue_color));
					b.setTextSize(TypedValue.COMPLEX_UNIT_PX, opener.getFontSizeInPixels(19));
				}

				// Title and message views are found by the platform's resource names; an id of 0
				// means the name was not found, and styling is skipped.
				int textViewId = opener.getResources().getIdentifier("alertTitle", "id", "android");
				if (textViewId > 0) {

					TextView textView = alertDialog.findViewById(textViewId);
					if (textView != null) {

						textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, opener.getFontSizeInPixels(17));

						textView.setGravity(Gravity.CENTER);

						textView.setTextColor(Color.BLACK);
					}
				}

				textViewId = opener.getResources().getIdentifier("message", "id", "android");
				if (textViewId > 0) {

					TextView textView = alertDialog.findViewById(textViewId);
					if (textView != null) {

						textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, opener.getFontSizeInPixels(17));

						textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

						textView.setTextColor(Color.BLACK);
					}
				}
			}
		});

		alertDialog.show();
	}

	/**
	 * Allow, retry and error all go on to the main activity; only deny stops with the dialog.
	 */
	public void onLicenseAllow() {

		Log.d("License", "allow");
		StartMainActivity();
	}

	public void onLicenseRetry() {

		Log.d("License", "retry");
		StartMainActivity();
	}

	public void onLicenseDeny() {

		Log.d("License", "deny");
		LicenseFailedExit();
	}

	/**
	 * An error does not stop the user; the code is only logged.
	 */
	public void onLicenseError(int errorCode) {

		Log.d("License", "error: " + errorCode);
		StartMainActivity();
	}
}
