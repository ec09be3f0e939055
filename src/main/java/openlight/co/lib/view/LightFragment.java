package openlight.co.lib.view;

import android.app.Fragment;

import openlight.co.lib.utils.LifecycleLogger;

/** Base of the app's framework fragments: logs their lifecycle. */
public class LightFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        LifecycleLogger.get().log(this, "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        LifecycleLogger.get().log(this, "onPause()");
    }
}
