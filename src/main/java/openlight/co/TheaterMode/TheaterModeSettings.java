/*
 * Keeps a singleton that caches theater mode flags in static fields. The flags come from the first
 * row of a content provider's settings table. A read runs on a background task when the singleton
 * is created and again on each matching broadcast, and after every read the registered listeners
 * are called. Each query method reports a feature as disabled only when theater mode is on and
 * that feature's own flag is off.
 */
package openlight.co.TheaterMode;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

public class TheaterModeSettings {

	private static final String TAG = TheaterModeSettings.class.getSimpleName();

	private static final String THEATER_MODE_AUTHORITY = "openlight.co.theatermode.provider";
	private static final String THEATER_MODE_TABLE_NAME = "settings";
	private static final Uri THEATER_MODE_URI = Uri
			.parse("content://" + THEATER_MODE_AUTHORITY + "/" + THEATER_MODE_TABLE_NAME);
	private static final String ACTION_THEATER_MODE_CHANGED = "openlight.co.action.THEATER_MODE_CHANGED";

	/**
	 * Stays null until init is called, so get returns null before then.
	 */
	private static TheaterModeSettings sInstance;

	/**
	 * These are the defaults until the first read finishes. With theater mode off, every disabled
	 * check returns false.
	 */
	private static boolean sTheaterModeEnabled = false;
	private static boolean sHapticFeedbackEnabled = true;
	private static boolean sPocketDetectionEnabled = true; 
	private static boolean sLensBlockedAlertEnabled = true;
	private static boolean sAudioEnabled = true;
	private static boolean sFlashLightEnabled = true;

	private static final List<TheaterModeListener> sListeners = new ArrayList<>();

	/**
	 * Rereads the settings on each theater-mode-changed broadcast.
	 */
	private final BroadcastReceiver mTheaterModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "in TheaterMode changed receiver");
			readSettings();
		}
	};

	public static void init() {
		if (sInstance == null) {
			sInstance = new TheaterModeSettings();
		}
	}

	public static TheaterModeSettings get() {
		return sInstance;
	}

	/**
	 * The settings are read first and the receiver is registered after, both on the application
	 * context from Utils.
	 */
	private TheaterModeSettings() {
		readSettings();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_THEATER_MODE_CHANGED);
		Utils.getApp().registerReceiver(mTheaterModeReceiver, filter);
	}

	/**
	 * The same listener can be added twice and would then be called twice. A remove call takes out
	 * one occurrence.
	 */
	public void addListener(TheaterModeListener listener) {
		sListeners.add(listener);
	}

	public void removeListener(TheaterModeListener listener) {
		sListeners.remove(listener);
	}

	/**
	 * For example, theater mode on with haptic off gives true. Theater mode off gives false
	 * whatever the haptic flag is.
	 */
	public boolean isHapticFeedbackDisabled() {
		return sTheaterModeEnabled && !sHapticFeedbackEnabled;
	}
	
	public boolean isPocketDetectionDisabled() {
		return sTheaterModeEnabled && !sPocketDetectionEnabled;
	}
	
	public boolean isLensBlockedAlertDisabled() {
		return sTheaterModeEnabled && !sLensBlockedAlertEnabled;
	}
    
    public boolean isAudioDisabled() {
		return sTheaterModeEnabled && !sAudioEnabled;
	}
	
	public boolean isFlashLightDisabled() {
		return sTheaterModeEnabled && !sFlashLightEnabled;
	}

	private void readSettings() {
		new ReadSettingsTask().execute();
	}

	private static class ReadSettingsTask extends AsyncTask<Void, Void, Void> {
                
                /**
                 * A stored value counts as enabled only when it equals 1, so any other value reads
                 * as off.
                 */
                private final int MODE_ON = 1;
	        private final String COLUMN_THEATER_MODE = "theater_mode_enabled";
	        private final String COLUMN_AUDIO = "sound_notifications";
		private final String COLUMN_HAPTIC_FEEDBACK = "haptic_feedback";
		private final String COLUMN_POCKET_DETECTION = "pocket_detection";
	        private final String COLUMN_LENS_BLOCKED_ALERT = "lens_blocked_alert";
		private final String COLUMN_FLASH_LIGHT = "flash_light";

		@Override
		protected Void doInBackground(Void... params) {
			ContentResolver contentResolver = Utils.getApp().getContentResolver();
			// A null cursor leaves every flag as it was, but listeners are still notified after
			// the task.
			Cursor cursor = contentResolver.query(THEATER_MODE_URI, null, null, null, null);
			if (cursor != null) {
				try {
					// Only the first row is read. An empty table leaves the flags unchanged.
					if (cursor.moveToFirst()) {
						sTheaterModeEnabled = (cursor.getInt(cursor
								.getColumnIndexOrThrow(COLUMN_THEATER_MODE)) == MODE_ON);
						sHapticFeedbackEnabled = cursor.getInt(cursor
								.getColumnIndexOrThrow(COLUMN_HAPTIC_FEEDBACK)) == MODE_ON;

						sAudioEnabled = cursor.getInt(cursor
								.getColumnIndexOrThrow(COLUMN_AUDIO)) == MODE_ON;
                                        
						sPocketDetectionEnabled = (cursor.getInt(cursor
								.getColumnIndexOrThrow(COLUMN_POCKET_DETECTION)) == MODE_ON);
						sLensBlockedAlertEnabled = (cursor.getInt(cursor
								.getColumnIndexOrThrow(COLUMN_LENS_BLOCKED_ALERT)) == MODE_ON);
					
						sFlashLightEnabled = (cursor.getInt(cursor
								.getColumnIndexOrThrow(COLUMN_FLASH_LIGHT)) == MODE_ON);
					
						LogUtil.d(TAG, "Power save mode enabled: "
								+ sTheaterModeEnabled);
					}
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "TheaterMode settings read exception", e);
				} finally {
					cursor.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Iterating over a copy lets a listener add or remove listeners during its callback.
			// Catching each exception separately means one failing listener does not stop the
			// rest.
			for (TheaterModeListener callback : new ArrayList<>(sListeners)) {
				try {
					callback.onTheaterModeChange();
				} catch (Exception e) {
					Log.e(TAG, "TheaterMode listener callback exception", e);
				}
			}
		}
	}

}
