/*
 * Starts the camera screen when the camera button broadcast arrives and the camera is not already
 * open. The open check comes from the shared CameraState singleton. Either way the broadcast is
 * aborted, so lower-priority receivers of an ordered broadcast never see it.
 */
package openlight.co.camera.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import openlight.co.camera.CameraActivity;
import openlight.co.camera.utils.CameraState;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

/**
 * Constantly listening to the Camera button.
 */
public class CameraButtonIntentReceiver extends BroadcastReceiver {

    private final static String TAG = Utils.safeTag(CameraButtonIntentReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        final boolean result = CameraState.get().isCameraOpen();
        LogUtil.d(TAG,"Camera Open: " + result);

        if(!result) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClass(context, CameraActivity.class);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is required to start an activity from a receiver context, and CLEAR_TOP
            // reuses an existing CameraActivity instead of stacking another.
            i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }

        abortBroadcast();
    }
}
