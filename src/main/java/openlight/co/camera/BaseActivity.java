package openlight.co.camera;

import android.app.Activity;
import android.view.KeyEvent;

import openlight.co.camera.listener.HardKeyManager;

/**
 * Base of the app's activities: the camera and focus keys go to HardKeyManager, whose listeners
 * act on them; other keys get the activity's own handling.
 */
public class BaseActivity extends Activity {

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return HardKeyManager.get().dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }
}
