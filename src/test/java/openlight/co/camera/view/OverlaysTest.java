/*
 * Drives CameraActivity through CameraLauncher with each overlay preference turned on, then reads
 * the overlay's private fields or draws it to check what it shows. Sensor, touch and preview-frame
 * input come from Robolectric shadows: rotate sends rotation-vector readings and detect feeds a
 * capture result with faces to the preview callback. Each test sets its preference before the
 * camera starts. stop() tears the activity down after each test and turns all three preferences
 * off again. find looks only among the direct children of the content fragment's root view.
 */
package openlight.co.camera.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.hardware.camera2.params.Face;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import openlight.co.camera.CameraActivity;
import openlight.co.camera.CameraLauncher;
import openlight.co.camera.R;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.standin.LightCaptureSessionShadow;
import openlight.co.camera.view.depthoffield.DepthOfField;
import openlight.co.camera.view.face.FaceView;
import openlight.co.camera.view.grid.GridView;
import openlight.co.camera.view.level.LevelView;
import openlight.co.lib.content.CamPrefsFactory;
import sun.misc.Unsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The overlays of the photo screen that preferences turn on: level, grid, depth of field and
 * face rectangles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CameraLauncher.SCREEN)
public class OverlaysTest {
    /**
     * Set only by tests that start the camera; it stays null for the layout-only level test.
     */
    private ActivityController<CameraActivity> mController;

    @After
    public void stop() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        // Writes the off value of each key: level_setting becomes level_off, grid_setting becomes
        // grid_off, and dof becomes dof_off.
        for (String key : new String[]{"level_setting", "grid_setting", "dof"}) {
            CamPrefsFactory.get().putValue(key, key.replace("_setting", "") + "_off");
        }
    }

    @Test
    public void levelFollowsTheRotationSensor() {
        // The sensor is added before the camera starts, so it exists when the level view looks for
        // it.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(rotation).setName("Rotation Vector");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(rotation);
        CamPrefsFactory.get().putValue("level_setting", "level_on");
        mController = CameraLauncher.startCamera();
        LevelView level = find(LevelView.class);
        // The level stays hidden until readings arrive.
        assertEquals(View.GONE, level.getVisibility());

        // Held upright and level in landscape, then rolled over.
        rotate(rotation, 0.5f, -0.5f, 0.5f);
        // The main looper runs for a second between the two identical readings; the level is
        // checked as visible only after the second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rotate(rotation, 0.5f, -0.5f, 0.5f);
        assertEquals(View.VISIBLE, level.getVisibility());
        // Green marks the level pose; after ten rolled readings the same Paint must be white.
        assertEquals(Color.GREEN, ((Paint) ReflectionHelpers.getField(level, "mPaint")).getColor());
        for (int i = 0; i < 10; i++) {
            rotate(rotation, 0.5f, 0.5f, -0.5f);
        }
        assertEquals(Color.WHITE, ((Paint) ReflectionHelpers.getField(level, "mPaint")).getColor());
    }

    @Test
    public void levelFromALayoutDrawsBeforeItsFirstAngles() {
        // Built straight from an empty attribute set and drawn before any sensor reading; the test
        // passes if draw does not throw.
        LevelView level = new LevelView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        level.layout(0, 0, 1920, 1080);
        level.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void gridDrawsThirds() {
        CamPrefsFactory.get().putValue("grid_setting", "3x3");
        mController = CameraLauncher.startCamera();
        GridView grid = find(GridView.class);
        // lines[0] counts the drawLine calls and lines[1..4] hold the x of each vertical line or
        // the y of each horizontal one. A fifth call would go out of bounds.
        float[] lines = new float[5];
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                // The pre-increment moves the count first, so the first line lands in lines[1].
                lines[(int) ++lines[0]] = startX == stopX ? startX : startY;
            }
        });
        assertEquals(4, lines[0], 0f);
        // Verticals come first and horizontals last; on a 1920 x 1080 grid these would be 640 and
        // 720.
        assertEquals(grid.getWidth() / 3f, lines[1], 1f);
        assertEquals(grid.getHeight() * 2 / 3f, lines[4], 1f);
    }

    @Test
    public void depthOfFieldMovesToTheTapAndOpensWithAnUpwardSlide() {
        CamPrefsFactory.get().putValue("dof", "dof_on");
        mController = CameraLauncher.startCamera();
        // The controls come back a moment after the system bars hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Touches go to the content fragment's root view, which holds the overlays.
        View preview = mController.get().getFragmentManager().findFragmentById(android.R.id.content).getView();
        long down = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 900, 500, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 900, 500, 0));
        CameraLauncher.idle();
        DepthOfField dof = find(DepthOfField.class);
        // Its 220 px ring is centred on the tap.
        assertEquals(790f, (float) ReflectionHelpers.getField(dof, "mBitmapLeft"), 0f);
        assertEquals(390f, (float) ReflectionHelpers.getField(dof, "mBitmapTop"), 0f);

        // A second gesture one second later starts at y 900 and moves up 40 px every 100 ms, ten
        // times, to y 500.
        down = SystemClock.uptimeMillis() + 1000;
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 900, 900, 0));
        for (int i = 1; i <= 10; i++) {
            preview.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * i, MotionEvent.ACTION_MOVE, 900, 900 - 40 * i, 0));
        }
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, 900, 500, 0));
        CameraLauncher.idle();
        // The view is looked up again after the slide.
        dof = find(DepthOfField.class);
        dof.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));
        // The slide must leave the depth-of-field preference at 32.
        assertEquals("32", CamPrefsFactory.get().getStringValue("dof_val"));
    }

    @Test
    public void faceRectanglesFollowThePreviewFaces() throws Exception {
        // The flag is set before the camera starts, since FaceView reads it as it loads.
        setFeature("DISPLAY_FACE_RECTANGLES", true);
        try {
            mController = CameraLauncher.startCamera();
            // The first face carries id 1; the later ones keep the builder's default id.
            detect(new Face.Builder().setBounds(new Rect(1040, 780, 2080, 1560)).setScore(90).setId(1).build());
            FaceView faces = mController.get().findViewById(R.id.facerectanglesview);
            assertEquals(View.VISIBLE, faces.getVisibility());
            List<Face> drawn = ReflectionHelpers.getField(faces, "mCurrentFaces");
            assertEquals(1, drawn.size());
            assertNotNull(drawn.get(0).getBounds());

            // Simple face detection gives every face the same id: the largest face leads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            detect(new Face.Builder().setBounds(new Rect(0, 0, 400, 400)).setScore(90).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            detect(new Face.Builder().setBounds(new Rect(0, 0, 400, 400)).setScore(90).build(),
                    new Face.Builder().setBounds(new Rect(1040, 780, 2080, 1560)).setScore(90).build());
            drawn = ReflectionHelpers.getField(faces, "mCurrentFaces");
            assertEquals(2, drawn.size());
            // With two faces of the same id, the wider one must be listed first.
            assertTrue(drawn.get(0).getBounds().width() > drawn.get(1).getBounds().width());
        } finally {
            // The flag is turned off whatever happens, so later tests see no face rectangles.
            setFeature("DISPLAY_FACE_RECTANGLES", false);
        }
    }

    /** A preview frame in which the camera found these faces. */
    private static void detect(Face... faces) {
        // The result reuses the last session's repeating request and is handed straight to the
        // preview callback, then the main looper is idled so the views update.
        LightCaptureSessionShadow session = LightCaptureSessionShadow.last();
        TotalCaptureResult result = new TotalCaptureResult("0", new CameraMetadataNative(),
                session.getRepeatingRequest(), 1, 100, null, -1, new PhysicalCaptureResultInfo[0]);
        shadowOf(result).set(CaptureResult.STATISTICS_FACES, faces);
        CameraManager.get().getPreviewRequestCallback().onCaptureCompleted(null, session.getRepeatingRequest(), result);
        CameraLauncher.idle();
    }

    /** Sets a flag of FaceView, which it reads from the device's feature file as it loads. */
    private static void setFeature(String name, boolean on) throws Exception {
        Field field = FaceView.class.getField(name);
        // Unsafe writes the static field directly, with no setAccessible call, and ignores a final
        // modifier.
        Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        unsafe.putBoolean(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), on);
    }

    private static void rotate(Sensor rotation, float... vector) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                        .setValues(vector).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /**
     * Only direct children of the root are checked; a nested view of the type is not found and the
     * test fails.
     */
    private <T extends View> T find(Class<T> type) {
        ViewGroup root = (ViewGroup) mController.get().getFragmentManager()
                .findFragmentById(android.R.id.content).getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {
                return type.cast(root.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
