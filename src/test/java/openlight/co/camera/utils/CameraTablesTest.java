/*
 * Checks that the string arrays behind the ISO, shutter and EV wheels line up with the Constants
 * tables, and that measured ISO values and exposure times snap to a table step. It also checks
 * that CamPrefsUtils falls back for an out-of-range EV index and reads manual mode's own flash
 * key.
 */
package openlight.co.camera.utils;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import openlight.co.camera.CameraMode;
import openlight.co.camera.R;
import openlight.co.camera.TestApp;
import openlight.co.lib.content.CamPrefsFactory;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CameraTablesTest {

    @Test
    public void wheelLabelsMatchTheTables() throws Exception {
        Resources resources = TestApp.restart().getResources();
        assertEquals(Constants.SensitivityValues.values().length, resources.getStringArray(R.array.iso_value).length);
        assertEquals(Constants.ShutterSpeedValues.values().length, resources.getStringArray(R.array.shutter_value).length);
        assertEquals(Constants.ShutterSpeedValues.values().length, Constants.exposureTimes.length);
        String[] evLabels = resources.getStringArray(R.array.exposure_comp_value);
        assertEquals(Constants.ExposureCompValues.values().length, evLabels.length);
        // The label at EXPOSURE_COMP_00's position must read 0.
        assertEquals("0", evLabels[Constants.ExposureCompValues.EXPOSURE_COMP_00.ordinal()]);
    }

    @Test
    public void measuredValuesPickTheNearestStep() {
        assertEquals(Constants.SensitivityValues.ISO_140.getSensitivityIndex(), Util.getCurrentIso(150));
        assertEquals(Constants.SensitivityValues.ISO_3200.getSensitivityIndex(), Util.getCurrentIso(12800));
        // 33,000,000 ns is about 1/30 s (33.3 ms), so it picks the 1/30 step; 1 s gives index 0.
        assertEquals(Constants.ShutterSpeedValues.SHUTTER_SPEED_1_30.getShutterSpeedIndex(), Util.shutterSpeedIndex(33000000L));
        assertEquals(0, Util.shutterSpeedIndex(1000000000L));
    }

    @Test
    public void anOutOfRangeCompensationIndexGivesTheCentre() throws Exception {
        TestApp.restart();
        CamPrefsFactory.get().putValue("ex_index", 2);
        assertEquals(2, CamPrefsUtils.getExpCompIndex());
        // maxIndex() + 1 is one past the last valid index, and it returns EXPOSURE_COMP_00's
        // position instead of the stored value.
        CamPrefsFactory.get().putValue("ex_index", Constants.ExposureCompValues.maxIndex() + 1);
        assertEquals(Constants.ExposureCompValues.EXPOSURE_COMP_00.ordinal(), CamPrefsUtils.getExpCompIndex());
    }

    @Test
    public void manualModeKeepsItsOwnFlash() throws Exception {
        TestApp.restart();
        CamPrefsFactory.get().putValue("flash_setting", "flash_on");
        assertEquals("flash_on", CamPrefsUtils.getFlash());
        CamPrefsFactory.get().putValue("camera_mode_setting", CameraMode.MANUAL.toString());
        // In MANUAL the flash comes from its own key, so the flash_setting written above is not
        // seen and flash_off comes back.
        assertEquals("flash_off", CamPrefsUtils.getFlash());
    }
}
