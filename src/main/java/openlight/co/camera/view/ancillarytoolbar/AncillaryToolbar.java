/*
 * Drives a two-level horizontal toolbar. The first level comes from the subclass's getListItems.
 * Tapping the grid entry or a continuous-AF entry swaps the adapter to that group's options,
 * remembers the group's preference key in mSelectedSettingKey, and shows a title and a
 * second-level close button. Tapping an option stores its key under the remembered group key and
 * marks that row selected, and closing returns to the first level. Orientation changes rotate the
 * title and the visible rows, and the choice hint appears only in landscape. initView must run
 * before other methods, because it creates the views, layout manager and adapter they use.
 */
package openlight.co.camera.view.ancillarytoolbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import openlight.co.camera.CameraMode;
import openlight.co.camera.R;
import openlight.co.camera.enums.CafMode;
import openlight.co.camera.enums.GridMode;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.OrientationListener;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.managers.focus.SmartAFTriggerMgr;
import openlight.co.camera.models.AncillaryModel;
import openlight.co.camera.view.primarycontrol.BaseControl;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.camera.view.setting.SettingsActivity;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.AnimationUtils;

/**
 * Base class to show the Ancillary Toolbar
 */

public abstract class AncillaryToolbar extends BaseControl implements OrientationListener {

    private static final int ORIENTATION_CHANGE_DURATION_MS = 10;
    private static final int OPEN_CLOSE_ANIMATION_DURATION_MS = 200;


    protected final Prefs mCamPref = CamPrefsFactory.get();
    protected final CameraManager mCameraManager = CameraManager.get();
    protected TextView mChoiceHintView;
    AncillaryToolbarAdapter mAdapter;
    View mSecondLevelToolBarCloseView;
    View mToolbarCloseView;
    TextView mTitleView;
    /**
     * Preference key of the group whose options are shown, for example "grid_setting", or null at
     * the first level. Option taps store their value under this key.
     */
    String mSelectedSettingKey;
    /**
     * When true, closing the second level puts the first-level items back in the adapter.
     */
    boolean mFromFirstLevel;
    private LinearLayoutManager mListLayoutManager;

    AncillaryToolbar(Context context, int viewResId, ViewGroup parent) {
        super(context, viewResId, parent);
    }

    @Override
    public void onOrientationChange(OrientationConfig orientationConfig) {
        int viewRotationAngle = orientationConfig.getViewRotationAngle();
        updateListRotation(viewRotationAngle);
        AnimationUtils.rotateOnOrientationChange(mTitleView,
                                                 viewRotationAngle,
                                                 ORIENTATION_CHANGE_DURATION_MS);

        // The hint is shown only in landscape (see showAndAnimateMessageView), so turning to
        // either portrait config hides it.
        if (mChoiceHintView.getVisibility() == View.VISIBLE
            && (orientationConfig == OrientationConfig.PORTRAIT || orientationConfig == OrientationConfig.PORTRAIT_REVERSE)) {
            hideChoiceHintView();
        }
    }

    @Override
    public void setVisibility(boolean visibility) {
        super.setVisibility(visibility);
        // Showing slides the toolbar up from 2500 px below to 0, and hiding slides it from 0 down
        // to 2500 px. Both start from a fixed value rather than from the current offset.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mBaseControlView,
                                                               "translationY",
                                                               visibility ? 2500.0F
                                                                          : 0.0F,
                                                               !visibility ? 2500.0F
                                                                           : 0.0F);

        // When the slide ends, the current orientation is applied again, so the rows and the title
        // match the device rotation.
        animateAndRotateObject(objectAnimator, OPEN_CLOSE_ANIMATION_DURATION_MS);

        // On hide, the hint is removed at once, not after the slide finishes.
        if (!visibility) {
            mChoiceHintView.setVisibility(View.GONE);
        }
    }

    public boolean isFromFirstLevel() {
        return mFromFirstLevel;
    }

    @Override
    public void onClick(View view) {
        // Any click on the toolbar dismisses the hint first.
        mChoiceHintView.setVisibility(View.GONE);
        int viewId = view.getId();
        switch (viewId) {
            case R.id.ancillary_list_item:
                // Set the selected preference for group item.
                AncillaryToolbarAdapter.ViewHolder viewHolder = (AncillaryToolbarAdapter.ViewHolder) view.getTag();
                if (viewHolder != null) {
                    String selectedPreferenceKey = viewHolder.getKey();
                    switch (selectedPreferenceKey) {
                        // Opening the grid group: mSelectedSettingKey becomes "grid_setting" and
                        // the list is replaced with one option per GridMode.
                        case "grid_setting":
                            mSelectedSettingKey = selectedPreferenceKey;
                            updateListAdapter(getGridOptions());
                            break;

                        case "3x3":
                        case "grid_off":
                        case "golden_ratio":
                            // For grid options, the tapped row is marked selected and its key is
                            // stored under the group key, for example grid_setting = golden_ratio.
                            // The click is then forwarded to mOnClickListener.
                            mAdapter.updateSelectedItemAtPosition(viewHolder.getItemPosition());
                            mCamPref.putValue(mSelectedSettingKey,
                                              selectedPreferenceKey);

                            mOnClickListener.onClick(view);
                            break;

                        // Opens the settings screen. The toolbar stays at its current level.
                        case "camera_settings":
                            mContext.startActivity(new Intent(mContext, SettingsActivity.class));
                            break;

                        // Each camera mode has its own AF preference key, but all three open the
                        // same CafMode option list. The choice is later stored under whichever key
                        // was tapped.
                        case "cam_video_mode_caf":
                        case "cam_manual_mode_caf":
                        case "cam_auto_mode_caf":
                            mSelectedSettingKey = selectedPreferenceKey;
                            updateListAdapter(getCafOptions());
                            break;

                        // The AFS choice is stored, then updateAndRelease is called. The
                        // confirmation hint shows only in landscape. Unlike grid options, the
                        // click is not forwarded.
                        case "cam_caf_mode_afs":
                            mAdapter.updateSelectedItemAtPosition(viewHolder.getItemPosition());
                            mCamPref.putValue(mSelectedSettingKey,
                                              selectedPreferenceKey);
                            SmartAFTriggerMgr.get().updateAndRelease();
                            showAndAnimateMessageView(R.string.confirmation_message_afs);
                            break;

                        // The AFD choice is stored, then SmartAFTriggerMgr.init is called,
                        // followed by its confirmation hint.
                        case "cam_caf_mode_afd":
                            mAdapter.updateSelectedItemAtPosition(viewHolder.getItemPosition());
                            mCamPref.putValue(mSelectedSettingKey,
                                              selectedPreferenceKey);
                            SmartAFTriggerMgr.get().init();
                            showAndAnimateMessageView(R.string.confirmation_message_afd);
                            break;
                    }
                }
                break;

            // Returns to the first level: clears the group key, hides the title and second-level
            // close button, and shows the main close button again.
            case R.id.close_second_level_toolbar:
                mSelectedSettingKey = null;
                mTitleView.setVisibility(View.GONE);
                mSecondLevelToolBarCloseView.setVisibility(View.GONE);
                mToolbarCloseView.setVisibility(View.VISIBLE);
                // Only when mFromFirstLevel is true are the first-level items rebuilt. Otherwise
                // the adapter keeps its current items.
                if (mFromFirstLevel) {
                    mAdapter.updateListItems(getListItems());
                }
                mOnClickListener.onClick(view);
                break;
            // Any other id, such as the main close view, goes straight to mOnClickListener.
            default:
                mOnClickListener.onClick(view);
        }
    }

    /**
     * Rebuilds the first level from current preferences, so the group icons reflect the latest
     * stored choices.
     */
    public void resetItems() {
        mAdapter.updateListItems(getListItems());
    }

    protected AncillaryModel getGrid() {
        // The grid entry's icon comes from the stored grid mode, looked up from its preference
        // key.
        String gridPrefsKey = mCamPref.getStringValue("grid_setting");
        GridMode gridMode = GridMode.getModeByPrefsKey(gridPrefsKey);
        return new AncillaryModel.Builder(gridMode.getFirstLevelResId(),
                                          "grid_setting").build();
    }

    protected AncillaryModel getSettings() {
        return new AncillaryModel.Builder(R.drawable.global_settings,
                                          "camera_settings").build();
    }

    protected AncillaryModel getCaf() {
        // Picks the AF key for the current camera mode, so each mode reads and shows its own
        // stored AF choice.
        String cafModeKey = getCafPrefsKeyByMode();
        String cafModePrefsKey = mCamPref.getStringValue(cafModeKey);
        CafMode cafMode = CafMode.getModeByPrefsKey(cafModePrefsKey);
        return new AncillaryModel.Builder(cafMode.getFirstLevelResId(), cafModeKey).build();
    }

    void initView() {
        RecyclerView listRecyclerView = mBaseControlView.findViewById(R.id.video_ancillary_recycler);
        // The override reapplies the current rotation after every layout pass. This way, rows that
        // are bound or re-laid out after an orientation change also end up rotated.
        mListLayoutManager = new LinearLayoutManager(mContext,
                                                     LinearLayoutManager.HORIZONTAL,
                                                     false) {
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);
                int orientation = OrientationsController.get()
                                                        .getConfig()
                                                        .getViewRotationAngle();
                updateListRotation(orientation);
            }
        };
        listRecyclerView.setLayoutManager(mListLayoutManager);

        mToolbarCloseView = mBaseControlView.findViewById(R.id.toolbar_close_layout);
        mToolbarCloseView.setOnClickListener(this);
        mSecondLevelToolBarCloseView = mBaseControlView.findViewById(R.id.close_second_level_toolbar);
        mSecondLevelToolBarCloseView.setOnClickListener(this);
        mTitleView = mBaseControlView.findViewById(R.id.title_tv);

        mChoiceHintView = mBaseControlView.findViewById(R.id.ancillary_choice_message);

        // Registration happens after the title, hint and layout manager exist, because
        // onOrientationChange uses all three.
        OrientationsController.get()
                              .registerOrientationListener(this);

        // The toolbar itself is the adapter's click listener, so row taps arrive in onClick.
        mAdapter = new AncillaryToolbarAdapter(getListItems(), this);
        listRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Builds one option per CafMode in enum order, each with its confirmation text. A row is
     * selected when its key equals the value stored under mSelectedSettingKey.
     */
    AncillaryModel[] getCafOptions() {
        AncillaryModel[] groupItems = new AncillaryModel[CafMode.values().length];
        int index = 0;
        String cafModePrefsKey = mCamPref.getStringValue(mSelectedSettingKey);
        for (CafMode cafMode : CafMode.values()) {
            String cafModePreferenceKey = cafMode.getPrefsKey();
            groupItems[index] = new AncillaryModel.Builder(cafMode.getSecondLevelResId(),
                                                           cafModePreferenceKey).confirmationResId(
                    cafMode.getConfirmationResId())
                                                .isSelected(cafModePrefsKey.equals(
                                                        cafModePreferenceKey))
                                                .build();
            index++;
        }
        return groupItems;
    }

    /**
     * Switches the list to second-level items and swaps the main close button for the second-level
     * one.
     */
    void updateListAdapter(AncillaryModel[] items) {
        mAdapter.updateListItems(items);
        setSecondLevelTitle();
        mToolbarCloseView.setVisibility(View.GONE);
        mSecondLevelToolBarCloseView.setVisibility(View.VISIBLE);
    }

    void setSecondLevelTitle() {
        mTitleView.setText(getSecondLevelTitleResId());
        mTitleView.setVisibility(View.VISIBLE);
    }

    int getSecondLevelTitleResId() {
        // A title exists only for the grid, AF and quality-profile groups. Any other key returns
        // -1.
        switch (mSelectedSettingKey) {
            case "grid_setting":
                return R.string.grid_title;
            case "cam_video_mode_caf":
            case "cam_manual_mode_caf":
            case "cam_auto_mode_caf":
                return R.string.caf_title;
            case "quality_profile":
                return R.string.video_quality_profile_title;
            default:
                return -1;
        }
    }

    void showAndAnimateMessageView(int resId) {
        OrientationConfig orientationConfig = OrientationsController.get()
                                                                    .getConfig();
        // The hint is shown only in either landscape config, matching onOrientationChange, which
        // hides it in portrait.
        if (orientationConfig == OrientationConfig.LANDSCAPE
            || orientationConfig == OrientationConfig.LANDSCAPE_REVERSE) {
            mChoiceHintView.setText(resId);
            mChoiceHintView.setVisibility(View.VISIBLE);

            AnimationUtils.alphaAppear(mChoiceHintView)
                          .start();
        }
    }

    protected abstract AncillaryModel[] getListItems();

    String getCafPrefsKeyByMode() {
        CameraMode cameraMode = CameraManager.get()
                                             .getCameraMode();
        // VIDEO maps to the video key and MANUAL to the manual key. Every other mode maps to the
        // auto key.
        return (cameraMode == CameraMode.VIDEO ? "cam_video_mode_caf"
                                               : cameraMode == CameraMode.MANUAL ? "cam_manual_mode_caf"
                                                                                 : "cam_auto_mode_caf");
    }

    private void animateAndRotateObject(ObjectAnimator animation, long duration) {
        animation.setDuration(duration);
        animation.start();

        // The listener is added after start but still runs at the end of the slide, because the
        // animation finishes asynchronously.
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onOrientationChange(OrientationsController.get()
                                                          .getConfig());
            }
        });
    }

    private void updateListRotation(int viewRotationAngle) {
        List<View> listItems = new ArrayList<>();
        // Only rows currently attached to the layout manager are rotated. Rows laid out later get
        // their rotation in onLayoutCompleted.
        for (int i = 0; i < mListLayoutManager.getChildCount(); i++) {
            View listItem = mListLayoutManager.getChildAt(i);
            listItems.add(listItem);
        }

        AnimationUtils.rotateOnOrientationChange(listItems,
                                                 viewRotationAngle,
                                                 ORIENTATION_CHANGE_DURATION_MS);
    }

    private AncillaryModel[] getGridOptions() {
        AncillaryModel[] groupItems = new AncillaryModel[GridMode.values().length];
        int index = 0;
        // The grid options are built the same way as the AF options, but each carries a
        // selected-state image instead of confirmation text.
        String gridModePrefsKey = mCamPref.getStringValue(mSelectedSettingKey);
        for (GridMode gridMode : GridMode.values()) {
            String gridModePreferenceKey = gridMode.getPrefsKey();
            groupItems[index] = new AncillaryModel.Builder(gridMode.getSecondLevelResId(),
                                                           gridModePreferenceKey).selectedResId(
                    gridMode.getSelectedResId())
                                                .isSelected(gridModePrefsKey.equals(
                                                        gridModePreferenceKey))
                                                .build();
            index++;
        }
        return groupItems;
    }

    private void hideChoiceHintView() {
        mChoiceHintView.setVisibility(View.GONE);
        AnimationUtils.alphaDisappear(mChoiceHintView)
                      .start();
    }
}
