package openlight.co.lib.exif;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

/** Reads and writes the EXIF tags of a JPEG file in place (over android.media.ExifInterface). */
public class ExifInterface {
    private static final String TAG_OFFSET_TIME = "OffsetTime";
    private static final String TAG_GPS_TIMESTAMP = "GPSTimeStamp";
    private final android.media.ExifInterface mExif;

    public ExifInterface(String path) throws IOException {
        mExif = new android.media.ExifInterface(path);
    }

    public String getAttribute(String tag) {
        return mExif.getAttribute(tag);
    }

    public double getAttributeDouble(String tag, double defaultValue) {
        return mExif.getAttributeDouble(tag, defaultValue);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return mExif.getAttributeInt(tag, defaultValue);
    }

    /**
     * Sets a tag. GPSTimeStamp may come as EXIF rationals ("13/1,5/1,27123/1000"), which
     * android.media.ExifInterface takes only as "hh:mm:ss": it is stored to the whole second.
     */
    public void setAttribute(String tag, String value) {
        if (TAG_GPS_TIMESTAMP.equals(tag) && value.contains("/")) {
            String[] rationals = value.split(",");
            long[] time = new long[rationals.length];
            for (int i = 0; i < rationals.length; i++) {
                String[] rational = rationals[i].split("/");
                time[i] = Long.parseLong(rational[0].trim()) / Long.parseLong(rational[1].trim());
            }
            value = String.format(Locale.US, "%02d:%02d:%02d", time[0], time[1], time[2]);
        }
        mExif.setAttribute(tag, value);
    }

    public void saveAttributes() throws IOException {
        mExif.saveAttributes();
    }

    /** Fills latLong with latitude and longitude in degrees; false if the file has none. */
    public boolean getLatLong(double[] latLong) {
        float[] value = new float[2];
        if (!mExif.getLatLong(value)) {
            return false;
        }
        latLong[0] = value[0];
        latLong[1] = value[1];
        return true;
    }

    /** The DateTime tag read as if it were UTC, in ms; -1 without one. */
    public long getDateTime() {
        return mExif.getDateTime();
    }

    /**
     * The instant of DateTime in ms, taking it as the device's local time unless the file holds
     * its offset; the current time when the file has no DateTime.
     */
    public long getUtcDateTime() {
        long dateTime = mExif.getDateTime();
        if (dateTime == -1) {
            return System.currentTimeMillis();
        }
        return mExif.hasAttribute(TAG_OFFSET_TIME) ? dateTime
                : dateTime - TimeZone.getDefault().getOffset(dateTime);
    }
}
