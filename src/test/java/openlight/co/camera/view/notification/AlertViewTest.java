/*
 * Checks that an AlertView taken out of its host layout by closeAll is put back when shown again.
 * After closeAll, alert_layout must be gone from the FrameLayout, and show must add it back as
 * VISIBLE. The plain Activity serves only as the Context for the views.
 */
package openlight.co.camera.view.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import openlight.co.camera.R;

@RunWith(RobolectricTestRunner.class)
public class AlertViewTest {

    @Test
    public void alertViewComesBackAfterItWasClosed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout fragmentView = new FrameLayout(activity);
        AlertView alertView = new AlertView(activity, fragmentView);
        alertView.addViewToFragment();
        alertView.closeAll();
        assertNull(fragmentView.findViewById(R.id.alert_layout));
        alertView.show();
        View layout = fragmentView.findViewById(R.id.alert_layout);
        assertNotNull(layout);
        assertEquals(View.VISIBLE, layout.getVisibility());
    }
}
