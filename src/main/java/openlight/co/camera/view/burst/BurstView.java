/*
 * Overlay shown during a capture in progress: it shows the running capture count, then a waiting
 * animation with a saving text. It follows the `ControlManager` lifecycle. The constructor only
 * inflates the layout. `addViewToFragment` attaches it, makes it swallow touches, registers for
 * orientation changes and binds the child views. `closeAll` undoes these steps and drops the root
 * view. `updateBurstView` and `setVisibility` use views bound in `addViewToFragment`, so they need
 * that call first and cannot be used after `closeAll`.
 */
package openlight.co.camera.view.burst;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import openlight.co.camera.CameraApp;
import openlight.co.camera.R;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.OrientationListener;
import openlight.co.camera.managers.controls.ControlManager;
import openlight.co.camera.view.cache.FontCache;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.lib.utils.AnimationUtils;

/**
 * This class going to handle the in progress capture animation.
 */

public class BurstView extends ControlManager implements OrientationListener, View.OnTouchListener{
    private static final String TAG = BurstView.class.getSimpleName();


    private final ViewGroup mImageFragmentView;
    private View mBurstView;
    private ImageView mBurstWaitAnim;
    private TextView mBurstNumber;
    private TextView mBurstCaptureSavingText;
    private RelativeLayout mBurstLayout;

    /**
     * Inflates against the fragment view with attachToRoot false, so the overlay gets that
     * parent's layout params but stays detached until `addViewToFragment`.
     */
    public BurstView(ViewGroup imageFragmentView) {
        mImageFragmentView = imageFragmentView;
        LayoutInflater layoutInflater = LayoutInflater.from(CameraApp.get());
        if(mBurstView == null) {
            mBurstView = layoutInflater.inflate(R.layout.burstanimation_layout, mImageFragmentView, false);
        }
        if(mBurstView != null) {
            mImageFragmentView.removeView(mBurstView);
        }
    }

    @Override
    public void addViewToFragment() {
       // The inflated view gains a parent here. A second call without `closeAll` would hit
       // `ViewGroup.addView`'s check for a view that already has a parent.
       mImageFragmentView.addView(mBurstView);
       mBurstView.setOnTouchListener(this);
       OrientationsController.get().registerOrientationListener(this);
       initChildView();
    }

    @Override
    public void initChildView() {
        Typeface harmoniaRegular = FontCache.get().getHarmoniaRegular();

        mBurstLayout = (RelativeLayout) mBurstView.findViewById(R.id.burst_layout);
        mBurstWaitAnim = (ImageView) mBurstView.findViewById(R.id.burst_wait_img);
        // Glide decodes the drawable as an animated GIF and plays it in the wait image, using the
        // fragment view's context.
        Glide.with(mImageFragmentView.getContext()).load(R.drawable.awaiting_capture_completed_dots).asGif().into(mBurstWaitAnim);
        mBurstNumber = (TextView) mBurstView.findViewById(R.id.capture_count);
        mBurstCaptureSavingText = (TextView) mBurstView.findViewById(R.id.burst_capture_text);
        mBurstNumber.setTypeface(harmoniaRegular);
        mBurstCaptureSavingText.setTypeface(harmoniaRegular);
        OrientationsController orientationsController = OrientationsController.get();
        // Applies the current orientation right away, because the listener is only called on later
        // changes.
        onOrientationChange(orientationsController.getConfig());

    }

    @Override
    public void removeModeSelection() {

    }

    /**
     * Zero switches to the waiting state: count hidden, animation and saving text shown. Any other
     * value shows its number. Example: 3 shows "3", and -1 would show "-1". The animation and
     * saving text are left as they are.
     */
    public void updateBurstView(int captureNumber){
        if(captureNumber == 0){
            mBurstNumber.setVisibility(View.GONE);
            mBurstWaitAnim.setVisibility(View.VISIBLE);
            mBurstCaptureSavingText.setVisibility(View.VISIBLE);
        } else {
            mBurstNumber.setVisibility(View.VISIBLE);
            mBurstNumber.setText(Integer.toString(captureNumber));
        }
    }

    @Override
    public void closeAll() {
        if(mImageFragmentView != null) {
            OrientationsController.get().unregisterOrientationListenerWithTag(getListenerName());
            mBurstView.setOnTouchListener(null);
            mImageFragmentView.removeView(mBurstView);
            mBurstView = null;
        }

    }

    @Override
    public void setVisibility(boolean visible) {
        mBurstView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onOrientationChange(OrientationConfig config) {
        final int viewAngle = config.getViewRotationAngle();
        // Rotates only the inner burst layout, so the root overlay keeps covering the fragment and
        // blocking touches.
        AnimationUtils.rotateOnOrientationChange(mBurstLayout, viewAngle, 50);

    }

    @Override
    public String getListenerName() {
        return BurstView.class.getName();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

}
