/*
 * Shows the status badge strip on a ConstraintLayout fragment view, pinned to the parent's
 * bottom-start corner. The constructor only inflates the layout. addViewToFragment attaches it,
 * registers for orientation changes and then calls initChildView to wire the RecyclerView, adapter
 * and preference listener. Methods that use mStatusAdapter or mLayoutManager therefore need
 * addViewToFragment to have run first. Orientation changes rotate the badges currently laid out, a
 * change to "shutter_index" rebuilds the badge list, and closeAll undoes both registrations and
 * detaches the view.
 */
package openlight.co.camera.view.statusbar;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import openlight.co.camera.CameraApp;
import openlight.co.camera.R;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.OrientationListener;
import openlight.co.camera.managers.controls.ControlManager;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.AnimationUtils;

public class StatusBar extends ControlManager implements OrientationListener {
    private static final String TAG = "StatusBar";

    private final Context mContext;

    private final Prefs mCamPref = CamPrefsFactory.get();

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private StatusAdapter mStatusAdapter;
    private View mStatusBarView;
    private final ViewGroup mImageFragmentView;

    /**
     * Only the "shutter_index" key triggers a rebuild; every other key is ignored. The listener is
     * registered after the adapter exists, so mStatusAdapter is set by then.
     */
    private final Prefs.OnPreferenceChangeListener mPrefsListener = new Prefs.OnPreferenceChangeListener() {
        @Override
        public void onPreferenceChanged(Prefs prefs, String key) {
            switch (key) {
                case "shutter_index":
                    mStatusAdapter.updateBadge();
                    break;
            }
        }
    };

    public StatusBar(Context context, ViewGroup imageFragmentView) {
        mContext = context;
        mImageFragmentView = imageFragmentView;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (mStatusBarView == null) {
            // Passing the parent with attachToRoot false gives the view layout params without
            // attaching it; addViewToFragment adds it later.
            mStatusBarView = inflater.inflate(
                    R.layout.selection_option_toolbar, mImageFragmentView, false);
        }

        if (mStatusBarView != null) {
            //noinspection ConstantConditions
            mImageFragmentView.removeView(mStatusBarView);
        }
    }

    @Override
    public void addViewToFragment() {
        // Wrap-content in both directions, anchored to the parent's start and bottom edges.
        ConstraintLayout.LayoutParams layoutParams =
                new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        mImageFragmentView.addView(mStatusBarView, layoutParams);
        OrientationsController.get().registerOrientationListener(this);
        initChildView();
    }

    @Override
    public void initChildView() {
        mRecyclerView = (RecyclerView) mStatusBarView.findViewById(R.id.badge_list);
        // Horizontal and not reversed, so badges run in the adapter's list order.
        mLayoutManager = new LinearLayoutManager(CameraApp.get(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mStatusAdapter = new StatusAdapter(mContext);
        // The badge type is dropped and only the key is passed on; onOpenOptionSetting is empty in
        // this class.
        mStatusAdapter.setStatusOnClickListener((type, preferenceKey) -> onOpenOptionSetting(preferenceKey));
        mRecyclerView.setAdapter(mStatusAdapter);

        // Applies the current rotation to the item views attached to the layout manager at this
        // moment; the adapter turns each badge as it binds it.
        updateInitialOrientation();
        mCamPref.registerChangeListener(mPrefsListener);
    }

    @Override
    public void removeModeSelection() {
        // Status bar has no mode selection to remove
    }

    public void disableStatusBar() {
        for (int i=0; i < StatusAdapter.StatusBadgeId.values().length; i++) {
            mStatusAdapter.createModel(StatusAdapter.StatusBadgeId.values()[i]).setAlpha(0.3f);
            mStatusAdapter.updateBadge();
        }
    }

    public void enableStatusBar() {
        for (int i=0; i < StatusAdapter.StatusBadgeId.values().length; i++) {
            mStatusAdapter.createModel(StatusAdapter.StatusBadgeId.values()[i]).setAlpha(1f);
            mStatusAdapter.updateBadge();
        }
    }

    public void openLayoutAnimation() {
        // Only the end value is given, so the animation runs from the view's current alpha up to 1
        // over 150 ms.
        final ObjectAnimator animator =
                ObjectAnimator.ofFloat(mStatusBarView, "alpha", 1f);
        animator.setDuration(150L);
        animator.start();
    }

    @Override
    public void closeAll() {
        if (mImageFragmentView != null) {
            // Unregisters under the name from getListenerName, the same listener that
            // addViewToFragment registered.
            OrientationsController.get().unregisterOrientationListenerWithTag(getListenerName());
            mCamPref.unregisterChangeListener(mPrefsListener);
            mImageFragmentView.removeView(mStatusBarView);
            mStatusBarView = null;
        }
    }

    @Override
    public void setVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden bar gives up its layout space.
        mStatusBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onOrientationChange(OrientationConfig config) {
        updateListRotation(config.getViewRotationAngle());
    }

    /** Interface implementation methods */
    @Override
    public String getListenerName() {
        // The simple class name, "StatusBar", acts as the tag for orientation-listener removal.
        return StatusBar.class.getSimpleName();
    }

    /**
     * Called for every badge tap with that badge's preference key.
     */
    public void onOpenOptionSetting(String preferenceKey) {}

    private void updateInitialOrientation() {
        updateListRotation(OrientationsController.get().getConfig().getViewRotationAngle());
    }

    private void updateListRotation(int angle) {
        List<View> itemViewList = new ArrayList<>();
        // Collects only the laid-out children; items bound later take the rotation in the adapter.
        for (int i = 0; i < mLayoutManager.getChildCount(); i++) {
            itemViewList.add(mLayoutManager.getChildAt(i));
        }

        // Hands the laid-out item views, the target angle and a fixed 10 to AnimationUtils; the
        // container itself is not rotated.
        AnimationUtils.rotateOnOrientationChange(itemViewList, angle, 10);
    }
}
