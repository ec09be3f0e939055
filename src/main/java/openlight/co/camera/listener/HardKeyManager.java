package openlight.co.camera.listener;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/** Turns the camera and focus key events into key actions for the registered listeners. */
public class HardKeyManager {
    private static final HardKeyManager sInstance = new HardKeyManager();
    private final List<OnKeyListener> mListeners = new ArrayList<>();

    /** The hardware keys. */
    public enum KeyType {
        CAPTURE, FOCUS
    }

    /** What happened to a key. */
    public enum KeyAction {
        DOWN, UP, LONG_PRESS
    }

    /** Told of a key action; returns true when it handled it. */
    public interface OnKeyListener {
        boolean onHardKeyEvent(KeyType key, KeyAction action);
    }

    public static HardKeyManager get() {
        return sInstance;
    }

    public synchronized void registerKeyListener(OnKeyListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void unregisterKeyListener(OnKeyListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Passes a camera or focus key event to the listeners, the last registered first, until one
     * handles it. Repeats other than the long press are swallowed.
     *
     * @return false for other keys, so the activity handles them
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        KeyType type;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_CAMERA:
                type = KeyType.CAPTURE;
                break;
            case KeyEvent.KEYCODE_FOCUS:
                type = KeyType.FOCUS;
                break;
            default:
                return false;
        }
        KeyAction action;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            action = KeyAction.UP;
        } else if (event.isLongPress()) {
            action = KeyAction.LONG_PRESS;
        } else if (event.getRepeatCount() == 0) {
            action = KeyAction.DOWN;
        } else {
            return true;
        }
        List<OnKeyListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(mListeners);
        }
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).onHardKeyEvent(type, action)) {
                break;
            }
        }
        return true;
    }
}
