/*
 * Builds a serializable record of one image's metadata. The path constructor takes the file name
 * and size, then either reads EXIF tags from a JPEG through ExifInterface or, for any other file,
 * uses the last-modified time shifted to local time. The second constructor sets only EV and focal
 * length. Static helpers turn coordinates into degree/minute/second rationals, numbers into n/d
 * strings and exposure times into display text. Most setters are private, so the only fields that
 * can change after construction are shutter speed and dimension.
 */
package openlight.co.lib.exif;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.TimeZone;

import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

public class ExifInformation implements Serializable {
    private static final String TAG = Utils.safeTag(ExifInformation.class);
    public static final double NO_EXPOSURE = 0.0;
    /**
     * Sentinel for EV. mEv holds it until a constructor sets a real value.
     */
    public static final float NO_EV = 1000;
    public static final int NO_FOCAL_LENGTH = 0;
    /**
     * Sentinel outside any valid latitude or longitude. Both coordinates keep it when no GPS
     * position is read.
     */
    public static final double NO_COORD = 1000;
    public static final int NO_ISO = 0;
    public static final float NO_SHUTTER = 0.0F;
    /**
     * Denominator for EV rationals, so EV is stored in sixths: 0.5 becomes "3/6".
     */
    private static final int EV_SCALE_FACTOR = 6;
    /**
     * Natural log of 2, used to turn Math.log into a base-2 logarithm in getExifShutterSpeedValue.
     */
    private static final double LOG2 = Math.log(2.0);

    private long mCreationDate;
    private long mFileSize;
    private float mEv = NO_EV;
    private float mShutterSpeedValue = 0;
    private int mIso;
    private String mWb;
    private String mHdr;
    private String mBokeh;
    private String mDenoise;
    private String mFlash;
    private String mName;
    private int mFocalLength;
    private String mImagePath;
    private String mDimension;
    private double mExposureTime;
    private double mLatitude = NO_COORD;
    private double mLongitude = NO_COORD;

    /**
     * Cached formatter
     */
    private static final DecimalFormat s2dpFormat;

    static {
        // Uses the default locale with zero to two fraction digits, so 2.0 prints as "2" and 1.456
        // as "1.46".
        s2dpFormat = (DecimalFormat) NumberFormat.getNumberInstance();
        s2dpFormat.setMinimumFractionDigits(0);
        s2dpFormat.setMaximumFractionDigits(2);
    }

    public ExifInformation(String imagePath) throws IOException {
        File file = new File(imagePath);
        setName(file.getName());
        setImagePath(imagePath);
        setFileSize(file.length());

        // Only JPEGs are read for EXIF tags. Other files get just name, size and a date.
        if (Utils.isJpeg(imagePath)) {
            ExifInterface exif = new ExifInterface(imagePath);
            long dateTime = exif.getDateTime();
            LogUtil.d(TAG, "[EXIF] read dateTime: " + new Date(dateTime));
            setCreationDate(dateTime);

            String iso = exif.getAttribute("ISOSpeedRatings");
            LogUtil.d(TAG, "[EXIF] read ISO: " + iso);
            // ISO falls back to 100 when the tag is missing, empty or not an integer.
            int isoNum = 100;
            if (!TextUtils.isEmpty(iso)) {
                try {
                    isoNum = Integer.parseInt(iso);
                } catch (NumberFormatException e) {
                    // Unparsable value: keep the default.
                    LogUtil.w(TAG, "Couldn't parse ISO: " + iso);
                }
            }
            setIso(isoNum);

            String flash = exif.getAttribute("Flash");
            LogUtil.d(TAG, "[EXIF] read flash: " + flash);
            setFlash(flash);

            String whiteBalance = exif.getAttribute("WhiteBalance");
            LogUtil.d(TAG, "[EXIF] read wb: " + whiteBalance);
            setWb(whiteBalance);

            // HDR, bokeh and denoise get fixed strings here instead of values read from EXIF.
            setHdr("hdr +2");

            double exposureTime = exif.getAttributeDouble("ExposureTime", 0);
            // A zero result (tag missing) leaves mExposureTime at 0, which equals NO_EXPOSURE, so
            // the displayable exposure time is null.
            if (exposureTime != 0.0) {
                LogUtil.d(TAG, "[EXIF] read exposure time: " + exposureTime);
                setExposureTime(exposureTime);
            }

            String ev = exif.getAttribute("ExposureBiasValue");
            // When there is no ExposureBiasValue, SubSecTimeDigitized is read as a number of
            // sixths. For example "3" becomes "3/6", which parses to 0.5.
            if (null == ev) {
                final String evExtra = exif.getAttribute("SubSecTimeDigitized");
                final int evExtraInt = (null == evExtra) ? 0 : (int) Float.parseFloat(evExtra);
                ev = evExtraInt + "/" + EV_SCALE_FACTOR;
            }
            LogUtil.d(TAG, "[EXIF] read ev: " + ev);
            setEvFromExif(ev);

            // A missing tag gives a focal length of 28.
            int focalLength = exif.getAttributeInt("FocalLengthIn35mmFilm", 28);
            LogUtil.d(TAG, "[EXIF] read focal length: " + focalLength);
            setFocalLength(focalLength);

            setBokeh("bokeh +10");

            setDenoise("denoise +5");

            double[] latlong = new double[2];
            // Latitude and longitude are set only when getLatLong reports success. Otherwise both
            // stay NO_COORD.
            if (exif.getLatLong(latlong)) {
                setLatitude(latlong[0]);
                setLongitude(latlong[1]);
            }
        } else {
            long creationDate = new File(imagePath).lastModified();
            // Adds the default zone's offset at that instant to the UTC millis. Under UTC+2 this
            // adds 7,200,000 ms.
            creationDate += TimeZone.getDefault().getOffset(creationDate);
            setCreationDate(creationDate);
        }
    }

    /**
     * Every other field keeps its default: path and name null, coordinates NO_COORD, ISO 0.
     */
    public ExifInformation(final float ev, final int focalLength) {
        setEv(ev);
        setFocalLength(focalLength);
    }


    /**
     * @param coord coordinate value to convert.
     * @return String representing rational values of the D/M/S conversion.
     */
    public static String toExifSexagesimal(double coord) {
        // Degrees lose their sign and seconds are cut to hundredths. For 45.5125: deg 45, minutes
        // 30.75 giving 30, seconds 45.0, so the result is "45/1,30/1,4500/100".
        float[] values = toDMS(coord);
        int d = Math.abs((int) values[0]);
        int m = (int) values[1];
        int s = (int) (values[2] * 100);

        return d + "/1," + m + "/1," + s + "/100";
    }


    /**
     * Straightforward decimal to D/M/S conversion.
     *
     * @param coord coordinate value to convert.
     * @return Array rapresenting D,M,S components.
     */
    static public float[] toDMS(final double coord) {
        // Works on the absolute value so minutes and seconds come out non-negative. Only the
        // degree component carries the sign.
        double absCoord = coord >= 0 ? coord : -coord;
        int deg = (int) absCoord;
        double dms = (absCoord - deg) * 60;
        int min = (int) dms;
        float sec = (float) (dms - min) * 60;
        return new float[]{coord < 0 ? -deg : deg, min, sec};
    }

    /**
     * Represent a float value as an exif rational string (n/d).
     *
     * @param val input value needs to be rappresented as rational.
     * @param pre denominator of the rational: 100 means x/100, 1000 means x/1000..
     * @return String rappresenting a rational.
     */
    public static String asRational(final double val, final int pre) {
        // Math.rint rounds halves to even. For val 0.25 and pre 6: 1.5 rounds to 2, giving "2/6".
        return (int) Math.rint(val * pre) + "/" + pre;
    }

    public long getCreationDate() {
        return mCreationDate;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public float getEv() {
        return mEv;
    }

    /**
     * EV is scaled to sixths, so an EV of -1.0 becomes "-6/6".
     */
    public String getExifEv() {
        return asRational(mEv, EV_SCALE_FACTOR);
    }

    public int getIso() {
        return mIso;
    }

    public String getExifShutterSpeedValue() {
        // Zero means no shutter speed was set, and the result is null.
        if (mShutterSpeedValue == 0) {
            return null;
        }
        // Gives the APEX value log2(1/t) in thousandths. For 0.008 s, log2(125) ≈ 6.9658, so the
        // result is "6966/1000".
        return asRational(Math.log(1 / mShutterSpeedValue) / LOG2, 1000);
    }

    public void setShutterSpeedValue(final float shutterSpeedValue) {
        mShutterSpeedValue = shutterSpeedValue;
    }

    public String getWb() {
        return mWb;
    }

    public String getDimension() {
        return mDimension;
    }
    public void setDimension(String dim) {
        mDimension = dim;
    }

    public String getHdr() {
        return mHdr;
    }

    public String getBokeh() {
        return mBokeh;
    }

    public String getDenoise() {
        return mDenoise;
    }

    public String getFlash() {
        return mFlash;
    }

    public String getName() {
        return mName;
    }

    public int getFocalLength() {
        return mFocalLength;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public double getExposureTime() {
        return mExposureTime;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getDisplayableExposureTime() {
        return displayableExposureTime(mExposureTime);
    }

    private void setCreationDate(final long value) {
        mCreationDate = value;
    }

    private void setFileSize(final long value) {
        mFileSize = value;
    }

    private void setEv(final float ev) {
        mEv = ev;
    }

    private void setEvFromExif(final String evAsRationalString) {
        // Converts a rational string to a float, so "5/6" is stored as about 0.8333.
        setEv(parseRational(evAsRationalString));
    }

    private void setIso(final int iso) {
        mIso = iso;
    }

    private void setWb(final String value) {
        mWb = value;
    }

    private void setHdr(final String value) {
        mHdr = value;
    }

    private void setBokeh(final String bokeh) {
        mBokeh = bokeh;
    }

    private void setDenoise(final String denoise) {
        mDenoise = denoise;
    }

    private void setFlash(final String flash) {
        mFlash = flash;
    }

    private void setName(final String name) {
        mName = name;
    }

    private void setFocalLength(final int focalLength) {
        mFocalLength = focalLength;
    }

    private void setImagePath(final String imagePath) {
        mImagePath = imagePath;
    }

    private void setExposureTime(final double exposureTime) {
        mExposureTime = exposureTime;
    }

    private void setLatitude(final double latitude) {
        mLatitude = latitude;
    }

    private void setLongitude(final double longitude) {
        mLongitude = longitude;
    }

    /**
     * Given a floating point number parsed from EXIF, return a nice string to display in the UI.
     *
     * @param exposureTime time of exposure.
     * @return A displayable exposure time, or null for NO_EXPOSURE.
     */
    public static String displayableExposureTime(double exposureTime) {
        // Zero is the "no exposure" sentinel and gives null rather than text.
        if (exposureTime == NO_EXPOSURE) {
            return null;
        }
        // Times of 0.3 s or more print as decimals, so 0.5 gives "0.5". Shorter times print as a
        // rounded reciprocal: 0.004 gives "1/250".
        if (exposureTime >= 0.3) {
            // The cached DecimalFormat is shared and DecimalFormat is not thread-safe, so each
            // format call locks on it.
            synchronized (s2dpFormat) {
                return s2dpFormat.format(exposureTime);
            }
        }
        return "1/" + Integer.toString((int) Math.round(1.0 / exposureTime));
    }

    /**
     * EV exif strings have format EV+N / EV+D, being N numerator and D denominator (e.g. 5/6).
     */
    private static float parseRational(final String rational) {
        // A value with no slash or with denominator "1" is parsed directly: "1.5" gives 1.5 and
        // "2/1" gives 2. Otherwise the numerator is divided by the denominator.
        final String[] vals = rational.split("/");
        return (1 == vals.length || "1".equals(vals[1]))
                ? Float.parseFloat(vals[0])
                : Float.parseFloat(vals[0]) / Float.parseFloat(vals[1]);
    }
}
