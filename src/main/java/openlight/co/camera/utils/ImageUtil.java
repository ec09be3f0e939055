/*
 * Turns camera capture settings into ViewPreferences protos and saves captured images to storage
 * on a background thread. ImageSaverBuilder gathers an image, a target file and optional extras,
 * and returns an ImageSaver once the image and file are both set. When run, ImageSaver writes the
 * image's first plane to a temp file next to the target, encrypting it if CipherManager asks for
 * that. For YUV it appends view-preference and GPS proto headers, and for a plain JPEG it adds
 * EXIF and GPS tags. It then renames the temp file into place, asks the media scanner to index it,
 * and reports the result to the listener.
 */
package openlight.co.camera.utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.media.Image;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Process;

import com.squareup.wire.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import ltpb.GPSData;
import ltpb.ViewPreferences;

import openlight.co.camera.listener.OnImageSavedListener;
import openlight.co.camera.proto.CameraCaptureRequestInfo;
import openlight.co.camera.proto.LightHeader;
import openlight.co.lib.exif.ExifInformation;
import openlight.co.lib.exif.ExifInterface;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

import static ltpb.GPSData.ProcessingMethod.PROCESSING_METHOD_FUSED;
import static ltpb.GPSData.ProcessingMethod.PROCESSING_METHOD_GPS;
import static ltpb.GPSData.ProcessingMethod.PROCESSING_METHOD_WLAN;
import static ltpb.GPSData.ReferenceAltitude.REFERENCE_ALTITUDE_SEA_LEVEL;
import static ltpb.ViewPreferences.AspectRatio.ASPECT_RATIO_16_9;
import static ltpb.ViewPreferences.AspectRatio.ASPECT_RATIO_4_3;
import static ltpb.ViewPreferences.Orientation.ORIENTATION_NORMAL;
import static ltpb.ViewPreferences.Orientation.ORIENTATION_ROT90_CCW;
import static ltpb.ViewPreferences.Orientation.ORIENTATION_ROT90_CW;

/*
Class containing helper functions for filling ViewPreferences ProtoBuffs
 and saving photos to storage
*/
public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();

    public ImageUtil() {
    }

    /**
     * Reads four fields from the capture metadata and maps each to its proto enum. For example,
     * AWB daylight, an angle of 90 and aspectRatio true give AWB_MODE_DAYLIGHT,
     * ORIENTATION_ROT90_CW and ASPECT_RATIO_4_3, while the EV offset is copied unchanged.
     */
    public static ViewPreferences getViewPrefs(CameraCaptureRequestInfo captureRequestMetadata){
        int awbMode = captureRequestMetadata.getAwbMode();
        float evOffset = captureRequestMetadata.getEvOffset();
        boolean aspectRatio = captureRequestMetadata.getAspectRatio();
        ViewPreferences.Builder vpBuilder = new ViewPreferences.Builder();
        vpBuilder.ev_offset(evOffset);
        vpBuilder.aspect_ratio(getAspectRatioValue(aspectRatio));
        vpBuilder.awb_mode(getAwbModeFromValue(awbMode));
        vpBuilder.orientation(getOrientationValue(captureRequestMetadata.getOrientationAngle()));

        return vpBuilder.build();
    }

    /*
    value: Integer value from CaptureRequest.CONTROL_AWB_MODE
     */
    private static ViewPreferences.AWBMode getAwbModeFromValue(int value){
        // Any value not listed below, such as CONTROL_AWB_MODE_OFF or CONTROL_AWB_MODE_SHADE,
        // falls back to auto.
        ViewPreferences.AWBMode result = ViewPreferences.AWBMode.AWB_MODE_AUTO;
        switch(value){
            case CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
                result = ViewPreferences.AWBMode.AWB_MODE_CLOUDY;
                break;
            case CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT:
                result = ViewPreferences.AWBMode.AWB_MODE_DAYLIGHT;
                break;
            case CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT:
                result = ViewPreferences.AWBMode.AWB_MODE_FLUORESCENT;
                break;
            case CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT:
                // Incandescent capture mode is recorded as tungsten in the proto.
                result = ViewPreferences.AWBMode.AWB_MODE_TUNGSTEN;
                break;
            case CaptureRequest.CONTROL_AWB_MODE_AUTO:
                result = ViewPreferences.AWBMode.AWB_MODE_AUTO;
                break;
        }
        return result;
    }

    /*
    * Get orientation value from sensor orientation angle
     */
    private static ViewPreferences.Orientation getOrientationValue(int sensorOrientation){
        // Only exact matches change the result, so 0, 180, 270 or any other angle all stay
        // ORIENTATION_NORMAL.
        ViewPreferences.Orientation orientation = ORIENTATION_NORMAL;
        if (sensorOrientation == 90)
            orientation = ORIENTATION_ROT90_CW;
        else if (sensorOrientation == -90)
            orientation = ORIENTATION_ROT90_CCW;

        return orientation;
    }

    /*
    * Get aspect ratio value from boolean value. 4_3 = true, 16_9 = false
     */
    private static ViewPreferences.AspectRatio getAspectRatioValue(boolean is4By3){
        // Any false input gives 16:9.
        ViewPreferences.AspectRatio aspectRatio = ASPECT_RATIO_16_9;
        if (is4By3)
            aspectRatio = ASPECT_RATIO_4_3;
        return aspectRatio;
    }

    /**
     * The pattern yields the date, one space, then the time as EXIF rationals. For example,
     * 14:05:07.250 becomes "14/1,5/1,7250/1000", meaning 7250/1000 = 7.25 seconds. setGpsTimeTags
     * splits this string at the first space.
     */
    private static final DateFormat EXIF_DATE_TIME_FORMAT
            = new SimpleDateFormat("yyyy:MM:dd H/1,m/1,sSSS/1000");
    static {
      // Formatting in GMT makes the GPS date and time stamps UTC whatever the device time zone is.
      EXIF_DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /** Returns time formatted for EXIF fields. */
    private static String toExifDateTime(long timeMillis) {
       // SimpleDateFormat keeps mutable state, so the single shared instance is locked while saver
       // threads format with it.
       synchronized(EXIF_DATE_TIME_FORMAT) {
         return EXIF_DATE_TIME_FORMAT.format(timeMillis);
        }
    }

    /**
     * Maps a Location provider name to the EXIF GPSProcessingMethod text. Other providers, such as
     * "passive", return null and the caller then writes no tag. A null provider would throw in the
     * switch, so callers check for it first.
     */
    private static String providerToProcessingMethod(String provider) {
        switch (provider) {
            case "gps": return "GPS";
            case "network": return "WLAN";
            case "fused": return "FUSED";
            default: return null;
        }
    }

    /**
     * Same mapping as providerToProcessingMethod, but to the proto enum, with null for unknown
     * providers.
     */
    private static GPSData.ProcessingMethod providerToGpsProcessingMethod(String provider) {
        switch (provider) {
            case "gps": return PROCESSING_METHOD_GPS;
            case "network": return PROCESSING_METHOD_WLAN;
            case "fused": return PROCESSING_METHOD_FUSED;
            default: return null;
        }
    }

    /**
     * Runnable that saves one image. run closes the Image inside saveImage, so each instance can
     * perform only a single save.
     */
    public static class ImageSaver implements Runnable {

        /**
         * The image to save.
         */
        private final Image mImage;
        /**
         * The file we save the image into.
         */
        private final File mFile;

        /**
         * The temp file sits in the target's directory, so the final renameTo only moves the file
         * within that directory.
         */
        private final File mTmpFile;

        /**
         * Not final because the scan callback clears it once scanning finishes.
         */
        private Context mContext;

        private final OnImageSavedListener mListener;

        private final ViewPreferences mViewPrefs;

        /**
         * Supplies the EV and focal length, which are read only when an unencrypted JPEG is
         * tagged.
         */
        private final ExifInformation mInfo;

        /**
         * Reached only through ImageSaverBuilder. The temp file is created on disk here, before
         * run. If createTempFile fails, the fallback name is the decimal hashCode of the target
         * file in the same directory, e.g. a hashCode of -123 gives "-123".
         */
        private ImageSaver(Image image, File file, Context context, OnImageSavedListener listener, ViewPreferences viewPrefs, ExifInformation info) {
            mImage = image;
            mFile = file;
            File tmpFile = null;
            try {
                tmpFile = File.createTempFile("temp", ".tmp",
                        mFile.getParentFile());
            } catch (IOException e) {
                LogUtil.w(TAG, "Couldn't use File.createTempFile(). Making our own", e);
                tmpFile = new File(mFile.getParentFile(), Integer.toString(mFile.hashCode()));
            }
            mTmpFile = tmpFile;

            // Stores the application context rather than the caller's, so a pending save does not
            // keep a shorter-lived context reachable.
            mContext = context.getApplicationContext();
            mListener = listener;
            mViewPrefs = viewPrefs;
            mInfo = info;
        }

        @Override
        public void run() {
            // Each later step can clear this flag, and the finally block reports its final value.
            boolean success = true;
            try {
                // Lowers the thread priority so file I/O and encryption compete less with camera
                // and UI threads.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                int format = mImage.getFormat();
                boolean jpeg = format == ImageFormat.JPEG;
                CipherManager cipherManager = CipherManager.get();
                // CipherManager decides per image format whether to encrypt. The key is fetched
                // only in that case, and a null key makes saveImage write plaintext.
                boolean encrypted = cipherManager.isEncrypting(format);
                PublicKey publicKey = encrypted ? cipherManager.getPublicKey() : null;
                ByteBufferWriter writer = null;
                try {
                    // Returns a writer still open just past the image data, so the headers below
                    // are appended after the pixels.
                    writer = saveImage(mImage, publicKey);
                    // Only YUV output gets the two headers: type 1 for view preferences, then type
                    // 2 for GPS.
                    if (format == ImageFormat.YUV_420_888) {
                        // Write a proto buffer header into the buffer.
                        GPSData.Builder gpsBuilder = new GPSData.Builder();
                        // With a null EXIF target, only the builder is filled, and the timestamp
                        // comes from the current clock.
                        addGpsTags(null, gpsBuilder);
                        success = appendProtoBuffs(writer, mViewPrefs, gpsBuilder.build());
                    } else {
                        success = true;
                    }
                } catch (Exception e) {
                    // Any exception from writing or encrypting lands here and marks the save as
                    // failed. The writer is still closed in the finally.
                    LogUtil.w(TAG, "Problem writing image", e);
                    success = false;
                } finally {
                    Utils.closeQuietly(writer);
                }
                // EXIF is edited in the temp file only after the writer is closed. Encrypted
                // output and non-JPEG formats are skipped because the tags are written into a
                // readable JPEG.
                if (success && jpeg && !encrypted) {
                    try {
                        ExifInterface exif = new ExifInterface(mTmpFile.getAbsolutePath());
                        String ev = mInfo.getExifEv();
                        LogUtil.d(TAG, "[EXIF] saving ev: " + ev);
                        exif.setAttribute("ExposureBiasValue", ev);
                        String focalLength = Integer.toString(mInfo.getFocalLength());
                        LogUtil.d(TAG, "[EXIF] saving focal length: " + focalLength);
                        exif.setAttribute("FocalLengthIn35mmFilm", focalLength);
                        addGpsTags(exif, null);
                        exif.saveAttributes();
                    } catch (IOException e) {
                        // An EXIF failure is only logged and leaves success true, so the image is
                        // kept without the extra tags.
                        LogUtil.w(TAG, "Problem reading EXIF", e);
                    }
                }

                // Rename to the final file
                if (!mFile.equals(mTmpFile)) {
                    // If the write or the rename fails, the temp file is deleted so no partial
                    // output is left behind, and the save counts as failed.
                    if (!success || !mTmpFile.renameTo(mFile)) {
                        LogUtil.w(TAG, "Couldn't rename " + mTmpFile + " to " + mFile);
                        mTmpFile.delete();
                        success = false;
                    }
                }

                // The scan runs only when the write and the rename both succeeded, so a failed
                // save never reaches the media store or onSaved.
                if (success) {
                    // Add the image to MediaStore so that it appears in the gallery.
                    MediaScannerConnection.scanFile(mContext, new String[] {mFile.getPath()},
                            null, new MediaScannerConnection.MediaScannerConnectionClient() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    LogUtil.i(TAG, "Scanned " + path + ":");
                                    LogUtil.i(TAG, "-> uri=" + uri);
                                    if (mListener != null) {
                                        // Reports the scanned path with a count of 1.
                                        mListener.onSaved(path, 1);
                                    }
                                    // Drops the context once the scan has finished.
                                    mContext = null; // Dereference the object
                                    try {
                                        ImageSaver.this.finalize();
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }

                                @Override
                                public void onMediaScannerConnected() {}

                            });
                }
            } finally {
                // Runs on every path, including exceptions from earlier steps. scanFile returns
                // without waiting for the scan, so onComplete can be called before onSaved.
                if (mListener != null) mListener.onComplete(success);
            }
        }

        /*
        Set GPS tags for newly-saved image
         */
        void addGpsTags(ExifInterface exifInterface, GPSData.Builder gpsBuilder) {
            // Requests a location update, then reads the manager's current location. Location tags
            // are set only if a location is returned, but time tags are always set. Either
            // argument may be null, and each setter fills only the non-null target.
            LocationManager locationManager = LocationManager.get();
            locationManager.requestLocationUpdate();
            Location location = locationManager.getLocation();
            if (location != null)
                setGpsLocationTags(exifInterface, gpsBuilder, location);
            setGpsTimeTags(exifInterface, gpsBuilder);
        }

        /**
         * Writes each available location field to whichever of the two targets is non-null.
         * Altitude, bearing, speed and provider are each added only when the Location has them.
         */
        static void setGpsLocationTags(ExifInterface exifInterface,
                                       GPSData.Builder gpsBuilder,
                                       Location location) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            if (gpsBuilder != null) {
                gpsBuilder.latitude(latitude);
                gpsBuilder.longitude(longitude);
            }
            if (exifInterface != null) {
                exifInterface.setAttribute("GPSLatitude",
                        ExifInformation.toExifSexagesimal(latitude));
                // The sign is carried by the reference letter, e.g. latitude -33.9 gives "S" and
                // longitude 151.2 gives "E".
                exifInterface.setAttribute("GPSLatitudeRef", latitude < 0 ? "S" : "N");
                exifInterface.setAttribute("GPSLongitude",
                        ExifInformation.toExifSexagesimal(longitude));
                exifInterface.setAttribute("GPSLongitudeRef", longitude < 0 ? "W" : "E");
            }
            if (location.hasAltitude()) {
                // The manager's correction for this position is subtracted from the raw altitude.
                // For example, 120 m with a correction of 30 is stored as 90 m, referenced to sea
                // level.
                float correction = LocationManager.get()
                        .correctionForLatLng(location.getLatitude(), location.getLongitude());
                double altitude = location.getAltitude() - correction;

                GPSData.Altitude altitudeValue = new GPSData.Altitude.Builder()
                        .value(altitude)
                        .ref(REFERENCE_ALTITUDE_SEA_LEVEL).build();
                if (gpsBuilder != null) {
                    gpsBuilder.altitude(altitudeValue);
                }
                if (exifInterface != null) {
                    // EXIF stores the magnitude with the sign in the ref. For example, -12.5 m is
                    // written as 12.5 with ref "1", and 0 m or more uses ref "0".
                    exifInterface.setAttribute("GPSAltitude",
                            ExifInformation.asRational(Math.abs(altitude), 100));
                    exifInterface.setAttribute("GPSAltitudeRef", altitude >= 0 ? "0" : "1");

                }
            }

            if (location.hasBearing()) {
                // The bearing is recorded against true north, matching the "T" reference in EXIF.
                double track = location.getBearing();
                GPSData.Track trackValue = new GPSData.Track.Builder()
                        .value(track)
                        .ref(GPSData.ReferenceNorth.REFERENCE_NORTH_TRUE)
                        .build();
                if (gpsBuilder != null) {
                    gpsBuilder.track(trackValue);
                }
                if (exifInterface != null) {
                    exifInterface.setAttribute("GPSTrack",
                            ExifInformation.asRational(Math.abs(track), 100));
                    exifInterface.setAttribute("GPSTrackRef", "T");
                }
            }
            if (location.hasSpeed()) {
                // Converted to km/h for both targets, e.g. 10 m/s gives 36 km/h with EXIF ref "K".
                double speed = Utils.get().metersPerSecToKmh(location.getSpeed());
                if (gpsBuilder != null) {
                    gpsBuilder.speed(speed);
                }
                if (exifInterface != null) {
                    exifInterface.setAttribute("GPSSpeed",
                            ExifInformation.asRational(Math.abs(speed), 100));
                    exifInterface.setAttribute("GPSSpeedRef", "K");
                }
            }
            String provider = location.getProvider();
            // The null check keeps the String switch in the mappers from throwing. An unknown
            // provider sets neither the proto field nor the EXIF tag.
            if (provider != null) {
                if (gpsBuilder != null) {
                    GPSData.ProcessingMethod processingMethod = providerToGpsProcessingMethod(provider);
                    if (processingMethod != null) {
                        gpsBuilder.processing_method(processingMethod);
                    }
                }
                if (exifInterface != null) {
                    String processingMethod = providerToProcessingMethod(provider);
                    if (processingMethod != null) {
                        exifInterface.setAttribute("GPSProcessingMethod", processingMethod);
                    }
                }
            }
        }

        /**
         * When writing EXIF, the time comes from the file's own UTC date time; otherwise it is the
         * current time. The proto gets whole seconds, truncated, so 1,999 ms becomes 1. The EXIF
         * date and time are the two halves of the formatted string, split at the first space.
         */
        static void setGpsTimeTags(ExifInterface exifInterface, GPSData.Builder gpsBuilder) {
            long timeMillis = (exifInterface == null) ?
                    System.currentTimeMillis() : exifInterface.getUtcDateTime();
            if (gpsBuilder != null) {
                gpsBuilder.timestamp(TimeUnit.MILLISECONDS.toSeconds(timeMillis));
            }
            if (exifInterface != null) {
                String dateTime = toExifDateTime(timeMillis);
                int space = dateTime.indexOf(' ');
                exifInterface.setAttribute("GPSDateStamp", dateTime.substring(0, space));
                exifInterface.setAttribute("GPSTimeStamp", dateTime.substring(space + 1));
            }
        }

        /**
         * Builds a label that prefers the target file name. Without a file it falls back to the
         * hash code, plus the format when an image is present.
         */
        public String getName() {
            if (mFile != null) {
                return "ImageSaver-" + mFile.getName();
            } else {
                if (mImage == null) {
                    return "ImageSaver-" + hashCode();
                } else {
                    return "ImageSaver-" + hashCode() + "-format " + mImage.getFormat();
                }
            }
        }

        /**
         * Only the first plane's buffer is written, so any other planes of a multi-plane format
         * are not read here. The returned writer stays open and the caller must close it.
         */
        private ByteBufferWriter saveImage(Image image, PublicKey cipherKey) throws IOException {
            ByteBufferWriter result;
            // The position is reset to 0 so the whole buffer is written even if it was read
            // before.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            ((Buffer) buffer).position(0);
            try {
                if (cipherKey == null) {
                    // In the plaintext path, the image bytes go straight to the temp file. If that
                    // write fails, the channel is closed before the exception is rethrown.
                    final FileChannel output = new FileOutputStream(mTmpFile).getChannel();
                    // The write moves the channel position, so appended data lands after the image.
                    try {
                        output.write(buffer);
                    } catch (IOException e) {
                        output.close();
                        throw e;
                    }
                    // Wraps the still-open channel, so later writes append to the image and close
                    // releases the file.
                    result = new ByteBufferWriter() {
                        @Override
                        public int write(ByteBuffer data) throws IOException {
                            return output.write(data);
                        }

                        @Override
                        public void close() throws IOException {
                            output.close();
                        }
                    };
                } else {
                    try {
                        // The encrypter gets the unencrypted form of the target name along with
                        // the temp file, and returns its own writer. Any failure is rethrown as an
                        // IOException.
                        String fileName = CipherManager.unencryptedName(mFile.getName());
                        result = new ImageEncipher(cipherKey, CipherManager.PKI_ALGORITHM)
                                .encrypt(buffer, fileName, mTmpFile);
                    } catch (Exception e) {
                        throw new IOException("Couldn't write encrypted file", e);
                    }
                }
            } finally {
                LogUtil.d(TAG, "Closing image");
                // The Image is closed on every path, so its buffer must not be used after this
                // method returns.
                image.close();
            }
            return result;
        }

        /**
         * Writes view preferences first, then GPS data, and stops after the first failure, so GPS
         * is never appended without the view header before it.
         */
        private boolean appendProtoBuffs(ByteBufferWriter writer, ViewPreferences viewPrefs,
                                                GPSData datum) {

            boolean success = appendProtoBuf(writer, viewPrefs, (byte) 1);
            if (success) {
                success = appendProtoBuf(writer, datum, (byte) 2);
            }
            return success;
        }

        private boolean appendProtoBuf(ByteBufferWriter writer, Message msg, byte type) {
            boolean success;
            try {
                // LightHeader wraps the message together with its type byte. Only an IOException
                // is caught, and it is reported as false.
                ByteBuffer bytes = new LightHeader(msg, type).getBuffer();
                writer.write(bytes);
                success = true;
            } catch (IOException e) {
                success = false;
                LogUtil.e(TAG, "Error appending view header", e);
            }
            return success;
        }

        /**
         * Builder class for constructing {@link ImageSaver}s.
         * <p/>
         * This class is thread safe.
         */
        public static class ImageSaverBuilder {
            private Image mImage;
            private ExifInformation mExif;
            private File mFile;
            private final Context mContext;
            private ViewPreferences mViewPrefs;
            private OnImageSavedListener mOnImageSavedListener;

            public ImageSaverBuilder(Context context) {
                mContext = context;
            }


            public synchronized ImageSaverBuilder setImage(final Image image) {
                // The image, file and view preferences setters reject null at once, while EXIF
                // info and the listener may be null.
                if (image == null) throw new NullPointerException();
                mImage = image;
                return this;
            }

            public synchronized ImageSaverBuilder setExifInfo(final ExifInformation exifInfo) {
                mExif = exifInfo;
                return this;
            }

            public synchronized ImageSaverBuilder setFile(final File file) {
                if (file == null) throw new NullPointerException();
                mFile = file;
                return this;
            }

            public synchronized ImageSaverBuilder setViewPrefs(final ViewPreferences viewPrefs) {
                if (viewPrefs == null) throw new NullPointerException();
                mViewPrefs = viewPrefs;
                return this;
            }

            public synchronized ImageSaverBuilder setSaveImageListener(OnImageSavedListener listener) {
                mOnImageSavedListener = listener;
                return this;
            }

            /**
             * Returns null until both an image and a file are set. View preferences, EXIF info and
             * the listener are not checked here.
             */
            public synchronized ImageSaver buildIfComplete() {
                if (!isComplete()) {
                    return null;
                }
                return new ImageSaver(mImage, mFile, mContext, mOnImageSavedListener, mViewPrefs, mExif);
            }

            /**
             * Returns "Unknown" until a file is set.
             */
            public synchronized String getSaveLocation() {
                return (mFile == null) ? "Unknown" : mFile.toString();
            }

            /**
             * Called only from the synchronized buildIfComplete, so both fields are read under the
             * same lock as the setters.
             */
            private boolean isComplete() {
                return mImage != null && mFile != null;
            }
        }
    }
}
