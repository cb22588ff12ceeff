/*
 * Sets up an SDL-based emulator activity that copies its bundled DATA assets into the app's
 * external files directory on first run, or when the stored data is older than a fixed date. It
 * takes files from the system picker, from view or share intents, or from URLs, and stores each
 * one in the DISC or SDCARD folder before passing the path to the native side through
 * onNativeDropFile. Control runs onCreate → onNewIntent → copyFromUri → copyFile or
 * DownloadFileFromURL. On Android M to P, a missing read permission parks the source and
 * destination in last_uri_to_copy and last_file_to_copy until onRequestPermissionsResult retries
 * the copy.
 */
package com.drarilia.softwarecreations;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.libsdl.app.SDLActivity;

public class CPCemu extends SDLActivity
{
	/**
	 * Request code that pickFiles sends and onActivityResult matches.
	 */
	final int PICKFILE_RESULT_CODE = 111;
    AudioManager audioManager = null;
    /**
     * Set in onCreate from AudioManager properties; stays 0 when the device reports no value.
     */
    int optimum_audio_buffer_size;
    int optimum_audio_frequency;

    /**
     * Copies assets recursively: rootdir is the asset root and subdir starts as "" and grows by
     * "/name" at each level. Entries without a dot are treated as directories and recreated; all
     * others are copied byte for byte. Returns false on the first exception, which can leave a
     * partial copy behind.
     */
    public boolean moveAssetsToStorageDir(String rootdir,String subdir) {
		String dest_dir = getContext().getExternalFilesDirs("")[0].getPath() + "/";
	    try {
		    String filelist[] = getContext().getAssets().list(rootdir + subdir);
		    for (int i = 0; i < filelist.length; i++) {
			    if (filelist[i].indexOf(".")==-1) {
				    File fq = null;
				    if (subdir.length() == 0)
					    fq = new File(dest_dir + filelist[i]);
				    else
					    fq = new File(dest_dir + subdir + "/" + filelist[i]);
				    Boolean result = fq.mkdirs();
					MediaScannerConnection.scanFile(getContext(), new String[]{fq.getAbsolutePath()}, null, null);
				    // Recurses with subdir "/DISC" for an entry "DISC", so the next listing is
				    // "DATA/DISC" when rootdir is "DATA".
				    moveAssetsToStorageDir(rootdir, subdir + "/" + filelist[i]);
			    } else {
			    	InputStream in;
				    File fq = null;
				    // At top level subdir is empty, so the asset path needs its own "/"; deeper
				    // levels already carry a leading slash in subdir.
				    if (subdir.length() == 0) {
					    fq = new File(dest_dir + filelist[i]);
					    in = getContext().getAssets().open(rootdir + "/" + filelist[i]);
                    } else {
					    fq = new File(dest_dir + subdir + "/" + filelist[i]);
					    in = getContext().getAssets().open(rootdir + subdir + "/" + filelist[i]);
				    }
				    Boolean result = fq.getParentFile().mkdirs();
                    // createNewFile returns false for an existing file, but the stream below opens
                    // with append=false and truncates it anyway.
                    result = fq.createNewFile();
                    // Both the asset stream and the file stream are closed when the copy ends or
                    // fails.
                    try (in; OutputStream out = new FileOutputStream(fq, false)) {
                        byte buffer[] = new byte[1024*4];
                        int size = 0;
                        while (-1 != (size = in.read(buffer))) out.write(buffer, 0, size);
                    }
					MediaScannerConnection.scanFile(getContext(), new String[]{fq.getAbsolutePath()}, null, null);
                }
		    }
            return true;
	    } catch (Exception e) {
        	e.printStackTrace();
        	return false;
        }
    }

	/**
	 * Copy held back while a storage permission request is pending; cleared after the permission
	 * callback.
	 */
	Uri last_uri_to_copy = null;
	String last_file_to_copy = "";

	/**
	 * Reads the DATA column and falls back to uri.getPath() when there is no cursor, no row, or an
	 * empty value; here it only feeds log lines.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) return uri.getPath();
		String result = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
		cursor.close();
		if (result==null || result.isEmpty()) result = uri.getPath();
		return result;
	}

	/**
	 * Resolves a display name, picks the target folder by extension, then copies local URIs or
	 * downloads any other scheme.
	 */
	public void copyFromUri(Uri uri) {
		Cursor returnCursor = null;
		String file_name = null;
		long file_size = 0;
		try {
			returnCursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
			if (returnCursor != null && returnCursor.moveToFirst()) {
				file_name = returnCursor.getString(0);
				file_size = returnCursor.getLong(1);
			}
		} finally {
			if (returnCursor != null) returnCursor.close();			
		}
		// Providers that return no display name fall back to the URI's last segment.
		if (file_name==null) file_name = uri.getLastPathSegment();
		// Keeps only the last path component, so "a/b.dsk" becomes "b.dsk".
		file_name = new File(file_name).getName();
		String file_to_copy = "";
		// Example: "Game.DSK" lowercases to a ".dsk" match and goes to DISC/Game.DSK; "notes.txt"
		// goes to SDCARD/notes.txt.
		if (file_name.toLowerCase().endsWith(".dsk") || file_name.toLowerCase().endsWith(".zip")) file_to_copy = getContext().getExternalFilesDirs("")[0].getPath() + "/DISC/" + file_name;
		else file_to_copy = getContext().getExternalFilesDirs("")[0].getPath() + "/SDCARD/" + file_name;
		if (uri.getScheme().equals("file") || uri.getScheme().equals("content")) {
			Toast.makeText(this, "Loading: " + file_name, Toast.LENGTH_SHORT).show();
			if (copyFile(uri,file_to_copy)) {
				// Hand the copied file to the native side after a 1 second delay
				String message_file = "$$$" + file_to_copy; 
				// The task cancels its own Timer after running once, which lets the timer thread
				// end.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() { @Override public void run() { SDLActivity.onNativeDropFile(message_file); timer.cancel(); } }, 1000);
			}
		} else {
			Toast.makeText(this, "Downloading: " + uri.getLastPathSegment(), Toast.LENGTH_SHORT).show();
			// Runs in the background; the native side is notified only if the download finishes.
			new CPCemu.DownloadFileFromURL(this, uri, file_to_copy).execute(uri.toString());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case PICKFILE_RESULT_CODE:
				if(resultCode==RESULT_OK){
					if (data != null) {
						// A multi-selection arrives as ClipData, and a single pick arrives in
						// getData.
						if (data.getClipData() != null) {
							for (int i=0; i<data.getClipData().getItemCount(); i++) {
								Uri uri = data.getClipData().getItemAt(i).getUri();
								Log.d("PICK",getPath(uri));
								copyFromUri(uri);
							}
						} else {
							Uri uri = data.getData();
							Log.d("PICK",getPath(uri));
							copyFromUri(uri);
						}
					}
				}
				break;
		}
	}

	public void pickFiles() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, PICKFILE_RESULT_CODE);
	}

	/**
	 * Starts from the full display size. On API 28+ it also sets short-edges cutout mode on every
	 * call and shrinks the rectangle by the cutout insets. Example: 1080x2340 with an 80 px top
	 * inset gives Rect(0,80,1080,2340). If insets are not yet available, the full rectangle is
	 * returned.
	 */
	public Rect getSafeArea() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics disp = new DisplayMetrics();
        display.getMetrics(disp);
		Rect result = new Rect(0, 0, disp.widthPixels, disp.heightPixels);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode  = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
			View rootView = getWindow().getDecorView().getRootView();
			WindowInsets wins = rootView.getRootWindowInsets();
			if (wins != null) {
				DisplayCutout di = wins.getDisplayCutout();
				if (di != null) {
					result = new Rect(di.getSafeInsetLeft(),di.getSafeInsetTop(),disp.widthPixels-di.getSafeInsetRight(),disp.heightPixels-di.getSafeInsetBottom());
				}
			}
        }
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		String sampleRate_str = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		String framesPerBuffer_str = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		// Integer.valueOf throws if the property is not numeric.
		if (sampleRate_str != null) optimum_audio_frequency = Integer.valueOf(sampleRate_str);
		if (framesPerBuffer_str != null) optimum_audio_buffer_size = Integer.valueOf(framesPerBuffer_str);
		Log.d("Optimum Buffer Size and sample rate according to System","Size :" + framesPerBuffer_str + " & Rate: " + sampleRate_str);
		// The existence of cpcemu.cfg marks that assets were already copied. If it exists, the
		// modification time of cpcemu.msg decides whether to copy again; a missing msg file gives
		// time 0 and so always triggers a copy.
		String cfg = getContext().getExternalFilesDirs("")[0].getPath()+"/"+"cpcemu.cfg";
		File cfgf = new File(cfg);
		if (!cfgf.exists())  moveAssetsToStorageDir("DATA","");
		else {
		    File cfg_msg = new File(getContext().getExternalFilesDirs("")[0].getPath()+"/"+"cpcemu.msg");
		    Date last_exe_date = new Date(cfg_msg.lastModified());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
				// Parsed as local midnight in the default time zone.
				Date upgrade_date = simpleDateFormat.parse("2025-04-13");
				if (upgrade_date.after(last_exe_date))  moveAssetsToStorageDir("DATA","");
            }
            catch (ParseException ex) { ex.printStackTrace(); }
        }

		// When not the task root, relaunch the intent in a new task and close this instance
		if (!isTaskRoot()) {
			// The copied intent keeps its data URI, so the new instance still receives the file.
			Intent intnt = new Intent(getIntent());
			intnt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intnt);
			finish();
		} else
			if (getIntent()!=null) onNewIntent(getIntent());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Checks only the first grant result and ignores requestCode. The retry passes the plain
		// path straight away, without the delay or prefix that copyFromUri adds.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && last_uri_to_copy!=null && last_file_to_copy!="") {
			if (copyFile(last_uri_to_copy,last_file_to_copy)) onNativeDropFile(last_file_to_copy);
			last_uri_to_copy = null;
			last_file_to_copy = "";
        }
	}

	private boolean copyFile(Uri uri, String dest_file_name) {
	    // Runtime permission is checked only on API 23–28. Returning false keeps the caller from
	    // notifying native code, and onRequestPermissionsResult finishes the job.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            int permissionCheck = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                last_uri_to_copy = uri;
                last_file_to_copy = dest_file_name;
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},10);
                return false;
            }
        }
        File destFile = new File(dest_file_name);
        // Overwrites the destination. A missing DISC or SDCARD folder surfaces as
        // FileNotFoundException and the "File not found" toast.
        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(destFile, false))
        {
            byte[] buffer = new byte[1024*4];
            int size = 0;
            while (-1 != (size = inputStream.read(buffer))) output.write(buffer, 0, size);
   			// Scanned only after the full copy succeeds.
   			MediaScannerConnection.scanFile(getContext(), new String[]{dest_file_name}, null, null);
        	} catch (FileNotFoundException e) {
				e.printStackTrace();
                Toast.makeText(this, "File not found: "+uri.getLastPathSegment()+"("+e.getLocalizedMessage()+")", Toast.LENGTH_LONG).show();
                return false;
			} catch (IOException e) {
            	e.printStackTrace();
            	Toast.makeText(this,"Loading error: "+e.getMessage(), Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
    }

	@Override
	protected void onNewIntent(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null) {
			// Share intents carry the file in EXTRA_STREAM rather than in the data URI.
			uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri == null) return;
		}
		copyFromUri(uri);
		// Clears the action on the activity's own intent, not on the intent passed in.
		getIntent().setAction("");
	}

	public void feedbackPress() {
		getContentView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
		// Plays the key click at a quarter of full volume alongside the haptic tap.
		audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.25f);
	}

	public void feedbackRelease() {
		getContentView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_RELEASE);
	}

	/**
	 * System.exit ends the process after the task is removed, so native state does not survive.
	 */
	public void exitApp() { CPCemu.this.finishAndRemoveTask(); System.exit(0); }

	public int optimum_audio_buffer_size() { return optimum_audio_buffer_size; }

    public int optimum_audio_frequency() { return optimum_audio_frequency; }

	/**
	 * Posts to the UI thread, so it can be called from any thread.
	 */
	public void show_temp_message(final String text) {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Example: "en_US"; a locale with no country yields "en_".
     */
    public String locale() { return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry(); }

    public String upperCaseOf(String text) { return text.toUpperCase(); }

	/**
	 * Downloads src to dst on a worker thread; the string passed to execute is ignored in favour
	 * of src.
	 */
	static class DownloadFileFromURL extends AsyncTask<String, String, String> {
		private String src,dst;
        private Context ctx;

        DownloadFileFromURL(Context ictx,Uri iuri,String ifile) {
			ctx = ictx;
			src = iuri.toString(); 
			dst = ifile;
		}

        @Override
        protected String doInBackground(String... f_url) {
        	byte data[] = new byte[1024];
            try {
                URL url = new URL(src);
                // This connection only supplies the content length; the data is read through a
                // second stream from url.openStream().
                URLConnection connection = url.openConnection();
                connection.connect();
                int lenghtOfFile = connection.getContentLength();
                try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                     OutputStream output = new FileOutputStream(dst)) {
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Percent done is total*100/length, e.g. 50,000 of 200,000 bytes gives
                        // "25".
                        publishProgress(""+(int)((total*100)/lenghtOfFile));
                        output.write(data, 0, count);
                    }
                }
                return dst;
            } catch (Exception e) { 
            e.printStackTrace();
            	// Toasts must be shown from the main thread
            	new Handler(Looper.getMainLooper()).post(new Runnable() {
            		@Override
            		public void run() {
            			Toast.makeText(ctx, "Download failed: "+src, Toast.LENGTH_LONG).show();
            		}
            	});
			}
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) { if (file_url != null) onNativeDropFile(file_url); }

	}

}
