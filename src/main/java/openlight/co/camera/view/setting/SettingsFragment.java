/*
 * Runs the camera app's settings screen: a main list of settings, a second-level option list for a
 * chosen row, and a horizontal depth-of-field wheel for the "dof_setting" row. Row clicks go
 * through the SettingAdapter listener, which records the list position and opens a sub screen,
 * shows a disabled message, saves a switch, or opens a confirm popup. The open sub screen and its
 * pending choice are shared by most methods in four fields: mCurrentModel, mCurrentSelectedIndex,
 * mSelectedString and mInSecondLevelSettings. onBackPressed either applies the pending choice
 * through handleConfirmUpdated, which writes preferences, or simply returns to the main list;
 * resetCurrentSelectedItemData then clears those fields.
 */
package openlight.co.camera.view.setting;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import openlight.co.TheaterMode.TheaterModeListener;
import openlight.co.TheaterMode.TheaterModeSettings;
import openlight.co.camera.R;
import openlight.co.camera.enums.FtuView;
import openlight.co.camera.haptic.PlayHaptic;
import openlight.co.camera.metrics.Metrics;
import openlight.co.camera.utils.LensObstructionDetector;
import openlight.co.camera.utils.MicManager;
import openlight.co.camera.utils.SoundManager;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.ftu.FtuHelper;
import openlight.co.camera.view.ftu.ImageFtuBaseController;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.AnimationUtils;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.view.LightFragment;

/**
 * Implements OnTouchListener so that, while the depth-of-field wheel is shown, every touch on the
 * root view is passed to the gesture detector and consumed.
 */
public class SettingsFragment extends LightFragment implements View.OnTouchListener {
    public static final String TAG = "SettingsFragment";

    /**
     * Names a setting whose option list should open at once instead of the main list; onCreateView
     * clears the arguments after reading them, so the request is handled only once.
     */
    public static final String ARG_SETTINGS_INDEX_KEY = "settings_index";
    /**
     * Names a main-list setting to scroll to; ignored when the key is not found in the adapter.
     */
    public static final String ARG_SETTINGS_SCROLL_TO_KEY = "settings_scroll_to_index_key";

    /**
     * Fallback wheel position when the stored depth-of-field value cannot be parsed; it matches a
     * stored percentage of "50".
     */
    private static final float DOF_INIT_VALUE = 0.5f;

    /**
     * Saved-state keys, written by onSaveInstanceState only while both a model and a row index are
     * held.
     */
    private final String KEY_SELECTED_MODEL = "selected_model";
    private final String KEY_SELECTED_ITEM_POSITION = "selected_item_position";
    private final String KEY_IN_SECOND_LEVEL_SETTINGS = "in_second_level";
    private final Prefs mCamPref = CamPrefsFactory.get();
    private final PlayHaptic mHaptics = PlayHaptic.get();
    private final FtuHelper mFtuHelper = FtuHelper.get();
    private final TheaterModeSettings mTheaterModeSettings = TheaterModeSettings.get();

    /**
     * Delay in milliseconds before the disabled-setting message hides itself.
     */
    private static final int SETTING_DISABLED_MSG_HIDE_MS = 5000;

    private View mParentView;
    private TextView mTitleView;
    private LinearLayout mDofContainer;
    private GestureDetector mGestureDetector;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private ConfirmPopup mConfirmPopup;
    /**
     * True while an option list or the wheel is shown; onBackPressed uses it to choose between
     * leaving the sub screen and leaving the activity.
     */
    private boolean mInSecondLevelSettings = false;
    /**
     * Row index of the open sub screen or switched row; -1 means none.
     */
    private int mCurrentSelectedIndex = -1;
    /**
     * Pending value for the open setting; it starts as the stored value, so onBackPressed can tell
     * whether anything changed.
     */
    private String mSelectedString;
    /**
     * Wheel position as a fraction, stored as a percentage string when the finger lifts.
     */
    private float mCurrentDofValue;
    /**
     * X position at the last wheel step; 0 means no drag is under way and the next scroll sets a
     * new baseline.
     */
    private float mLastLength;
    /**
     * First visible row and its top offset, recorded before leaving the main list; -1 means no
     * position is waiting to be restored.
     */
    private int mFirstItem = -1;
    private int mOffset = 0;
    private TextView mSettingDisabledMsgView;
    private Handler mHandler = new Handler();
    /**
     * Posted by showAndAnimateMessageView to hide the message after SETTING_DISABLED_MSG_HIDE_MS.
     */
    private Runnable mHideMsgViewRunnable = () -> mSettingDisabledMsgView.setVisibility(View.GONE);

    private ViewGroup mFtuContainer;
    private TextView mDofGuildText;
    private ImageView mDofHelpIcon;
    private SettingDofWheel mDofWheel;
    private SettingAdapter mSettingsAdapter;
    private SettingOptionAdapter mSecondLevelSettingsAdapter;
    private SettingModel mCurrentModel;
    private View mFtuBackdrop;
    private View mFtuDimmer;
    /**
     * Registered only between onResume and onPause. When theater mode changes, it rebinds the rows
     * so their disabled state is redrawn, and drops any message that may now be stale.
     */
    private TheaterModeListener mTheaterModeListener = () -> {
        if (mSettingsAdapter != null) {
            mSettingsAdapter.notifyDataSetChanged();
        }
        if (mSettingDisabledMsgView != null) {
            mSettingDisabledMsgView.setVisibility(View.GONE);
        }
    };

    /**
     * Turns horizontal drags on the root view into fixed steps of the wheel value.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            // Drags are ignored while the wheel is hidden, but they are still reported as handled.
            if (!mDofContainer.isShown()) return true;

            // The first scroll event of a drag only sets the baseline X.
            if (mLastLength == 0) {
                mLastLength = e2.getX();
            }

            // A step happens only after the finger has moved more than 15 px from the baseline,
            // and each step is 0.01 however far it moved. Example: baseline 100 and finger at 120
            // gives a difference of 20, so one step is taken and the baseline becomes 120.
            // distanceX is the previous X minus the current X, so a rightward drag makes it
            // negative and lowers the value.
            if (Math.abs(Math.abs(e2.getX()) - Math.abs(mLastLength))
                    > 15) {
                float value = 0.01f;
                if (distanceX < 0) {
                    value = -value;
                }
                calculateScaleValue(value);
                mLastLength = e2.getX();
                // The first step hides the guide text; the help icon is shown so the user can
                // bring it back.
                setGuildTextVisibility(false);
                mDofHelpIcon.setVisibility(View.VISIBLE);
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event goes to the detector first, so scroll steps are applied before the ACTION_UP
        // handling below.
        mGestureDetector.onTouchEvent(event);

        // On lift, the baseline is reset so the next drag starts fresh, and the fraction becomes a
        // whole percentage string as the pending value. Example: 0.5 becomes 50, stored as "50".
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mLastLength = 0;
            if (mDofContainer.isShown()) {
                int zoomValue = (int) (mCurrentDofValue * 100);
                mSelectedString = String.valueOf(zoomValue);
            }
        }
        return true;
    }

    /**
     * Either key may be null; a null key skips that behaviour in onCreateView.
     */
    public static SettingsFragment newInstance(String settingsIndexKey, String settingsScrollToKey) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SETTINGS_INDEX_KEY, settingsIndexKey);
        args.putString(ARG_SETTINGS_SCROLL_TO_KEY, settingsScrollToKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mParentView = inflater.inflate(R.layout.setting_layout, container, false);
        mTitleView = (TextView) mParentView.findViewById(R.id.setting_title);
        mDofContainer = (LinearLayout) mParentView.findViewById(R.id.dof_wheel_parent);
        mGestureDetector = new GestureDetector(getActivity(), new GestureListener());

        // Setup RecyclerView
        mRecyclerView = (RecyclerView) mParentView.findViewById(R.id.setting_list);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        mFtuContainer = (ViewGroup) mParentView.findViewById(R.id.ftuContainer);
        mFtuBackdrop = mParentView.findViewById(R.id.ftuBackdrop);
        mFtuDimmer = mParentView.findViewById(R.id.ftuDimmer);

        // Must run before any initSettingsAdapter call, because removeDofWheelView sets the
        // visibility of the guide text this method looks up.
        initDofViews();

        mSettingDisabledMsgView = (TextView) mParentView.findViewById(R.id.setting_disabled_message);
        // Tapping the message hides it before the timed hide.
        mSettingDisabledMsgView.setOnClickListener((view) -> {
            mSettingDisabledMsgView.setVisibility(View.GONE);
        });
        mParentView.findViewById(R.id.setting_f_back_button).setOnClickListener(
                (view) -> onBackPressed());

        // Each exit path below clears the arguments, so a view recreated later does not repeat the
        // direct open or the scroll and instead falls back to saved state.
        Bundle args = getArguments();
        String secondLevelListId = args.getString(ARG_SETTINGS_INDEX_KEY, null);
        // If we have a 2nd level id passed in, then go directly to that sub settings screen.
        if (secondLevelListId != null) {
            // initSecondLevelSettings leaves mInSecondLevelSettings false, so back from a screen
            // opened this way closes the activity. Picks on that screen are saved as soon as they
            // are made, through the option listener.
            initSecondLevelSettings(secondLevelListId);
            args.clear();
            return mParentView;
        }

        // Check if we have a saved instance state to recreate that 2nd level setting screen
        if (savedInstanceState != null) {
            // Restores an open option list. The flag is read after initSecondLevelSettingsAdapter
            // has set it to true, so a saved false, from a screen opened directly, wins.
            mCurrentSelectedIndex =
                    savedInstanceState.getInt(KEY_SELECTED_ITEM_POSITION);
            mCurrentModel = (SettingModel) savedInstanceState.getSerializable(KEY_SELECTED_MODEL);

            if (mCurrentSelectedIndex > -1 && mCurrentModel != null) {
                initSecondLevelSettingsAdapter(mCurrentModel, mCurrentSelectedIndex);
                mInSecondLevelSettings = savedInstanceState.getBoolean(
                        KEY_IN_SECOND_LEVEL_SETTINGS);
                args.clear();
                return mParentView;
            }
        }

        // Nothing to save/try to restore. Create main settings UI.
        initSettingsAdapter();

        // See if we need to scroll to a specific setting.
        String scrollSettingId = args.getString(ARG_SETTINGS_SCROLL_TO_KEY, null);
        if (scrollSettingId != null) {
            // getKeyPosition returns -1 for an unknown key, and the list is then left at the top.
            int scrollIdx = mSettingsAdapter.getKeyPosition(scrollSettingId);
            if (scrollIdx != -1) {
                mRecyclerView.scrollToPosition(scrollIdx);
            }
        }

        args.clear();
        return mParentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved at the top level, so recreation builds the main list.
        if (mCurrentModel != null && mCurrentSelectedIndex > -1) {
            outState.putSerializable(KEY_SELECTED_MODEL, mCurrentModel);
            outState.putInt(KEY_SELECTED_ITEM_POSITION, mCurrentSelectedIndex);
            outState.putBoolean(KEY_IN_SECOND_LEVEL_SETTINGS, mInSecondLevelSettings);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mTheaterModeSettings.addListener(mTheaterModeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        mTheaterModeSettings.removeListener(mTheaterModeListener);
    }

    /**
     * In a sub screen, a pending value that differs from the model's value, ignoring case, is
     * applied through handleConfirmUpdated; for option rows this also returns to the main list. An
     * unchanged value just rebuilds the main list. At the top level, back first closes a running
     * tutorial and only then finishes the activity.
     */
    public void onBackPressed() {
        if (mInSecondLevelSettings) {
            if (mCurrentModel != null && !mCurrentModel.getSettingsValue().equalsIgnoreCase(
                    mSelectedString)) {
                // Apply the changed second level setting
                handleConfirmUpdated(mCurrentModel);
            } else {
                initSettingsAdapter();
            }
            // Needed on the unchanged path; on the changed path handleConfirmUpdated has already
            // cleared these fields.
            resetCurrentSelectedItemData();
        } else {
            if (mFtuHelper.isFtuPlaying()) {
                mFtuHelper.closeFtu();
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * The first call creates the adapter, wires its listener and attaches it. Later calls reattach
     * it, reload its data, restore the scroll position recorded on the last row click, and show
     * the list again if the wheel had hidden it. The wheel is always removed first.
     */
    private void initSettingsAdapter() {
        removeDofWheelView();
        if (mSettingsAdapter == null) {
            mSettingsAdapter = new SettingAdapter(getActivity());
            mSettingsAdapter.setMarginValue(getMarginDimensWithOrientation());
            mSettingsAdapter.setOnSettingAdapterListener(
                    new SettingAdapter.OnSettingAdapterListener() {

                        @Override
                        public void onOptionClicked(int position, SettingModel model) {
                            // Recorded before opening a sub screen so initSettingsAdapter can
                            // return to the same spot. A row was just clicked, so the list has at
                            // least one child.
                            mFirstItem = mLinearLayoutManager.findFirstVisibleItemPosition();
                            mOffset = mLinearLayoutManager.getChildAt(0).getTop();

                            // The depth-of-field row opens the wheel instead of an option list.
                            if ("dof_setting".equals(model.getPreferenceKey())) {
                                initDofWheelLayout(model);
                            } else {
                                SettingAdapter.SettingsId settingsId = model.getSettingsId();
                                // && binds tighter than ||, so this matches haptics while theater
                                // mode disables haptics, or audio while it disables audio. Either
                                // case shows a message instead of opening the options.
                                if (settingsId == SettingAdapter.SettingsId.HAPTIC
                                        && mTheaterModeSettings.isHapticFeedbackDisabled()
                                        || settingsId == SettingAdapter.SettingsId.AUDIO
                                        && mTheaterModeSettings.isAudioDisabled()) {
                                    String msg = getString(R.string.setting_disabled_message,
                                            model.getTitle());
                                    showAndAnimateMessageView(msg);
                                } else {
                                    mSettingDisabledMsgView.setVisibility(View.GONE);
                                    initSecondLevelSettingsAdapter(model, position);
                                }
                            }
                        }

                        @Override
                        public void onSwitchTypeSelected(boolean isChecked, int position,
                                SettingModel model) {
                            // A switch is applied at once: the row index and the "on" or "off"
                            // value are set first, because handleConfirmUpdated reads both to save
                            // the value and update the row.
                            if (SettingAdapter.isSettingDisabled(model.getSettingsId())) {
                                String msg = getString(R.string.setting_disabled_message,
                                        model.getTitle());
                                showAndAnimateMessageView(msg);
                            } else {
                                mSettingDisabledMsgView.setVisibility(View.GONE);
                                mFirstItem = mLinearLayoutManager.findFirstVisibleItemPosition();
                                mCurrentSelectedIndex = position;
                                mSelectedString = isChecked ? "on" : "off";
                                handleConfirmUpdated(model);
                            }
                        }

                        @Override
                        public void onDialogOpen(SettingModel dialogOption) {
                            mSettingDisabledMsgView.setVisibility(View.GONE);
                            if (dialogOption.getSettingsId()
                                    == SettingAdapter.SettingsId.FTU_RESET) {
                                addConfirmPopup(dialogOption);
                            }
                        }

                        @Override
                        public void onStartActivity(Intent intent) {
                            getContext().startActivity(intent);
                        }
                    });

            mRecyclerView.setAdapter(mSettingsAdapter);
            // Set here too, for a fragment restored on a second-level screen.
            mTitleView.setText(R.string.setting_title);
            // The first call returns here without refreshing data or restoring scroll.
            return;
        }

        // Set the adapter
        mRecyclerView.setAdapter(mSettingsAdapter);
        mTitleView.setText(R.string.setting_title);
        mSettingsAdapter.updateData();

        if (mFirstItem != -1) {
            mLinearLayoutManager.scrollToPositionWithOffset(mFirstItem, mOffset);
            mFirstItem = -1;
        }
        if (!mRecyclerView.isShown()) {
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the option list for a row and sets the shared sub-screen state. The pending value
     * starts as the stored value, so backing out without a pick leaves the setting unchanged. The
     * list is built from the row's related list id, its current value and its highlight flag.
     */
    private void initSecondLevelSettingsAdapter(SettingModel selectedModel,
            int selectedItemIndex) {
        if (mSecondLevelSettingsAdapter != null) {
            mSecondLevelSettingsAdapter = null;
        }

        mCurrentSelectedIndex = selectedItemIndex;
        mCurrentModel = selectedModel;
        mSelectedString = selectedModel.getSettingsValue();
        LogUtil.d(TAG, "Model Title: " + selectedModel.getTitle());
        mInSecondLevelSettings = true;
        mTitleView.setText(selectedModel.getTitle());

        mSecondLevelSettingsAdapter = new SettingOptionAdapter(getActivity(), selectedModel
                .getRelatedListId(), selectedModel.getSettingsValue(),
                selectedModel.isSelectionHighlighted());

        mSecondLevelSettingsAdapter.setMarginValue(getMarginDimensWithOrientation());
        // Each pick replaces the pending value. On the tutorial-replay list it plays the chosen
        // tutorial; on any other list it is written to preferences at once.
        mSecondLevelSettingsAdapter.setSelectedListener(selectedText -> {
            mSelectedString = selectedText;
            LogUtil.d(TAG, "Item Selected: " + mSelectedString);

            if (selectedModel.getTitle().equals(getResources().getString(
                    R.string.setting_title_ftu_replay))) {

                playTutorial(getSelectedFtuView(mSelectedString, selectedModel));
            } else {
                updateSharedPreferences(selectedModel);
            }
        });
        mRecyclerView.setAdapter(mSecondLevelSettingsAdapter);
    }

    /**
     * Margin for the list adapters and the horizontal padding of the guide text; landscape and
     * portrait use different dimensions.
     */
    private int getMarginDimensWithOrientation() {
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Util.getDimen(getActivity(), R.dimen.setting_view_landscape_margin);
        }
        return Util.getDimen(getActivity(), R.dimen.setting_view_portrait_margin);
    }

    /**
     * Builds a bare adapter if needed, only to map the key to an index and a model. An unknown key
     * returns without changing the screen, and a null model opens nothing.
     */
    public void initSecondLevelSettings(String moreSettingsKey) {
        SettingModel model;
        int index;
        SettingAdapter.SettingsId settingsId;

        if (mSettingsAdapter == null) {
            mSettingsAdapter = new SettingAdapter(getActivity());
        }

        index = mSettingsAdapter.indexForKey(moreSettingsKey);
        if (index == -1) {
            return;
        }

        settingsId = mSettingsAdapter.getSettingsIdFromIndex(index);
        model = mSettingsAdapter.createModel(settingsId);
        if (model != null) {
            initSecondLevelSettingsAdapter(model, index);
        }
        // Cleared after initSecondLevelSettingsAdapter set it, so back from this screen takes the
        // top-level path.
        mInSecondLevelSettings = false;
    }

    private void initDofViews() {
        int marginValue = getMarginDimensWithOrientation();
        int paddingValue = Util.getDimen(getActivity(), R.dimen.setting_view_dof_text_padding);
        mDofHelpIcon = (ImageView) mParentView.findViewById(R.id.dof_guild_btn);
        mDofGuildText = (TextView) mParentView.findViewById(R.id.dof_guild);
        mDofGuildText.setPadding(marginValue, paddingValue, marginValue, paddingValue);
        // Reverses what the first wheel step does: the guide text is shown and the icon hidden.
        mDofHelpIcon.setOnClickListener(view -> {
            setGuildTextVisibility(true);
            mDofHelpIcon.setVisibility(View.GONE);
        });
    }

    /**
     * The list is hidden while the wheel is shown. The wheel is created once and reused on later
     * opens.
     */
    private void initDofWheelLayout(SettingModel model) {
        mCurrentModel = model;
        mSelectedString = model.getSettingsValue();
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.GONE);
        }
        if (mDofWheel == null) {
            mDofWheel = new SettingDofWheel(getActivity());
        }
        mTitleView.setText(model.getTitle());
        addDofWheelView(model);
    }

    private void addDofWheelView(SettingModel dialogOption) {
        // Clearing the container first keeps a single copy of the wheel in it on repeated opens.
        mDofContainer.removeAllViews();
        mDofContainer.addView(mDofWheel);
        mDofWheel.setZoomFinish(1.0f, 1.0f);
        mDofWheel.setVisibility(View.VISIBLE);
        mInSecondLevelSettings = true;
        String settingsValue = dialogOption.getSettingsValue();

        // The stored value is a percentage, for example "75" becomes 0.75. A non-numeric or null
        // value throws, and the catch falls back to 0.5.
        try {
            mCurrentDofValue = Float.valueOf(settingsValue) / 100;
        } catch (Exception exception) {
            LogUtil.e(TAG, "Cast number format", exception);
            mCurrentDofValue = DOF_INIT_VALUE;
        }

        mDofWheel.setScaleValue(mCurrentDofValue);
        mDofContainer.setVisibility(View.VISIBLE);
        // The root listener is what routes drags to GestureListener; removeDofWheelView detaches
        // it again.
        mParentView.setOnTouchListener(this);
        setGuildTextVisibility(true);
    }

    private void removeDofWheelView() {
        // Does nothing to the views if the wheel was never created, but the guide text is hidden
        // in every case.
        if (mDofContainer != null && mDofWheel != null) {
            mDofContainer.removeView(mDofWheel);
            mDofContainer.setVisibility(View.GONE);
            mParentView.setOnTouchListener(null);
        }
        setGuildTextVisibility(false);
    }

    private void calculateScaleValue(float value) {
        // Adds the step as it is and pushes the new value to the wheel if one exists.
        mCurrentDofValue += value;
        if (mDofWheel != null) {
            mDofWheel.setScaleValue(mCurrentDofValue);
        }
    }

    private void addConfirmPopup(SettingModel dialogOption) {
        mParentView.setAlpha(0.25f);
        // Discards any earlier popup so that at most one is attached.
        removeConfirmPopup();
        mConfirmPopup = new ConfirmPopup(getActivity(), (RelativeLayout) mParentView,
                dialogOption);
        mConfirmPopup.setSettingsActionListener(new ConfirmPopup.SettingsConfirmListener() {

            @Override
            public void onOk(SettingModel updateModel) {
                handleConfirmUpdated(updateModel);
            }

            @Override
            public void onCancel(SettingModel updateModel) {
                handleConfirmPopupCancelAction(updateModel);
            }
        });
        mConfirmPopup.addViewToFragment();
    }

    /*
     * Handle all confirm popup cancel actions.
     */
    private void handleConfirmPopupCancelAction(SettingModel updateModel) {
        // A null model only clears the pending state. A switch row is redrawn from its stored
        // value, undoing the toggle, and an option row returns to the main list. The popup is
        // closed on every path.
        if (updateModel == null) {
            resetCurrentSelectedItemData();
        } else {
            // Only switch and option rows need undoing. For any other type the popup is simply
            // closed.
            switch (updateModel.getType()) {
                case SettingModel.TYPE_SWITCH:
                    // Update adapter with memory data instead of clearing it
                    mSettingsAdapter.updateItemSelected(updateModel.getSettingsValue(),
                            mCurrentSelectedIndex);
                    break;

                case SettingModel.TYPE_OPTION:
                    // Return to the first level list
                    initSettingsAdapter();
                    break;
            }
        }
        removeConfirmPopup();
    }

    private void handleConfirmUpdated(SettingModel updateModel) {
        if (updateModel == null) {
            resetCurrentSelectedItemData();
        } else {
            // A switch saves and updates the row in place, a dialog runs reset actions, and an
            // option saves and returns to the main list.
            switch (updateModel.getType()) {
                case SettingModel.TYPE_SWITCH:
                    updateSharedPreferences(updateModel);
                    // Runs before resetCurrentSelectedItemData below, which would otherwise null
                    // the value and index this line reads.
                    mSettingsAdapter.updateItemSelected(mSelectedString, mCurrentSelectedIndex);
                    break;

                case SettingModel.TYPE_DIALOG:
                    // FTU Reset actions
                    if (updateModel.getSettingsId() == SettingAdapter.SettingsId.FTU_RESET) {
                        resetTutorials();
                    }
                    break;

                case SettingModel.TYPE_OPTION:
                    updateSharedPreferences(updateModel);
                    initSettingsAdapter();
                    break;
            }
        }
        // On every path the pending state is cleared and the popup closed, so the fragment is back
        // at the top level.
        resetCurrentSelectedItemData();
        removeConfirmPopup();
    }

    /**
     * Marks that no sub screen is open; onSaveInstanceState then saves nothing.
     */
    private void resetCurrentSelectedItemData() {
        mCurrentModel = null;
        mCurrentSelectedIndex = -1;
        mSelectedString = null;
        mInSecondLevelSettings = false;
    }

    private void updateSharedPreferences(SettingModel updateModel) {
        if (updateModel != null) {
            String prefKey = updateModel.getPreferenceKey();
            // The pending value is written under the model's preference key; the switch after it
            // tells the matching subsystem to reread its setting.
            mCamPref.withBroadcast(() -> mCamPref.putValue(prefKey, mSelectedString));
            switch (prefKey) {
                case "device_audio_setting":
                    SoundManager.get().checkAndEnableSound();
                    break;
                case "device_haptic_setting":
                    mHaptics.checkAndUpdateHapticsStatus();
                    break;
                case "device_microphone_setting":
                    MicManager.get().updateMicFromPrefs();
                    break;
                case "lens_blocked_detector_setting":
                case "inpocket_detection_setting":
                    LensObstructionDetector.get().onSettingsUpdate();
                    break;
                case "device_exp_info_setting":
                    // The exposure-info choice also drives the separate hud_setting preference.
                    updateHud(updateModel, mSelectedString);
                    break;
                case "dream_processing_setting":
                    Metrics metrics = Metrics.get();
                    // Any value other than "on" is logged as turned off.
                    if ("on".equals(mSelectedString)) {
                        metrics.add("event_background_processing_turned_on");
                    } else {
                        metrics.add("event_background_processing_turned_off");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the always-on and always-off labels change hud_setting; any other choice leaves it as
     * it is.
     */
    private void updateHud(SettingModel updateModel, String exposureInfoValue) {
        if ("device_exp_info_setting".equals(updateModel.getPreferenceKey())) {
            if (getActivity().getString(R.string.setting_exposure_info_always_on).equals(
                    exposureInfoValue)) {
                mCamPref.putValue("hud_setting", "on");
            } else if (getActivity().getString(R.string.setting_exposure_info_always_off).equals(
                    exposureInfoValue)) {
                mCamPref.putValue("hud_setting", "off");
            }

        }
    }

    /**
     * Clears the tutorial-seen flags and sets the quality tutorial state back to "start".
     */
    private void resetTutorials() {
        mCamPref.putValue("ftu_user", false);
        mCamPref.putValue("ftu_edit_user", false);
        mCamPref.putValue("gallery_show_tutorial", false);
        mCamPref.putValue("qualityFtuState", "start");
    }

    /**
     * Restores full opacity. When no popup is open, that is all it does.
     */
    private void removeConfirmPopup() {
        mParentView.setAlpha(1.0f);
        if (mConfirmPopup != null) {
            mConfirmPopup.closeAll();
            mConfirmPopup = null;
        }
    }

    private void setGuildTextVisibility(boolean isVisible) {
        mDofGuildText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The quality and edit tutorials have their own entry points. Any other value, including null
     * from getSelectedFtuView, goes to the single-run image tutorial.
     */
    private void playTutorial(FtuView ftuView) {
        if (mFtuHelper == null) {
            LogUtil.e(TAG, "Failed to play tutorial");
            return;
        }

        if (ftuView == FtuView.IMAGE_QUALITY) {
            mFtuHelper.showQualityFtu(mFtuContainer, mFtuDimmer);
        } else if (ftuView == FtuView.EDIT_IMAGE) {
            mFtuHelper.showEditFtu(mFtuContainer, R.drawable.edit_ftu_bkg);
        } else {
            mFtuHelper.showImageFtu(mFtuContainer, mFtuBackdrop, mFtuDimmer, ftuView,
                    ImageFtuBaseController.FtuType.SINGLE_RUN);
        }
    }

    /**
     * Compares the picked label with the string of each resource in the model's list, skipping
     * zero ids. The first match is mapped to its FtuView, and null is returned when none matches.
     */
    private FtuView getSelectedFtuView(String selectedResource, SettingModel selectedModel) {
        for (int res : selectedModel.getResourceList()) {
            if (res != 0 && selectedResource.equals(getResources().getString(res))) {
                return FtuView.getFtuViewFromResId(res);
            }
        }
        return null;
    }

    private void showAndAnimateMessageView(String msg) {
        mSettingDisabledMsgView.setText(msg);
        mSettingDisabledMsgView.setVisibility(View.VISIBLE);
        AnimationUtils.alphaAppear(mSettingDisabledMsgView).start();
        // Cancelling before posting restarts the 5 s timer, so an earlier pending hide cannot
        // remove a newer message too soon.
        mHandler.removeCallbacks(mHideMsgViewRunnable);
        mHandler.postDelayed(mHideMsgViewRunnable, SETTING_DISABLED_MSG_HIDE_MS);
    }
}
