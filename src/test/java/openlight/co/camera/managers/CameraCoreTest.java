/*
 * Opens the camera through ImageManager on the Light camera classes installed in setUp, then
 * checks the jobs built on it. These are the repeating preview request and its per-frame result,
 * the stacked flag of a plain request, the files a single and a burst capture write, the exposure
 * values each photo mode puts into the preview request, the focus callbacks, and the zoom relative
 * to the lens in use. Each test runs between openCamera and closeCamera. All asynchronous work is
 * driven by idle(), which pumps the camera background looper and the main looper in turn.
 */
package openlight.co.camera.managers;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import openlight.co.camera.AutoFitTextureView;
import openlight.co.camera.CameraApp;
import openlight.co.camera.CameraInfo;
import openlight.co.camera.CameraMode;
import openlight.co.camera.listener.FocusListener;
import openlight.co.camera.managers.capture.CaptureManager;
import openlight.co.camera.managers.focus.FocusManager;
import openlight.co.camera.managers.image.ImageManager;
import openlight.co.camera.managers.zoom.ZoomManager;
import openlight.co.camera.standin.LightCamera;
import openlight.co.camera.standin.LightCaptureSessionShadow;
import openlight.co.camera.utils.CameraState;
import openlight.co.camera.utils.Constants;
import openlight.co.camera.utils.MediaFileManager;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lightsdk.camera2.Light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera jobs on the Light camera stand-in: preview, a capture in AUTO, the values of each
 * photo mode, a focus scan and the zoom on the lens in use.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraCoreTest {
    private final CameraApp mApp = (CameraApp) RuntimeEnvironment.getApplication();
    private CameraManager mCameraManager;
    /**
     * Image folder, read before each test; capture() compares its listing before and after.
     */
    private File mFolder;

    @Before
    public void openCamera() {
        mFolder = new File(MediaFileManager.get().getImagePath());
        LightCamera.install(mApp);
        Light.init(mApp);
        AutoFitTextureView textureView = new AutoFitTextureView(mApp);
        textureView.setSurfaceTexture(new SurfaceTexture(0));
        CameraState.get().setAutoFitTextureView(textureView);
        mCameraManager = ImageManager.get();
        // Registers ImageManager as the global camera manager before the mode is set and the
        // camera opens.
        CameraManager.set(mCameraManager);
        mCameraManager.updateCameraMode(CameraMode.AUTO);
        // The background thread must be running before openCamera, whose posted work the idle()
        // that follows pumps on that thread's looper.
        mCameraManager.startBackgroundThread();
        mCameraManager.openCamera();
        idle();
    }

    @After
    public void closeCamera() {
        // Closes the camera before stopping the background thread, the reverse of the order that
        // openCamera needs.
        mCameraManager.closeCamera();
        mCameraManager.stopBackgroundThread();
    }

    @Test
    public void cameraOpensAndPreviewRepeats() {
        // last() is the most recent capture session, and its repeating request is the preview.
        CaptureRequest preview = LightCaptureSessionShadow.last().getRepeatingRequest();
        assertNotNull(preview);
        assertTrue(CameraState.get().isCameraOpen());
        assertNotNull(mCameraManager.getCaptureResultPerFrame());
        // tick delivers one preview frame; after idling, the per-frame result must carry the
        // preview request.
        LightCaptureSessionShadow.last().tick();
        idle();
        assertEquals(preview, mCameraManager.getCaptureResultPerFrame().getRequest());
    }

    @Test
    public void aRequestWithoutTheStackedStateIsNotStacked() throws Exception {
        // The open CameraDevice is a private field, so it is read by reflection.
        CameraDevice device = ReflectionHelpers.getField(mCameraManager, "mCameraDevice");
        assertFalse(openlight.co.lightsdk.camera2.CaptureRequest.isStackedCaptureEnabled(
                device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).build()));
    }

    @Test
    public void captureInAutoWritesJpegAndLriPair() throws Exception {
        List<String> names = capture("burst_off");
        // The base name is the first new file without its extension; the sorted list must be
        // exactly its .jpg followed by its .lri.
        String base = names.get(0).substring(0, names.get(0).lastIndexOf('.'));
        assertEquals(List.of(base + ".jpg", base + ".lri"), names);
        byte[] jpeg = Files.readAllBytes(new File(mFolder, base + ".jpg").toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // the Y plane, then the view preferences and GPS headers
        assertTrue(new File(mFolder, base + ".lri").length() > 1600 * 1200);
    }

    @Test
    public void burstWritesOnePairAFrame() throws Exception {
        List<String> names = capture("burst_3");
        // burst_3 gives three frames of two files each; after sorting, each .jpg is directly
        // followed by the .lri of the same base.
        assertEquals(6, names.size());
        for (int i = 0; i < 6; i += 2) {
            assertEquals(names.get(i).replace(".jpg", ".lri"), names.get(i + 1));
        }
    }

    @Test
    public void eachPhotoModeBuildsItsValues() {
        Prefs prefs = CamPrefsFactory.get();
        // Stores wheel indices for ISO step 2, shutter step 4 and the highest EV step; the
        // expected values below are read from the same tables.
        prefs.putValue("iso_index", 2);
        prefs.putValue("shutter_index", 4);
        prefs.putValue("ex_index", Constants.ExposureCompValues.maxIndex());
        int iso = Constants.SensitivityValues.forIndex(2).getSensitivityVal();
        long shutter = Constants.exposureTimes[4];
        int ev = Constants.ExposureCompValues.forIndex(Constants.ExposureCompValues.maxIndex()).getExposureCompensationVal();
        // maxIndex()/2 is the middle EV step, for example 6 when maxIndex() is 12, and MANUAL uses
        // it in place of the stored step.
        int middleEv = Constants.ExposureCompValues.forIndex(Constants.ExposureCompValues.maxIndex() / 2)
                .getExposureCompensationVal();

        CaptureRequest auto = previewIn(CameraMode.AUTO);
        // AUTO leaves both the ISO and shutter ranges at zero and applies only the stored EV.
        assertArrayEquals(new Object[]{0, 0, 0L, 0L, ev}, ranges(auto));

        CaptureRequest shutterPriority = previewIn(CameraMode.SHUTTER);
        // SHUTTER pins the shutter range and the exposure time to the stored shutter value and
        // leaves ISO at zero.
        assertArrayEquals(new Object[]{0, 0, shutter, shutter, ev}, ranges(shutterPriority));
        assertEquals(shutter, (long) shutterPriority.get(CaptureRequest.SENSOR_EXPOSURE_TIME));

        CaptureRequest isoPriority = previewIn(CameraMode.ISO);
        // ISO pins the ISO range and the sensitivity to the stored value, and lets the shutter
        // range run from 0 to exposureTimes[0].
        assertArrayEquals(new Object[]{iso, iso, 0L, Constants.exposureTimes[0], ev}, ranges(isoPriority));
        assertEquals(iso, (int) isoPriority.get(CaptureRequest.SENSOR_SENSITIVITY));

        CaptureRequest manual = previewIn(CameraMode.MANUAL);
        // MANUAL pins both ranges and ignores the stored EV, using the middle step instead.
        assertArrayEquals(new Object[]{iso, iso, shutter, shutter, middleEv}, ranges(manual));
        assertEquals(shutter, (long) manual.get(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(iso, (int) manual.get(CaptureRequest.SENSOR_SENSITIVITY));
    }

    @Test
    public void focusTriggerEndsInSuccessCallback() {
        List<String> calls = new ArrayList<>();
        FocusManager.get().setFocusListener(new FocusListener() {
            @Override
            public void focusCompleted() {
                calls.add("completed");
            }

            @Override
            public void focusFailed() {
                calls.add("failed");
            }

            @Override
            public void focusStarted() {
                calls.add("started");
            }
        });
        FocusManager.get().startFocus();
        idle();
        // FocusManager is shared, so the listener is cleared before later tests can append to this
        // list.
        FocusManager.get().setFocusListener(null);
        assertEquals(List.of("started", "completed"), calls);
    }

    @Test
    public void zoomBetweenMiddleLensesIsRelativeToTheLensInUse() {
        CameraInfo info = CameraInfo.get();
        float[] lenses = info.getLensesFocalLengths();
        // Four known lenses replace the device's focal lengths so the result is fixed; the finally
        // block restores them and resets the zoom.
        ReflectionHelpers.setField(info, "mFocalLengths", new float[]{2.8f, 7.0f, 15.0f, 28.0f});
        try {
            // 84 is level 3: past the 7 mm lens (2.5), short of the 15 mm one.
            CamPrefsFactory.get().putValue("zoom_value", 84f);
            ZoomManager.get().calculateZoomLevelFromPreference();
            // Relative to the 7 mm lens, level 3 becomes 3 / 2.5 = 1.2.
            assertEquals(1.2f, ZoomManager.get().getTempZoomLevel(), 1e-4f);
        } finally {
            ReflectionHelpers.setField(info, "mFocalLengths", lenses);
            ZoomManager.get().setZoomToDefault();
        }
    }

    /**
     * Runs one capture with the given burst mode and returns the files it added to the folder,
     * sorted. It polls up to 1000 times with 10 ms sleeps, about 10 s in all. Polling stops once
     * CaptureManager is idle and no image reader is still pending, since the files are written off
     * the test thread.
     */
    private List<String> capture(String burstMode) throws InterruptedException {
        List<String> before = List.of(mFolder.list());
        CamPrefsFactory.get().putValue("burst_mode", burstMode);
        mCameraManager.captureStart();
        for (int i = 0; i < 1000 && !(CaptureManager.get().isIdle() && mCameraManager.getPendingReaderReferences() == 0); i++) {
            idle();
            Thread.sleep(10);
        }
        List<String> names = new ArrayList<>(List.of(mFolder.list()));
        names.removeAll(before);
        // sort(null) uses natural string order, which puts x.jpg before x.lri.
        names.sort(null);
        return names;
    }

    private CaptureRequest previewIn(CameraMode mode) {
        // Reads the newest session's repeating request only after the mode change has been pumped
        // through both loopers.
        mCameraManager.setCameraMode(mode);
        idle();
        return LightCaptureSessionShadow.last().getRepeatingRequest();
    }

    /** ISO range, shutter range (co.light.*) and EV of a request. */
    private static Object[] ranges(CaptureRequest request) {
        // Values come back boxed and are compared with equals, so the expected shutter entries
        // must be longs (0L) and the ISO entries ints.
        return new Object[]{
                request.get(new CaptureRequest.Key<>("co.light.iso_range_min", int.class)),
                request.get(new CaptureRequest.Key<>("co.light.iso_range_max", int.class)),
                request.get(new CaptureRequest.Key<>("co.light.shutter_range_min", long.class)),
                request.get(new CaptureRequest.Key<>("co.light.shutter_range_max", long.class)),
                request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)};
    }

    /**
     * Five rounds of background looper then main looper let work posted back and forth between the
     * two threads settle; a chain longer than five hops would not finish.
     */
    private void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(mCameraManager.getCameraBackgroundHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
