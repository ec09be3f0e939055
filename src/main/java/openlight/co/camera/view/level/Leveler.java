/*
 * Turns rotation-vector sensor events into filtered pitch, roll and azimuth and pushes them to a
 * full-size LevelView added to the camera layout. setLayout and initView must come before
 * addLevelView and registerListener, since those use the layout and sensor manager without null
 * checks. One DeviceRotationVector is filled in place on each event and handed to the view by
 * reference. The view starts hidden and is made visible by the first event after a one-second
 * delay that each registerListener call restarts.
 */
package openlight.co.camera.view.level;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;

import openlight.co.lib.utils.LogUtil;

public class Leveler {
    private final static String TAG = "Leveler";
    private final Context mContext;

    private SensorManager mSensorManager;
    private Sensor mSensorRotationVector;
    private SensorEventListener mSensorEventListener;

    /**
     * Filled in place by the listener and given to LevelView by reference, so both read the same
     * values.
     */
    private final DeviceRotationVector deviceRotationVector = new DeviceRotationVector();
    private boolean isRegistered = false;

    //Level View to update
    private LevelView mLevelView;

    private ViewGroup mCameraLayout;

    public Leveler(final Context context) {
        mContext = context;
    }

    public void setLayout(ViewGroup cameraLayout) {
        mCameraLayout = cameraLayout;
    }

    public void initView() {

        // Initialize sensor
        mSensorManager = mContext.getSystemService(SensorManager.class);
        mSensorRotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        mSensorEventListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {

                //Computes the rotation matrix from the rotation vector.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorEvent.values);

                //Calculates orientation angles from rotation matrix. (azimuth, pitch, roll) in radians.
                SensorManager.getOrientation(rotationMatrix, orientation);

                compassAzimuth.add(orientation[0]);

                // Remap
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_X,
                        SensorManager.AXIS_Z,
                        remappedRotationMatrix);

                // remapCoordinateSystem needs an output array distinct from its input, hence the
                // second matrix; getOrientation returns azimuth, pitch and roll in radians in that
                // order.
                SensorManager.getOrientation(remappedRotationMatrix, remappedOrientation);

                //Add to filters
                azimuthFilter.add(remappedOrientation[0]);
                pitchFilter.add(remappedOrientation[1]);
                rollFilter.add(remappedOrientation[2]);

                // The 90 offset shifts the remapped roll so a filtered -90 reads as 0, which
                // LevelView counts as level when pitch is also within 3.
                deviceRotationVector.roll = rollFilter.degrees() + 90;
                deviceRotationVector.pitch = pitchFilter.degrees();
                deviceRotationVector.azimuth = azimuthFilter.degrees();

                // Angles are computed on every event, but the view is only updated while
                // isRegistered is true.
                if (isRegistered) {
                    LogUtil.d(TAG, "Pitch change inside listener: " + deviceRotationVector.pitch);

                    LogUtil.d(TAG, "Roll change inside listener: " + deviceRotationVector.roll);

                    LogUtil.d(TAG, "Azimuth change inside listener: " + deviceRotationVector.azimuth);
                    if (mLevelView != null) {
                        mLevelView.setDeviceRotationVector(deviceRotationVector);
                        // isShow turns true one second after registerListener, so only an event
                        // after that delay makes the view visible.
                        if (isShow) {
                            mLevelView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
    }

    public void addLevelView() {
        mLevelView = new LevelView(mContext, deviceRotationVector);
        ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        p.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        p.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        p.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        p.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        mLevelView.setVisibility(View.GONE);
        // Added hidden; visibility comes only from the listener once isShow is set.
        mCameraLayout.addView(mLevelView, p);
    }

    public void removeView() {
        if (mCameraLayout != null) {
            mCameraLayout.removeView(mLevelView);
        }
    }

    /**
     * Sixteen elements hold the 4x4 matrix form, which getRotationMatrixFromVector,
     * remapCoordinateSystem and getOrientation all accept; the arrays are reused on each event.
     */
    private final float[] rotationMatrix = new float[16];
    private final float[] remappedRotationMatrix = new float[16];
    private final float[] orientation = new float[3];
    private final float[] remappedOrientation = new float[3];
    private final AngleLowPassFilter compassAzimuth = new AngleLowPassFilter();

    /**
     * One filter per remapped angle, each fed radians and read back through degrees(), which
     * LevelView treats as degrees.
     */
    private final AngleLowPassFilter azimuthFilter = new AngleLowPassFilter();
    private final AngleLowPassFilter pitchFilter = new AngleLowPassFilter();
    private final AngleLowPassFilter rollFilter = new AngleLowPassFilter();

    public void registerListener() {
        mSensorManager.registerListener(mSensorEventListener,
                mSensorRotationVector,
                SensorManager.SENSOR_DELAY_GAME);
        isRegistered = true;
        // Hides the view and restarts the one-second delay, so each registration begins with the
        // mark hidden.
        resetLevelView();
    }

    private void resetLevelView() {
        if (mLevelView != null) {
            isShow = false;
            mLevelView.setVisibility(View.GONE);
        }
        setShowLevelView();
    }

    private boolean isShow;

    private Handler mHandler;

    private void setShowLevelView() {
        // new Handler() binds to the calling thread's Looper, so the first call must run on a
        // thread that has one. A delay still pending from an earlier registration is dropped.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only sets the flag; the view itself becomes visible on the next sensor event.
                isShow = true;
            }
        }, 1000);
    }

    public void unregisterListener() {
        mSensorManager.unregisterListener(mSensorEventListener);
        // Any pending show delay keeps running; the flag it sets matters only once events flow
        // again.
        isRegistered = false;
    }
}
