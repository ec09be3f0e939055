package openlight.co.camera.testintent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sample intent broadcast for business logic:
 * am broadcast -a "openlight.co.intent.CITEST_INTENT" --es "iso_test" "78"
 * Sample intent broadcast for capture:
 * am broadcast -a "openlight.co.intent.CITEST_INTENT" --es "capture_test" "null"
 */
public class TestIntentReceiver extends BroadcastReceiver {

    public static final String TEST_INTENT_ACTION = "openlight.co.intent.CITEST_INTENT";

    private final TestIntentManager mTestIntentManager = TestIntentManager.get();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (TEST_INTENT_ACTION.equals(intent.getAction())) {
            // initiate an action for this camera CI
            mTestIntentManager.startTest(intent.getExtras());
        }
    }
}
