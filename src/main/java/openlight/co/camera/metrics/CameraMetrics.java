/*
 * Supplies the metric event names and builds the property maps that go with them. Each factory
 * creates a new HashMap and turns its arguments into strings with String.valueOf or toString, so
 * every property value is text. The property keys are private, so callers can only produce them
 * through these factories. The maps match the parameter type of Metrics.add(String, HashMap).
 */
package openlight.co.camera.metrics;

import java.util.HashMap;

import openlight.co.camera.managers.focus.SmartAFTriggerMgr;

/**
 * Contains the list of all the metrics that should be pushed to host app
 */
public class CameraMetrics {
    /**
     * Keys shared by several factories; the burst and single capture maps use the same
     * camera-mode, focus-mode and zoom-level keys.
     */
    private static final String PROPERTY_BURST_MODE_COUNT = "burst_mode_count";
    private static final String PROPERTY_CAMERA_MODE = "camera_mode";
    private static final String PROPERTY_AUTO_FOCUS_MODE = "auto_focus_mode";
    private static final String PROPERTY_ZOOM_LEVEL = "zoom_level";
    private static final String PROPERTY_CAMERA_LOCKED = "camera_locked";
    private static final String PROPERTY_MEDIA_RECORDER_ERROR_WHAT = "media_recorder_error_what";
    private static final String PROPERTY_MEDIA_RECORDER_ERROR_EXTRA = "media_recorder_error_extra";
    private static final String PROPERTY_MEDIA_RECORDER_INFO_WHAT = "media_recorder_info_what";
    private static final String PROPERTY_MEDIA_RECORDER_INFO_EXTRA = "media_recorder_info_extra";

    /**
     * Gives four entries. afMode.toString() throws if afMode is null, while a null cameraMode is
     * stored as a null value, which HashMap allows. A zoom level of 1.25f becomes "1.25".
     */
    public static HashMap<String, String> createPropertiesForBurstCapture(int count, String cameraMode, SmartAFTriggerMgr.AutoFocusMode afMode, float zoomLevel) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(PROPERTY_BURST_MODE_COUNT, String.valueOf(count));
        properties.put(PROPERTY_CAMERA_MODE, cameraMode);
        properties.put(PROPERTY_AUTO_FOCUS_MODE, afMode.toString());
        properties.put(PROPERTY_ZOOM_LEVEL, String.valueOf(zoomLevel));
        return properties;
    }

    /**
     * Same entries as the burst map, minus the count.
     */
    public static HashMap<String, String> createPropertiesForSingleCapture(String cameraMode, SmartAFTriggerMgr.AutoFocusMode afMode, float zoomLevel) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(PROPERTY_CAMERA_MODE, cameraMode);
        properties.put(PROPERTY_AUTO_FOCUS_MODE, afMode.toString());
        properties.put(PROPERTY_ZOOM_LEVEL, String.valueOf(zoomLevel));
        return properties;
    }

    /**
     * The single value is either "true" or "false".
     */
    public static HashMap<String, String> createPropertiesForCameraLocked(boolean locked) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(PROPERTY_CAMERA_LOCKED, String.valueOf(locked));
        return properties;
    }

    /**
     * Both codes are stored as decimal strings, for example 1 becomes "1".
     */
    public static HashMap<String, String> createPropertiesForMediaRecorderError(int what, int extra) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(PROPERTY_MEDIA_RECORDER_ERROR_WHAT, String.valueOf(what));
        properties.put(PROPERTY_MEDIA_RECORDER_ERROR_EXTRA, String.valueOf(extra));
        return properties;
    }

    /**
     * Same shape as the error map but with separate keys, so an error map and an info map never
     * overlap.
     */
    public static HashMap<String, String> createPropertiesForMediaRecorderInfo(int what, int extra) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(PROPERTY_MEDIA_RECORDER_INFO_WHAT, String.valueOf(what));
        properties.put(PROPERTY_MEDIA_RECORDER_INFO_EXTRA, String.valueOf(extra));
        return properties;
    }

    // Metrics on UI
    public static final String EVENT_UI_ANCILLARY_OPENED = "event_ui_ancillary_opened";
    /**
     * Event names are public, unlike the property keys, so callers pass them straight to
     * Metrics.add.
     */
    public static final String EVENT_UI_ANCILLARY_CLOSED = "event_ui_ancillary_closed";
    public static final String EVENT_UI_CAMERA_SETTINGS_OPENED = "event_ui_camera_settings_opened";
    public static final String EVENT_AUTO_MODE_SELECTED = "event_auto_mode_selected";
    public static final String EVENT_MANUAL_MODE_SELECTED = "event_manual_mode_selected";
    public static final String EVENT_BACKGROUND_PROCESSING_TURNED_OFF = "event_background_processing_turned_off";
    public static final String EVENT_BACKGROUND_PROCESSING_TURNED_ON = "event_background_processing_turned_on";
    public static final String EVENT_IN_POCKET_MODE = "event_in_pocket_mode";
    public static final String EVENT_CAPTURE_TIMER_USED = "event_capture_timer_used";
    public static final String EVENT_UI_GALLERY_OPEN = "event_ui_gallery_open";

    // Metrics on capture
    public static final String EVENT_CAPTURE_HARD_KEY_PRESSED = "event_capture_hard_key_pressed";
    public static final String EVENT_CAPTURE_HARD_KEY_HALF_PRESSED = "event_capture_hard_key_half_pressed";
    public static final String EVENT_CAPTURE_SOFT_KEY_PRESSED = "event_capture_soft_key_pressed";
    public static final String EVENT_CAPTURE_SINGLE = "event_capture_single";
    public static final String EVENT_CAPTURE_BURST = "event_capture_burst";
    public static final String EVENT_FOCUS_LOCKED_SCREEN = "event_focus_locked_screen";
    public static final String EVENT_FOCUS_LOCKED_HW_KEY = "event_focus_locked_hw_key";

    // Metric on warnings
    public static final String EVENT_LOW_BATTERY_WARNING = "event_low_battery_warning";
    public static final String EVENT_MODULES_TEMP_HOT = "event_modules_temp_hot";
    public static final String EVENT_MODULES_TEMP_WARM = "event_modules_temp_warm";


    // Metric on error
    public static final String EVENT_CAMERA_DEVICE_ERROR = "event_camera_device_error";
    /**
     * Names for the failure events.
     */
    public static final String EVENT_CAMERA_SESSION_ERROR = "event_camera_session_error";
    public static final String EVENT_MEDIA_RECORDER_ERROR = "event_media_recorder_error";
    public static final String EVENT_MEDIA_RECORDER_INFO = "event_media_recorder_info";
    public static final String EVENT_MEDIA_RECORDER_INVALID_SIZE = "event_media_recorder_invalid_size";
    public static final String EVENT_MEDIA_RECORDER_START_FAILED = "event_media_recorder_start_failed";
    public static final String EVENT_MEDIA_RECORDER_STOP_FAILED = "event_media_recorder_stop_failed";
}
