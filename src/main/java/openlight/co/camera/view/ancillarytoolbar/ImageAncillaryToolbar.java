/*
 * Builds the still-image ancillary toolbar: a first-level row of icons that each show a setting's
 * stored value, and a second-level list of options for one chosen setting. The field
 * mSelectedSettingKey drives both levels: null means the first-level row, and a setting key means
 * the option list built by getSecondLevelListItems. Item taps go through onClickAncillaryItem. A
 * tap either opens a second level by setting the key and refreshing the adapter, or applies an
 * option: it marks the row selected, stores the option under the current key in preferences and
 * forwards the tap to mOnClickListener. Flash and white-balance options are also pushed to the
 * camera manager at once.
 */
package openlight.co.camera.view.ancillarytoolbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import openlight.co.TheaterMode.TheaterModeSettings;
import openlight.co.camera.CameraApp;
import openlight.co.camera.R;
import openlight.co.camera.enums.AwbMode;
import openlight.co.camera.enums.BurstMode;
import openlight.co.camera.enums.FlashMode;
import openlight.co.camera.enums.GridMode;
import openlight.co.camera.enums.HistogramMode;
import openlight.co.camera.enums.TimerMode;
import openlight.co.camera.models.AncillaryModel;
import openlight.co.lib.utils.Utils;

public class ImageAncillaryToolbar extends AncillaryToolbar {

    public static final String TAG = Utils.safeTag(ImageAncillaryToolbar.class);

    /**
     * Assigns the selected key and first-level flag before initView runs, then adds the built base
     * view to parentLayout; a null selectedKey gives the first-level row in getListItems.
     */
    public ImageAncillaryToolbar(Context context, int layoutResId, ViewGroup parentLayout, String selectedKey, boolean fromFirstLevel) {
        super(context, layoutResId, parentLayout);
        mSelectedSettingKey = selectedKey;
        mFromFirstLevel = fromFirstLevel;
        initView();
        // attach toolbar to parent layout view
        parentLayout.addView(mBaseControlView);
    }

    /**
     * A null key resets to the first level through the inherited resetItems; any other key
     * replaces the adapter contents with that key's options. The flag is set only after the
     * refresh, so the refresh still sees the previous value.
     */
    public void updateToolbar(String key, boolean fromFirstLevel) {
        mSelectedSettingKey = key;
        if (mSelectedSettingKey == null) {
            resetItems();
        } else {
            updateListAdapter(getSecondLevelListItems());
        }
        mFromFirstLevel = fromFirstLevel;
    }

    @Override
    public void onClick(final View view) {
        // Only list-item views are handled here; every other clicked view goes to the superclass
        // handler.
        if (view.getId() == R.id.ancillary_list_item) {
            onClickAncillaryItem(view);
        } else {
            super.onClick(view);
        }
    }



    @Override
    public String getListenerName() {
        return TAG;
    }

    @Override
    protected AncillaryModel[] getListItems() {
        // A null key means the first level: the title and the second-level close view are hidden
        // and the main close view is shown. Light builds leave out the histogram entry, giving
        // seven icons instead of eight.
        if (mSelectedSettingKey == null) {
            mTitleView.setVisibility(View.GONE);
            mSecondLevelToolBarCloseView.setVisibility(View.GONE);
            mToolbarCloseView.setVisibility(View.VISIBLE);
            if (CameraApp.isLight()) {
                return new AncillaryModel[]{getTimer(), getBurstMode(), getWhiteBalance(),
                    getFlash(), getGrid(), getCaf(),getSettings()};
            } else {
                return new AncillaryModel[]{getTimer(), getBurstMode(), getWhiteBalance(),
                    getFlash(), getGrid(), getHistogram(), getCaf(),getSettings()};
            }
        } else {
            // The second level swaps the two close views and shows a title for the current key.
            mToolbarCloseView.setVisibility(View.GONE);
            mSecondLevelToolBarCloseView.setVisibility(View.VISIBLE);
            setSecondLevelTitle();
            return getSecondLevelListItems();
        }
    }

    @Override
    void updateListAdapter(AncillaryModel[] models) {
        // Applies the same close-view swap and title as the second-level branch of getListItems,
        // so every refresh through this method shows second-level chrome.
        mAdapter.updateListItems(models);
        mToolbarCloseView.setVisibility(View.GONE);
        mSecondLevelToolBarCloseView.setVisibility(View.VISIBLE);
        setSecondLevelTitle();
    }


    @Override
    int getSecondLevelTitleResId() {
        // Both flash keys share one title; CAF, histogram and grid keys fall through to the
        // superclass. Switching on a null String throws NullPointerException, so this needs a
        // non-null key.
        switch (mSelectedSettingKey) {
            case "timer_setting":   return R.string.timer_title;
            case "burst_mode":      return R.string.burst_mode_title;
            case "white_balance_setting": return R.string.white_balance_title;
            case "flash_setting":
            case "flash_setting_manual":  return R.string.flash_title;
            default: return super.getSecondLevelTitleResId();
        }
    }


    private AncillaryModel getBurstMode() {
        // The icon reflects the stored mode, and its key matches the case in onClickAncillaryItem
        // that opens the burst options.
        BurstMode activeMode = BurstMode.getModeByPrefsKey(mCamPref.getStringValue("burst_mode"));
        return new AncillaryModel.Builder(activeMode.getFirstLevelResId(), "burst_mode").build();
    }

    private AncillaryModel getTimer() {
        TimerMode timerMode = TimerMode.getModeByPrefsKey(mCamPref.getStringValue("timer_setting"));
        return new AncillaryModel.Builder(timerMode.getFirstLevelResId(), "timer_setting").build();
    }


    private AncillaryModel getFlash() {
        String flashKey;
        // Manual and auto camera modes read and write separate flash preferences, so each mode
        // keeps its own flash choice.
        if (mCameraManager.getCameraMode().isManual()) {
            flashKey = "flash_setting_manual";
        } else {
            flashKey = "flash_setting";
        }
        // When theater mode disables flash, the icon shows flash off whatever is stored; the
        // stored preference is left unchanged.
        String storedFlashKey = TheaterModeSettings.get().isFlashLightDisabled()? "flash_off":
                mCamPref.getStringValue(flashKey);
        FlashMode activeMode = FlashMode.getModeByPrefsKey(storedFlashKey);
        return new AncillaryModel.Builder(activeMode.getFirstLevelResId(), flashKey).build();
    }


    private AncillaryModel getHistogram() {
        HistogramMode histogramMode = HistogramMode.getModeByPrefsKey(mCamPref.getStringValue("histogram_setting"));
        return new AncillaryModel.Builder(histogramMode.getFirstLevelResId(), "histogram_setting").build();
    }

    private AncillaryModel getWhiteBalance() {
        AwbMode activeMode = AwbMode.getModeByPrefsKey(mCamPref.getStringValue("white_balance_setting"));
        // White balance uses the same resource id at both levels, not a separate first-level id.
        return new AncillaryModel.Builder(activeMode.getResourceId(), "white_balance_setting").build();
    }

    private AncillaryModel getLevel() {
        // Stays -1 when the stored value is neither level_on nor level_off.
        int resourceId = -1;
        final String key = "level_setting";
        String value = mCamPref.getStringValue(key);
        if ("level_on".equals(value)) {
            resourceId = R.drawable.capture_toolbar_level_line;
        } else if ("level_off".equals(value)) {
            resourceId = R.drawable.capture_toolbar_level;
        }
        return new AncillaryModel.Builder(resourceId,key).build();
    }



    private AncillaryModel getHdr() {
        // Stays -1 when the stored value is neither hdr_off nor hdr_on.
        int resourceId = -1;
        final String key = "hdr_setting";
        String value = mCamPref.getStringValue(key);
        if ("hdr_off".equals(value)) {
            resourceId = R.drawable.capture_toolbar_hdr;
        } else if ("hdr_on".equals(value)) {
            resourceId = R.drawable.capture_toolbar_hdr_on;
        }
        return new AncillaryModel.Builder(resourceId, key).build();
    }
    // *********** Second level ancillary items ******************//

    private AncillaryModel[] getTimerOptions() {
        // Builds one row per TimerMode constant in declaration order; the selected row is the one
        // whose prefs key equals the value stored under mSelectedSettingKey.
        AncillaryModel[] models = new AncillaryModel[TimerMode.values().length];
        String selectedKey = mCamPref.getStringValue(mSelectedSettingKey);
        int index = 0;
        for (TimerMode mode : TimerMode.values()) {
            String key = mode.getPrefsKey();
            models[index++] = new AncillaryModel.Builder(mode.getSecondLevelResId(), key)
                    .confirmationResId(mode.getConfirmationResId())
                    .isSelected(selectedKey.equals(key))
                    .build();
        }
        return models;
    }

    private AncillaryModel[] getBurstModeOptions() {
        AncillaryModel[] models = new AncillaryModel[BurstMode.values().length];
        String selectedKey = mCamPref.getStringValue(mSelectedSettingKey);
        int index = 0;
        for (BurstMode mode : BurstMode.values()) {
            String key = mode.getPrefsKey();
            models[index++] = new AncillaryModel.Builder(mode.getSecondLevelResId(), key)
                    .confirmationResId(mode.getConfirmationResId())
                    .isSelected(selectedKey.equals(key))
                    .build();
        }
        return models;
    }


    private AncillaryModel[] getWhiteBalanceOptions() {
        // Adds selectedResId so the selected white-balance row can use its own drawable.
        AncillaryModel[] models = new AncillaryModel[AwbMode.values().length];
        String selectedKey = mCamPref.getStringValue(mSelectedSettingKey);
        int index = 0;
        for (AwbMode mode : AwbMode.values()) {
            String key = mode.getPrefsKey();
            models[index++]  = new AncillaryModel.Builder(mode.getResourceId(), mode.getPrefsKey())
                    .confirmationResId(mode.getConfirmationResId())
                    .isSelected(selectedKey.equals(key))
                    .selectedResId(mode.getSelectedResId())
                    .build();
        }
        return models;
    }


    private AncillaryModel[] getFlashOptions() {
        // The array is sized from the enabled modes only, so with two modes enabled the list has
        // two rows.
        List<FlashMode> enabledFlashModes = FlashMode.getEnabledModes();
        AncillaryModel[] models = new AncillaryModel[enabledFlashModes.size()];
        String selectedKey = mCamPref.getStringValue(mSelectedSettingKey);
        int index = 0;
        for (FlashMode mode : enabledFlashModes) {
            String key = mode.getPrefsKey();
            models[index++]  = new AncillaryModel.Builder(mode.getSecondLevelResId(), key)
                                    .confirmationResId(mode.getConfirmationResourceId())
                                    .isSelected(selectedKey.equals(key))
                                    .build();
        }
        return models;
    }


    private AncillaryModel[] getGridOptions() {
        // Grid rows carry no confirmation resource, only a selected drawable.
        GridMode[] gridModes = GridMode.values();
        AncillaryModel[] models = new AncillaryModel[gridModes.length];
        String selectedKey = mCamPref.getStringValue(mSelectedSettingKey);
        int index = 0;
        for (GridMode mode : gridModes) {
            String key = mode.getPrefsKey();
            models[index++]  = new AncillaryModel.Builder(mode.getSecondLevelResId(), key)
                    .isSelected(selectedKey.equals(key))
                    .selectedResId(mode.getSelectedResId())
                    .build();
        }
        return models;
    }

    private AncillaryModel[] getHistogramOptions() {
        AncillaryModel[] models = new AncillaryModel[HistogramMode.values().length];
        String selectedKey = mCamPref.getStringValue(mSelectedSettingKey);
        int index = 0;
        for (HistogramMode mode : HistogramMode.values()) {
            String key = mode.getPrefsKey();
            models[index++]  = new AncillaryModel.Builder(mode.getSecondLevelResId(), key)
                                    .confirmationResId(mode.getSecondLevelResId())
                                    .isSelected(selectedKey.equals(key))
                                    .build();
        }
        return models;
    }


    /**
     * Pushes the mode to the camera right away; the preference write happens afterwards in
     * onClickAncillaryItem.
     */
    private void updateAwbItem(AwbMode awbMode) {
        mCameraManager.updateAwb(awbMode);
    }

    private void updateAeMode(FlashMode aeMode) {
        mCameraManager.updateAeMode(aeMode);
    }


    /**
     * Returns null for any key not listed. Both CAF keys use the inherited getCafOptions.
     */
    private AncillaryModel[] getSecondLevelListItems(){
        switch (mSelectedSettingKey) {
            case "timer_setting":         return getTimerOptions();
            case "white_balance_setting": return getWhiteBalanceOptions();
            case "burst_mode":            return getBurstModeOptions();
            case "flash_setting":
            case "flash_setting_manual":  return getFlashOptions();
            case "cam_auto_mode_caf":
            case "cam_manual_mode_caf":   return getCafOptions();
            case "histogram_setting":     return getHistogramOptions();
            case "grid_setting":          return getGridOptions();
        }
        return null;
    }

    private void onClickAncillaryItem(final View view) {
        // The tapped view's tag is expected to be the adapter's ViewHolder.
        AncillaryToolbarAdapter.ViewHolder viewHolder = (AncillaryToolbarAdapter.ViewHolder) view.getTag();
        boolean updatedItem = false;
        // The choice hint is hidden before the null check, so it is hidden even when the view has
        // no holder.
        mChoiceHintView.setVisibility(View.GONE);
        if (null == viewHolder) return;
        String key = viewHolder.getKey();
        switch (key) {
            case "flash_setting_manual":
            case "flash_setting":
                // In theater mode a flash tap only shows a message and returns; the key and the
                // list stay unchanged.
                if (TheaterModeSettings.get().isFlashLightDisabled()) {
                    showAndAnimateMessageView(R.string.flash_disabled_message);
                    return;
                }
                // Opening a second level sets the key before building the list, because
                // getSecondLevelListItems and the title both read it.
                mSelectedSettingKey = key;
                updateListAdapter(getSecondLevelListItems());
                mOnClickListener.onClick(view);
                break;

            case "timer_setting":
            case "burst_mode":
            case "white_balance_setting":
            case "cam_auto_mode_caf":
            case "cam_manual_mode_caf":
            case "grid_setting":
                mSelectedSettingKey = key;
                updateListAdapter(getSecondLevelListItems());
                mOnClickListener.onClick(view);
                break;

            // White-balance options take effect on the camera at once, then fall through to the
            // shared store-and-select step.
            case "wb_auto":
            case "wb_cloudy":
            case "wb_fluorescent":
            case "wb_daylight":
            case "wb_incandescent":
                updateAwbItem(AwbMode.getModeByPrefsKey(key));
                updatedItem = true;
                break;

            case "flash_auto":
            case "flash_on":
            case "flash_off":
                updateAeMode(FlashMode.getModeByPrefsKey(key));
                updatedItem = true;
                break;

            // Timer and burst options make no camera call here; they are only stored and marked
            // selected below.
            case "timer_off":
            case "3s":
            case "5s":
            case "10s":
            case "20s":
            case "burst_off":
            case "burst_3":
            case "burst_6":
            case "burst_9":
                updatedItem = true;
                break;
            // Any other key, such as a CAF, grid or histogram option, goes to the superclass with
            // updatedItem still false, so nothing is stored here.
            default: super.onClick(view);
        }
        // The option is stored under the open setting. For example, tapping "5s" while
        // mSelectedSettingKey is "timer_setting" marks that row selected, writes timer_setting=5s
        // and then notifies the listener.
        if (updatedItem) {
            mAdapter.updateSelectedItemAtPosition(viewHolder.getItemPosition());
            mCamPref.putValue(mSelectedSettingKey, key);
            mOnClickListener.onClick(view);
        }
    }
}
