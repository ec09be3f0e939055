package openlight.co.camera;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The mode catalogue: the preference string and both wheel labels lead back to the mode, and the
 * wheel index is the enabled modes' order.
 */
public class CameraModeTest {

    @Test
    public void preferenceValueAndLabelsRoundTrip() {
        for (CameraMode mode : CameraMode.getEnabledModes()) {
            assertEquals(mode, CameraMode.getMode(mode.toString()));
            assertEquals(mode, CameraMode.getModeByLabel(mode.getLabel()));
            assertEquals(mode, CameraMode.getModeByLabel(mode.getShortLabel()));
            assertEquals(mode, CameraMode.forIndex(CameraMode.indexForMode(mode)));
        }
        assertEquals(CameraMode.getEnabledModes().size() - 1, CameraMode.getMaxIndex());
        assertEquals(CameraMode.AUTO, CameraMode.getMode(null));
    }
}
