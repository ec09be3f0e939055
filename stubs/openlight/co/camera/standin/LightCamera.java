package openlight.co.camera.standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Light camera device: a Light phone (Build.MANUFACTURER "Light") with one back
 * camera of three lenses, added through Robolectric's camera manager. It makes the frames (a
 * plain grey picture as JPEG bytes or YUV planes) and the capture results (exposure, sensitivity,
 * 3A states, the co.light.* vendor keys and the co.openlight.* assist hints of the place set by
 * place()) that LightCaptureSessionShadow hands back for each request.
 */
public final class LightCamera {
    /** The id of the back camera. */
    public static final String CAMERA_ID = "0";
    private static final int FORMAT_BLOB = 0x21;
    private static final Rect ACTIVE_ARRAY = new Rect(0, 0, 4160, 3120);
    private static final long AUTO_EXPOSURE_NS = 20_000_000L;
    private static final int AUTO_SENSITIVITY = 200;
    private static final int PLAIN_GREY = 0xFF808080;

    private static volatile boolean sDark, sOnTripod, sShaking, sPlainSurface;

    private LightCamera() {
    }

    /**
     * Where the phone is: in the dark, on a tripod, in a shaking hand, or before a plain surface
     * that AF finds nothing to lock on. The hints come in each result; AF fails on a plain surface.
     */
    public static void place(boolean dark, boolean onTripod, boolean shaking, boolean plainSurface) {
        sDark = dark;
        sOnTripod = onTripod;
        sShaking = shaking;
        sPlainSurface = plainSurface;
    }

    /** Makes this run a Light device with its back camera, as the phone would be at start. */
    public static void install(Context context) {
        place(false, false, false, false);
        ShadowBuild.setManufacturer("Light");
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(characteristics);
        c.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{2.8f, 7.0f, 15.0f});
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, ACTIVE_ARRAY);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        c.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        c.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 1_000_000_000L));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        c.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{0, 1, 2, 3, 5, 6});
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3, 4});
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        StreamConfigurationMap map = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(FORMAT_BLOB, new Size(1600, 1200))
                .addOutputSize(FORMAT_BLOB, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1600, 1200))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                .addOutputSize(new Size(1920, 1080))
                .addOutputSize(new Size(1440, 1080))
                .build();
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        ShadowCameraManager manager = shadowOf((android.hardware.camera2.CameraManager)
                context.getSystemService(Context.CAMERA_SERVICE));
        manager.addCamera(CAMERA_ID, characteristics);
    }

    /** The 3A state of one session, which moves one step a frame. */
    static final class State {
        private long mFrame;
        private int mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;

        long nextFrame() {
            return mFrame++;
        }

        /** AF: a trigger starts a scan that locks on the next frame; a cancel makes it inactive. */
        int af(CaptureRequest request) {
            Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            Integer mode = request.get(CaptureRequest.CONTROL_AF_MODE);
            if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                mAfState = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
            } else if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
                mAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            } else if (mAfState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                mAfState = sPlainSurface ? CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                        : CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
            } else if (mAfState == CaptureResult.CONTROL_AF_STATE_INACTIVE && mode != null
                    && (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    || mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                mAfState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
            }
            return mAfState;
        }

        /** AE: a precapture trigger is answered on the next frame by convergence; a lock holds. */
        int ae(CaptureRequest request) {
            Integer trigger = request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
            if (trigger != null && trigger == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START) {
                return CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
            }
            return Boolean.TRUE.equals(request.get(CaptureRequest.CONTROL_AE_LOCK))
                    ? CaptureResult.CONTROL_AE_STATE_LOCKED : CaptureResult.CONTROL_AE_STATE_CONVERGED;
        }
    }

    static long timestampOf(long frame) {
        return 1_000_000_000L + frame * 33_333_333L;
    }

    /** Writes one plain frame to the surface if an ImageReader owns it. */
    static void writeFrame(Surface surface, CaptureRequest request, long timestamp) {
        ImageReader reader = LightImageReaderShadow.readerOf(surface);
        if (reader == null) {
            return; // a preview texture: nothing to hand out
        }
        int w = reader.getWidth();
        int h = reader.getHeight();
        LightImage image;
        if (reader.getImageFormat() == ImageFormat.JPEG) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(PLAIN_GREY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Byte quality = request.get(CaptureRequest.JPEG_QUALITY);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality != null ? quality : 95, out);
            image = new LightImage(ImageFormat.JPEG, w, h, timestamp, LightImage.plane(out.toByteArray(), 0, 0));
        } else {
            byte[] luma = new byte[w * h];
            byte[] chroma = new byte[(w / 2) * (h / 2)];
            Arrays.fill(luma, (byte) 126);
            Arrays.fill(chroma, (byte) 128);
            image = new LightImage(reader.getImageFormat(), w, h, timestamp, LightImage.plane(luma, w, 1),
                    LightImage.plane(chroma, w / 2, 1), LightImage.plane(chroma, w / 2, 1));
        }
        LightImageReaderShadow.deliver(reader, image);
    }

    /**
     * The result of one request: every setting of the request (vendor keys too) comes back,
     * with the exposure that AE chose within the request's ranges and the 3A states.
     */
    static TotalCaptureResult result(String cameraId, CaptureRequest request, State state, int sequence,
                                     long frame, long timestamp) {
        TotalCaptureResult result = new TotalCaptureResult(cameraId, new CameraMetadataNative(), request,
                sequence, frame, null, -1, new PhysicalCaptureResultInfo[0]);
        CameraMetadataNative settings = ReflectionHelpers.getField(request, "mLogicalCameraSettings");
        CameraMetadataNative values = ReflectionHelpers.getField(result, "mResults");
        Map<Object, Object> from = ReflectionHelpers.getField(Shadow.extract(settings), "characteristics");
        Map<Object, Object> to = ReflectionHelpers.getField(Shadow.extract(values), "characteristics");
        to.putAll(from);

        long exposure = AUTO_EXPOSURE_NS;
        int sensitivity = AUTO_SENSITIVITY;
        Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
        if (aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_OFF) {
            exposure = valueOr(request.get(CaptureRequest.SENSOR_EXPOSURE_TIME), exposure);
            sensitivity = valueOr(request.get(CaptureRequest.SENSOR_SENSITIVITY), sensitivity);
        } else {
            // AE keeps exposure x sensitivity for the scene, shifted by the compensation (1/6 EV
            // steps), and holds to the co.light ranges where they are set.
            double light = AUTO_EXPOSURE_NS * (double) AUTO_SENSITIVITY
                    * Math.pow(2, valueOr(request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION), 0) / 6.0);
            long shutterMax = valueOr(request.get(vendorKey("co.light.shutter_range_max", long.class)), 0L);
            int isoMax = valueOr(request.get(vendorKey("co.light.iso_range_max", int.class)), 0);
            if (shutterMax > 0) {
                exposure = Math.max(valueOr(request.get(vendorKey("co.light.shutter_range_min", long.class)), 0L),
                        Math.min(shutterMax, exposure));
                sensitivity = (int) Math.round(light / exposure);
            }
            if (isoMax > 0) {
                sensitivity = Math.max(valueOr(request.get(vendorKey("co.light.iso_range_min", int.class)), 0),
                        Math.min(isoMax, (int) Math.round(light / exposure)));
                if (shutterMax <= 0) exposure = Math.round(light / sensitivity);
            }
        }
        values.set(CaptureResult.SENSOR_EXPOSURE_TIME, exposure);
        values.set(CaptureResult.SENSOR_SENSITIVITY, sensitivity);
        values.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        values.set(CaptureResult.CONTROL_AE_STATE, state.ae(request));
        values.set(CaptureResult.CONTROL_AF_STATE, state.af(request));
        values.set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED);
        values.set(hint("low_light_assist"), (byte) (sDark ? 1 : 0));
        values.set(hint("tripod_assist"), (byte) (sOnTripod ? 1 : 0));
        values.set(hint("hand_shake_assist"), (byte) (sShaking ? 1 : 0));
        return result;
    }

    private static <T> CaptureRequest.Key<T> vendorKey(String name, Class<T> type) {
        return new CaptureRequest.Key<>(name, type);
    }

    private static CaptureResult.Key<Byte> hint(String name) {
        return new CaptureResult.Key<>("co.openlight." + name, byte.class);
    }

    private static <T> T valueOr(T value, T otherwise) {
        return value != null ? value : otherwise;
    }
}
