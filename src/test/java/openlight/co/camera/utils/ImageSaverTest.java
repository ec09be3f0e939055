/*
 * Saves frames through ImageUtil.ImageSaver and reads back what it wrote. setUp restarts the app
 * and feeds a GPS fix at -33.5, 151.25, which the saver puts into the JPEG EXIF data and the YUV
 * file's GPS trailer. save() builds the saver, runs it on the test thread and asserts one
 * onComplete result. trailer() parses one LightHeader block from the bytes that follow a raw
 * frame.
 */
package openlight.co.camera.utils;

import android.Manifest;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.media.Image;
import android.os.Environment;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import ltpb.GPSData;
import ltpb.ViewPreferences;
import openlight.co.camera.CameraApp;
import openlight.co.camera.TestApp;
import openlight.co.camera.listener.OnImageSavedListener;
import openlight.co.camera.proto.CameraCaptureRequestInfo;
import openlight.co.camera.standin.LightImage;
import openlight.co.lib.exif.ExifInformation;
import openlight.co.lib.exif.ExifInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {
    private CameraApp mApp;
    /**
     * Each save appends its onComplete value here. Every test saves once, so save can expect a
     * list of exactly one result.
     */
    private final List<Boolean> mCompleted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = TestApp.restart();
        // The device has had a fix since before the first photo, which the app may read.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(-33.5);
        location.setLongitude(151.25);
        // The fix gets the current elapsed time, so it does not look stale to the code that reads
        // it.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(mApp.getSystemService(android.location.LocationManager.class)).simulateLocation(location);
    }

    @Test
    public void jpegGetsExposureBiasFocalLengthAndGps() throws Exception {
        // The time is rounded down to the whole second, because the GPS stamp only has seconds;
        // for example 1700000000789 ms becomes 1700000000000.
        long second = System.currentTimeMillis() / 1000 * 1000;
        File file = save(image(ImageFormat.JPEG, jpeg()), "L16_00001.jpg", true);
        long saved = System.currentTimeMillis();

        ExifInterface exif = new ExifInterface(file.getPath());
        // Both values come from the ExifInformation(0.5f, 35) that save passes to the builder.
        assertEquals(0.5, exif.getAttributeDouble("ExposureBiasValue", 0), 1e-6);
        assertEquals(35, exif.getAttributeInt("FocalLengthIn35mmFilm", 0));
        assertNull(new ExifInformation(file.getPath()).getDisplayableExposureTime()); // none was written
        double[] latLong = new double[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(-33.5, latLong[0], 1e-4);
        assertEquals(151.25, latLong[1], 1e-4);
        // The GPS date and time (UTC) of the moment it was saved.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long stamp = utc.parse(exif.getAttribute("GPSDateStamp") + " "
                + exif.getAttribute("GPSTimeStamp")).getTime();
        // The stamp must fall between the start of the second before the save and the moment the
        // save returned.
        assertTrue(second <= stamp && stamp <= saved);
        // The saved path must also be passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
    }

    @Test
    public void yuvIsFollowedByItsViewPreferencesAndGpsData() throws Exception {
        // A 16 x 16 YUV 420 frame takes 256 luma bytes plus 128 chroma bytes, 384 in all.
        byte[] frame = new byte[16 * 16 * 3 / 2];
        // The fill value is not zero, so the comparison below can tell frame bytes from padding.
        Arrays.fill(frame, (byte) 7);
        File file = save(image(ImageFormat.YUV_420_888, frame), "L16_00001.lri", true);

        // The .lri holds the raw frame first, then little-endian LightHeader trailers.
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        byte[] head = new byte[frame.length];
        bytes.get(head);
        assertArrayEquals(frame, head);
        // Trailer type 1 holds ViewPreferences. Daylight AWB and the 90 degree orientation come
        // from the CameraCaptureRequestInfo built in save.
        ViewPreferences viewPrefs = ViewPreferences.ADAPTER.decode(trailer(bytes, 1));
        assertEquals(ViewPreferences.AWBMode.AWB_MODE_DAYLIGHT, viewPrefs.awb_mode);
        assertEquals(ViewPreferences.Orientation.ORIENTATION_ROT90_CW, viewPrefs.orientation);
        // Trailer type 2 holds GPSData with the fix from setUp.
        assertEquals(-33.5, GPSData.ADAPTER.decode(trailer(bytes, 2)).latitude, 1e-9);
        // The two trailers must end the file, with nothing after them.
        assertEquals(0, bytes.remaining());
    }

    @Test
    public void aFailedWriteLeavesNoFile() throws Exception {
        // A frame without its plane: the write of its bytes fails.
        File file = save(new LightImage(ImageFormat.JPEG, 16, 16, 0), "L16_00002.jpg", false);
        // Neither a final .jpg nor a leftover .tmp may remain in the folder, and save has already
        // checked that onComplete reported false.
        assertEquals(Arrays.asList(), Arrays.asList(file.getParentFile().list(
                (dir, name) -> name.endsWith(".jpg") || name.endsWith(".tmp"))));
    }

    /** A 16 x 16 camera frame as the app's image reader hands it out: its bytes in one plane. */
    static Image image(int format, byte[] bytes) {
        return new LightImage(format, 16, 16, 0, LightImage.plane(bytes, 16, 1));
    }

    /** A small grey JPEG. */
    static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Saves image under DCIM/Camera with the given name, a daylight view preference and EXIF
     * values 0.5 and 35. It checks that the listener's only result equals success.
     */
    private File save(Image image, String name, boolean success) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        ViewPreferences viewPrefs = ImageUtil.getViewPrefs(new CameraCaptureRequestInfo(
                CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, 0.5f, true, 90));
        new ImageUtil.ImageSaver.ImageSaverBuilder(mApp).setImage(image).setFile(file)
                .setViewPrefs(viewPrefs).setExifInfo(new ExifInformation(0.5f, 35))
                .setSaveImageListener(new OnImageSavedListener() {
                    @Override
                    public void onSaved(String filePath, int sequenceId) {
                    }

                    @Override
                    public void onComplete(boolean success) {
                        mCompleted.add(success);
                    }
                }).buildIfComplete().run();
        // This fails if the saver completes twice or never.
        assertEquals(Arrays.asList(success), mCompleted);
        return file;
    }

    /** The body of the next LightHeader, which must be of the type. */
    private static byte[] trailer(ByteBuffer bytes, int type) {
        // A LightHeader is 32 bytes: a 4-byte "LELR" magic, an 8-byte total length, an 8-byte
        // header length, a 4-byte body length, a 1-byte type and 7 skipped bytes.
        byte[] magic = new byte[4];
        bytes.get(magic);
        assertEquals("LELR", new String(magic));
        long total = bytes.getLong();
        long header = bytes.getLong();
        byte[] body = new byte[bytes.getInt()];
        assertEquals(type, bytes.get());
        bytes.position(bytes.position() + 7);
        bytes.get(body);
        // The total length must equal header plus body, for example 32 + 40 = 72 for a 40-byte
        // body.
        assertEquals(total, header + body.length);
        return body;
    }
}
