/*
 * Builds the four wheel "dragger" models (exposure compensation, sensitivity, shutter speed and
 * camera mode) from the camera preferences. The constructor reads each saved index and mirrors it
 * when the wheel scrolls in reverse. It also turns the stored mode key into a label and back into
 * a mode. releaseModels frees only the mode model. resetValues writes default entries back to the
 * preferences but leaves the models already built unchanged, so they show the defaults only once a
 * new helper is constructed.
 */
package openlight.co.camera.models;

import android.content.Context;

import openlight.co.camera.CameraMode;
import openlight.co.camera.utils.Constants;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.dragger.DraggerModel;
import openlight.co.camera.view.dragger.ExposureCompensationDraggerModel;
import openlight.co.camera.view.dragger.ModeDraggerModel;
import openlight.co.camera.view.dragger.SensitivityDraggerModel;
import openlight.co.camera.view.dragger.ShutterSpeedDraggerModel;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;

public class DraggerModelHelper {

    private static final String TAG = "DraggerModelHelper";
    private final Prefs mCamPref;

    public DraggerModel mExposureCompensationDraggerModel;
    public DraggerModel mSensitivityDraggerModel;
    public DraggerModel mShutterSpeedDraggerModel;
    public DraggerModel mModeDraggerModel;

    public DraggerModelHelper(Context context) {

        mCamPref = CamPrefsFactory.get();
        final boolean isWheelReversed = Util.isWheelInverseScroll();

        // With an inverted wheel the stored index is mirrored against the max index
        int exposurePosition = mCamPref.getIntValue("ex_index");
        int exMaxIndex = Constants.ExposureCompValues.maxIndex();
        // Mirroring maps the stored index onto the reversed wheel, e.g. with a max index of 10 a
        // stored 3 becomes position 7; the same arithmetic applies to ISO and shutter below.
        exposurePosition = isWheelReversed ? exMaxIndex - exposurePosition : exposurePosition;

        int sensitivityPosition = mCamPref.getIntValue("iso_index");
        int isoMaxIndex = Constants.SensitivityValues.maxIndex();
        sensitivityPosition = isWheelReversed ? isoMaxIndex - sensitivityPosition : sensitivityPosition;

        int shutterSpeedPosition = mCamPref.getIntValue("shutter_index");
        int shutterMaxIndex = Constants.ShutterSpeedValues.maxIndex();
        shutterSpeedPosition = isWheelReversed ?
                shutterMaxIndex - shutterSpeedPosition : shutterSpeedPosition;

        String modeKey = mCamPref.getStringValue("camera_mode_setting");
        // The stored key is resolved to a display label here, and that label is later turned back
        // into a mode for the mode model.
        String currentMode = CameraMode.getMode(modeKey).getLabel();

        // Exposure compensation takes the raw wheel position, whereas sensitivity and shutter
        // speed get the enum value looked up by their position.
        mExposureCompensationDraggerModel = new ExposureCompensationDraggerModel(exposurePosition, context);
        mSensitivityDraggerModel = new SensitivityDraggerModel(Constants.SensitivityValues.forIndex(sensitivityPosition), context);
        mShutterSpeedDraggerModel = new ShutterSpeedDraggerModel(Constants.ShutterSpeedValues.forIndex(shutterSpeedPosition), context);
        mModeDraggerModel = new ModeDraggerModel(CameraMode.getModeByLabel(currentMode), context);
    }

    public void releaseModels() {
        // Only the mode model is released; the other three models are left as they are.
        if (mModeDraggerModel != null)
            mModeDraggerModel.release();
    }

    /**
     * Writes the default indices and the AUTO mode key into the preferences.
     */
    public void resetValues() {
        mCamPref.putValue("ex_index", Constants.ExposureCompValues.EXPOSURE_COMP_00.getExposureCompensationIndex());
        mCamPref.putValue("iso_index", Constants.SensitivityValues.ISO_100.getSensitivityIndex());
        mCamPref.putValue("shutter_index", Constants.ShutterSpeedValues.SHUTTER_SPEED_1_24.getShutterSpeedIndex());
        mCamPref.putValue("camera_mode_setting", CameraMode.AUTO.toString());
    }
}
