/*
 * Registers two key listeners on the shared HardKeyManager and checks which hardware keys reach
 * them, with which action and in what order. The last listener registered hears each key first,
 * and an earlier one hears it only when the later one returns false.
 */
package openlight.co.camera.listener;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HardKeyManagerTest {
    private final List<String> mEvents = new ArrayList<>();

    @Test
    public void cameraKeysReachTheLatestListenerFirst() {
        HardKeyManager manager = HardKeyManager.get();
        // List.add returns true on an ArrayList, so this listener consumes every key it receives.
        HardKeyManager.OnKeyListener first = (key, action) -> mEvents.add("first " + key + " " + action);
        HardKeyManager.OnKeyListener second = (key, action) -> {
            mEvents.add("second " + key + " " + action);
            // This listener consumes every action except UP, which is why only the camera key's UP
            // goes on to the first listener.
            return action != HardKeyManager.KeyAction.UP;
        };
        manager.registerKeyListener(first);
        manager.registerKeyListener(second);
        try {
            assertTrue(manager.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 0)));
            // A focus DOWN with a repeat count of 3 returns true but logs no call for either
            // listener.
            assertTrue(manager.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS, 3)));
            manager.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS, 1,
                    0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
            manager.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA, 0));
            // Volume keys are not camera keys, so no listener hears them and the manager returns
            // false.
            assertFalse(manager.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        } finally {
            manager.unregisterKeyListener(first);
            manager.unregisterKeyListener(second);
        }
        assertEquals(List.of("second CAPTURE DOWN", "second FOCUS LONG_PRESS", "second CAPTURE UP", "first CAPTURE UP"), mEvents);
    }
}
