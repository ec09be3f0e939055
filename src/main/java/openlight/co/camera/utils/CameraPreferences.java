/*
 * Supplies camera-specific fallback values for a preference store built on LocalPrefs. Each typed
 * getDefault*Value override maps known keys to a default and passes every other key to the base
 * class. addLockedName appends a file name to the space-separated locked_names string inside
 * withBroadcast. The remaining overrides give the base class its log tag and the action and
 * permission strings it asks for.
 */
package openlight.co.camera.utils;

import android.content.SharedPreferences;

import java.io.File;

import openlight.co.camera.CameraMode;
import openlight.co.camera.enums.AwbMode;
import openlight.co.camera.enums.VideoQualityMode;
import openlight.co.lib.content.LocalPrefs;
import openlight.co.lib.utils.Utils;

public class CameraPreferences extends LocalPrefs {
	
	private static final String TAG = Utils.safeTag(CameraPreferences.class);
	/**
	 * The version to set to our shared prefernces to check change
	 */
	static final int SHARED_PREFERENCE_VERSION_VALUE = 1;
	static final int SHARED_PREFERENCE_CHANGE_CODE = 7;

	@Override
	protected String getDefaultStringValue(String key) {
		// Keys that share a default, such as flash_setting and flash_value, are stacked cases; a
		// key not listed here falls through to super.
		switch (key) {
			case "locked_names":
				// If getStringValue passes this null default on to addLockedName, that method
				// appends nothing, so locked_names has to hold a non-null value, even an empty
				// string, before names can be added.
				return null;
			case "camera_mode_setting":
				return CameraMode.AUTO.toString();
			case "white_balance_setting":
				return AwbMode.AUTO.getPrefsKey();
			case "flash_setting":
			case "flash_value":
				return "flash_auto";
			case "flash_setting_manual":
				return "flash_off";
			case "timer_setting":
				return "timer_off";
			case "burst_mode":
				return "burst_off";
			case "grid_setting":
				return "grid_off";
			case "hdr_setting":
				return "hdr_off";
			case "histogram_setting":
				return "histogram_off";
			case "level_setting":
				return "level_off";
			case "metering_setting":
				return "center-weighted";
			case "quality_profile":
				return VideoQualityMode.DEFAULT;
			case "aspect_ratio_setting":
				return "4:3";
			case "inpocket_detection_setting":
				return "on";
			case "lens_blocked_detector_setting":
				return "on";
			case "stacked_capture_state":
				return "on";
			case "dof_setting":
				return "50";
			case "dof":
				return "dof_off";
			case "hud_setting":
				return "on";
			case "hud_background":
				return "hud_back_off";
			case "cam_manual_mode_caf":
				return "cam_caf_mode_afs";
			case "cam_auto_mode_caf":
				return "cam_caf_mode_afd";
			case "cam_video_mode_caf":
				return "cam_caf_mode_afs";
			case "device_cam_finder_timeout_setting":
				return "1m";
			case "device_haptic_setting":
				return "normal";
			case "device_microphone_setting":
				return "off";
			case "device_touchstrip_setting":
				return "off";
			case "wheel_inverse_scroll_setting":
				return "off";
			case "device_status_setting":
				return "on";
			case "device_exp_info_setting":
				return "always on";
			case "device_audio_setting":
				return "classic";
			case "video_format":
				return "1080p";
		}
		return super.getDefaultStringValue(key);
	}

	@Override
	protected int getDefaultIntValue(String key) {
		switch (key) {
			case "wb_value":
				return 1;
			case "lastFileNumber":
				return -1;
			case "shared_pref_update":
				return -1;
			case "iso_index":
				// These defaults are read from the constant tables instead of being literal
				// numbers, so they follow any change to those tables' index values.
				return Constants.SensitivityValues.ISO_100.getSensitivityIndex();
			case "shutter_index":
				return Constants.ShutterSpeedValues.SHUTTER_SPEED_1_30.getShutterSpeedIndex();
			case "ex_index":
				return Constants.ExposureCompValues.EXPOSURE_COMP_00.getExposureCompensationIndex();
		}
		return super.getDefaultIntValue(key);
	}

	@Override
	protected float getDefaultFloatValue(String key) {
		switch (key) {
			case "dof_val":
				return CamPrefsUtils.DOF_F_VALUE[0];
			case "focal_length":
				return 2.8f;
			case "zoom_value":
				return 35.0f;
		}
		return super.getDefaultFloatValue(key);
	}

	@Override
	public boolean getDefaultBooleanValue(String key) {
		// The first five ftu_ keys default to false, ftu_user_play_all and ftu_video_user default
		// to true, and any other key is left to the base class.
		switch (key) {
			case "ftu_user":
			case "ftu_low_light_assist":
			case "ftu_tripod_assist":
			case "ftu_hand_shake_assist":
			case "ftu_user_focus_failed":
				return false;
			case "ftu_user_play_all":
			case "ftu_video_user":
				return true;
		}
		return super.getDefaultBooleanValue(key);
	}
	 
	public CameraPreferences(android.content.SharedPreferences prefs) {
		super(prefs);
	}

	/**
	 * Only the last path component is stored, separated by a single space; for example, an
	 * existing "a.jpg" plus path /x/b.jpg gives "a.jpg b.jpg", and an empty string plus that path
	 * gives "b.jpg".
	 */
	public void addLockedName(String path) {
		final String lockedNames = getStringValue("locked_names");
		if(lockedNames != null) {
			String allLockedNames;
			final String name = new File(path).getName();
			if(!lockedNames.isEmpty())
				allLockedNames = lockedNames + " " + name;
			else
				allLockedNames = name;
			withBroadcast(() -> putValue("locked_names", allLockedNames));
		}
	}

	@Override
	protected String tag() {
		return TAG;
	}

	/**
	 * The action string and the permission string are handed to the base class only through these
	 * two overrides.
	 */
	@Override
	protected String getActionPrefChanged() {
		return "openlight.co.lightcamera.broadcast.ACTION_CAMERA_PREF_CHANGED";
	}

	@Override
	protected String getPermissionPrefChanged() {
		return "openlight.co.lightcamera.CAMERA_EVENTS";
	}
}
