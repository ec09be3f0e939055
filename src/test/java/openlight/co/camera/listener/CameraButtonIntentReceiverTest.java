/*
 * Sends the hardware camera-button broadcast as an ordered broadcast. It checks that the camera
 * activity starts only while CameraState says the camera is closed. It also checks that in neither
 * case does the broadcast reach a priority-0 receiver registered behind the app's own.
 */
package openlight.co.camera.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import openlight.co.camera.CameraActivity;
import openlight.co.camera.utils.CameraState;

@RunWith(RobolectricTestRunner.class)
public class CameraButtonIntentReceiverTest {

    @Test
    public void theCameraButtonStartsTheCameraOnlyWhenItIsClosedAndGoesNoFurther() {
        Application app = RuntimeEnvironment.getApplication();
        // Collects every button broadcast that gets as far as the priority-0 receiver; the list
        // must stay empty.
        List<Intent> later = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_CAMERA_BUTTON);
        // Ordered delivery runs from high priority to low, so this receiver hears only what
        // higher-priority receivers do not abort.
        filter.setPriority(0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                later.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);

        CameraState.get().setCameraOpen(false);
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
        // Ordered broadcasts are delivered on the main looper, so it must run before the started
        // activity can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());

        CameraState.get().setCameraOpen(true);
        try {
            app.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The open state is reset even if sending fails, so later tests start with a closed
            // camera.
            CameraState.get().setCameraOpen(false); // the state is the process's, shared with later tests
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, later.size());
    }
}
