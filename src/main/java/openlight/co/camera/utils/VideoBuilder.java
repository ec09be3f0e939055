/*
 * Sets up a MediaRecorder for camera2 video recording, sized and named from the "video_format"
 * preference. VBuilders gathers the device, session and characteristics through chained setters,
 * and buildIfComplete creates the VideoBuilder. A caller may call setOutputFile, then calls
 * setUpMediaRecorder and takes the prepared recorder from getMediaRecorder. setOutputFile only has
 * an effect if it comes before setUpMediaRecorder, since that is where the path is read.
 */
package openlight.co.camera.utils;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Size;

import java.io.File;
import java.io.IOException;

import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.LogUtil;

public class VideoBuilder {

    /**
     * Resolves to the simple name of the runtime class; it is used only in the log line for the
     * fallback size.
     */
    private final String TAG = getClass().getSimpleName();
    private final CameraDevice mCameraDevice;
    private final MediaRecorder mMediaRecorder;
    private final CameraCharacteristics mCharacteristics;
    private final Context mContext;

    /**
     * Stays null until setOutputFile is called; null or empty makes setup build a timestamped name
     * instead.
     */
    private String mNextVideoAbsolutePath;

    /**
     * Holds the "video_format" value, which is read both in setUpMediaRecorder and again in
     * getVideoModeSupportSize.
     */
    private final Prefs mCameraPref = CamPrefsFactory.get();

    VideoBuilder(CameraDevice cameraDevice, CameraCaptureSession videoCaptureSession, CameraCharacteristics characteristics, Context context) {
        // Each VideoBuilder creates and owns its own MediaRecorder, so separate builders never
        // share a recorder.
        this.mCameraDevice = cameraDevice;
        //make media recorder
        mMediaRecorder = new MediaRecorder();
        this.mCharacteristics = characteristics;
        this.mContext = context;
    }

    /** The recorder that setUpMediaRecorder sets up. */
    public MediaRecorder getMediaRecorder() {
        return mMediaRecorder;
    }

    /** The file to record to, in place of the one setUpMediaRecorder would name. */
    public void setOutputFile(String path) {
        mNextVideoAbsolutePath = path;
    }

    public void setUpMediaRecorder() throws IOException {
        // A null device, or characteristics with no stream map, makes the method return quietly
        // without preparing, and the caller gets no exception.
        if (mCameraDevice == null) {
            //cancel
            return;
        }
        //step 1 read camera id
        final String cameraId = mCameraDevice.getId();
        //step 2 get stream configuration map from characteristics
        final StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) { //no supported
            //cancel
            return;
        }
        //step 3 read video size from setting and camera id
        final String format = mCameraPref.getStringValue("video_format");
        // The candidate sizes are the ones the camera can stream to a MediaRecorder surface.
        final Size size = getVideoModeSupportSize(map.getOutputSizes(MediaRecorder.class));
        LogUtil.e("Video","what is actual video size "+size.toString());
        try {
            // The camera id is parsed as an int; a non-numeric id throws NumberFormatException, a
            // RuntimeException that is caught below along with a missing profile, so setup
            // continues.
            CamcorderProfile profile = CamcorderProfile
                    .get(Integer.parseInt(cameraId), getCamcorder(format));
            LogUtil.e("Video","What is frame rate "+profile.videoFrameRate);
            LogUtil.e("Video","What is audio bit rate "+profile.audioBitRate);
            LogUtil.e("Video","What is audio chanel"+profile.audioChannels);
            LogUtil.e("Video","What is quality "+profile.quality);
            LogUtil.e("Video","What is codec "+profile.videoCodec);
            LogUtil.e("Video","What is video bit rate "+profile.videoBitRate);
            LogUtil.e("Video","What is file format "+profile.fileFormat);
            LogUtil.e("Video","What is duration "+profile.duration);
        }catch (RuntimeException e){
            e.printStackTrace();
        }

        // Step 4 Set some initial values
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // A path given through setOutputFile is kept; otherwise each setup names a new file, so a
        // later setup does not write over the video of an earlier one.
        String path = mNextVideoAbsolutePath;
        if (path == null || path.isEmpty()) {
            path = getVideoFilePath(format);
        }

        mMediaRecorder.setOutputFile(path);
        // These rates are fixed whatever quality is chosen: 10 Mbit/s video at 30 fps, and mono
        // audio at 44.1 kHz and 96 kbit/s.
        mMediaRecorder.setVideoEncodingBitRate(10000000);
        mMediaRecorder.setAudioChannels(1);
        mMediaRecorder.setAudioSamplingRate(44100);
        mMediaRecorder.setAudioEncodingBitRate(96000);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(size.getWidth(),size.getHeight());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The hint is stored as rotation metadata in the MP4; for example, PORTRAIT writes 90
        // degrees. Any other config value leaves the hint unset.
        switch (OrientationsController.get().getConfig()){
            case LANDSCAPE:
                mMediaRecorder.setOrientationHint(0);
                break;
            case PORTRAIT:
                mMediaRecorder.setOrientationHint(90);
                break;
            case LANDSCAPE_REVERSE:
                mMediaRecorder.setOrientationHint(180);
                break;
            case PORTRAIT_REVERSE:
                mMediaRecorder.setOrientationHint(270);
                break;
        }

        // prepare must come after every setter; its IOException passes to the caller.
        mMediaRecorder.prepare();

    }
    /**
     * The match ignores case: "4K" gives 2160p, "1080P" gives 1080p, and any other string,
     * including an unknown one, gives 720p.
     */
    private int getCamcorder(String format) {
        final int size;
        if (format.equalsIgnoreCase("4k")) {
            size = CamcorderProfile.QUALITY_2160P;
        } else if (format.equalsIgnoreCase("1080p")) {
            size = CamcorderProfile.QUALITY_1080P;
        } else {
            size = CamcorderProfile.QUALITY_720P;
        }
        LogUtil.e("Video","what is size compare "+size);
        return size;
    }

    /**
     * The name is the format, "_LT_", a timestamp and ".mp4" in the public DCIM directory, e.g.
     * "720p_LT_<timestamp>.mp4". If DCIM under the storage root is missing and cannot be made, ""
     * is returned.
     */
    private String getVideoFilePath(String format) {
        String dateTaken = Util.generateTimestamp();
        File parent = new File(Environment.getExternalStorageDirectory(), "DCIM");
        if (!parent.exists()) {
            if (!parent.mkdir()) {
                return "";
            }
        }
        return new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                format+"_LT_" + dateTaken + ".mp4").getAbsolutePath();
    }
    /**
     * Returns the first size, in array order, whose width exactly equals its height times the
     * screen ratio and whose height is within the mode's limit. For example, with a 2000x1000
     * screen the ratio is 2.0, so in 1080p mode 2160x1080 matches but 1920x1080 does not. Because
     * array order decides, the first match may be smaller than the limit.
     */
    private Size getVideoModeSupportSize(Size[] sizes) {
        //step 1 get user preference
        String format = mCameraPref.getStringValue("video_format");//4k, 1080p or 720p
        LogUtil.e("Video","What is video format "+format);
        //step 2 find match format with user setting
        final int h = getHeightByVideoMode(format);
        //step 3 check aspect ratio
        Size screenSize = Util.getScreenSize(mContext);
        float sizeRatio = (float) screenSize.getWidth() / screenSize.getHeight();
        LogUtil.e("Video","screen size "+ screenSize.toString());
        for (Size size: sizes){
            if(size.getWidth() == size.getHeight() * sizeRatio && size.getHeight() <= h){
                //match ratio and resolution
                LogUtil.e("Video","What is Actual video size "+ size.toString() );
                return size;
            }
        }
        LogUtil.e(TAG,"Can not find required size");
        //if none matches, fall back to the first supported size
        return sizes[0];
    }
    /**
     * Uses the same string rules as getCamcorder, so the height limit and the profile quality
     * always refer to the same tier.
     */
    private int getHeightByVideoMode(String videoFormat) {
        final int h;
        if (videoFormat.equalsIgnoreCase("4k")) {
            h =  2160;
        } else if (videoFormat.equalsIgnoreCase("1080p")) {
            h = 1080;
        } else {
            h = 720;
        }
        LogUtil.e("Video","what is size compare "+h);
        return h;
    }

    /**
     * Each setter rejects null with NullPointerException and returns this, so calls can be
     * chained. All methods lock the builder, so threads sharing it see a consistent set of fields.
     */
    public static class VBuilders {
        private final Context mContext;

        private CameraDevice mCameraDevice;

        private CameraCharacteristics mCharacteristics;

        private CameraCaptureSession mVideoCaptureSession;

        public  VBuilders(Context context) {
            mContext = context;
        }

        public synchronized VBuilders setDevice(CameraDevice device) {
            if(device == null){
                throw new NullPointerException();
            }
            else {
                mCameraDevice = device;
                return this;
            }
        }

        public synchronized VBuilders setVideoSession(CameraCaptureSession cameraCaptureSession) {
            if (cameraCaptureSession == null) {
                throw new NullPointerException();
            }
            else {
                mVideoCaptureSession = cameraCaptureSession;
                return this;
            }
        }

        public synchronized VBuilders setCameraCharacterictic(CameraCharacteristics characterictic) {
            if(characterictic == null){
                throw  new NullPointerException();
            }
            else {
                mCharacteristics = characterictic;
                return this;
            }
        }

        /**
         * Builds from whatever fields have been set so far, with unset ones passed as null; a
         * missing device makes setUpMediaRecorder do nothing.
         */
        public synchronized VideoBuilder buildIfComplete() {
            return new VideoBuilder(mCameraDevice,mVideoCaptureSession,mCharacteristics,mContext);
        }
    }

}
