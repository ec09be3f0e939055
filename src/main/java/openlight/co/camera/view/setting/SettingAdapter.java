/*
 * Builds one SettingModel per SettingsId in declaration order and binds each to a
 * setting_list_item row. Each row shows its title and either a value text or a switch, and rows
 * that theater mode turns off are dimmed. Because mModels follows values() order, a row's
 * position, its id's ordinal and its list index are the same number, which indexForKey,
 * getSettingsIdFromIndex and updateItemSelected rely on. Taps go to the OnSettingAdapterListener
 * by row type, and do nothing while no listener is set. The margin from setMarginValue becomes the
 * left and right padding of each row at its next bind.
 */
package openlight.co.camera.view.setting;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import openlight.co.TheaterMode.TheaterModeSettings;
import openlight.co.camera.R;

/**
 * The main settings list: one row per SettingsId, in declaration order, so a row's position is
 * its id's ordinal. A tap on a row goes to the listener by the row's type.
 */
class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.SettingHolder> {

    /**
     * The rows of the settings screen: title, preference key, row type and, for option rows, the
     * string array of the values to choose from.
     */
    enum SettingsId {
        METERING(R.string.setting_title_metering, "metering_setting",
                SettingModel.TYPE_OPTION, R.array.metering_list),
        ASPECT_RATIO(R.string.setting_title_aspect_ratio, "aspect_ratio_setting",
                SettingModel.TYPE_OPTION, R.array.setting_aspect_ratio_list),
        DOF(R.string.setting_title_dof, "dof_setting", SettingModel.TYPE_OPTION, 0),
        EXPOSURE_INFO(R.string.setting_title_exposure_info, "device_exp_info_setting",
                SettingModel.TYPE_OPTION, R.array.setting_exposure_info_list),
        VIDEO_FORMAT(R.string.setting_title_video_format, "video_format",
                SettingModel.TYPE_OPTION, R.array.setting_video_format_list),
        IMAGE_ENCRYPTION(R.string.setting_title_image_encryption, "image_encryption_setting",
                SettingModel.TYPE_SWITCH, 0),
        DEVICE_STATUS(R.string.setting_title_device_status, "device_status_setting",
                SettingModel.TYPE_SWITCH, 0),
        WHEEL_INVERSE_SCROLL(R.string.setting_title_wheel_inverse_scroll,
                "wheel_inverse_scroll_setting", SettingModel.TYPE_SWITCH, 0),
        MICROPHONE(R.string.setting_title_microphone, "device_microphone_setting",
                SettingModel.TYPE_SWITCH, 0),
        HAPTIC(R.string.setting_title_haptic, "device_haptic_setting",
                SettingModel.TYPE_OPTION, R.array.setting_haptic_list),
        AUDIO(R.string.setting_title_audio, "device_audio_setting",
                SettingModel.TYPE_OPTION, R.array.setting_audio_list),
        LENS_BLOCKED_DETECTOR(R.string.setting_title_lens_blocked, "lens_blocked_detector_setting",
                SettingModel.TYPE_SWITCH, 0),
        INPOCKET_DETECTION(R.string.setting_title_inpocket, "inpocket_detection_setting",
                SettingModel.TYPE_SWITCH, 0),
        DREAM_PROCESSING(R.string.setting_title_dream_processing, "dream_processing_setting",
                SettingModel.TYPE_SWITCH, 0),
        FTU_REPLAY(R.string.setting_title_ftu_replay, "ftu_replay_setting",
                SettingModel.TYPE_OPTION, R.array.setting_ftu_replay_list),
        /**
         * With no preference key, this row is never returned by indexForKey; as a dialog row its
         * tap goes to onDialogOpen.
         */
        FTU_RESET(R.string.setting_title_ftu_reset, null, SettingModel.TYPE_DIALOG, 0);

        final int mTitleResId;
        final String mPreferenceKey;
        final int mType;
        /**
         * Array resource of the values to choose from; 0 for rows without a list.
         */
        final int mRelatedListId;

        SettingsId(int titleResId, String preferenceKey, int type, int relatedListId) {
            mTitleResId = titleResId;
            mPreferenceKey = preferenceKey;
            mType = type;
            mRelatedListId = relatedListId;
        }
    }

    /**
     * Told of a tap on a row, by the row's type.
     */
    interface OnSettingAdapterListener {
        void onOptionClicked(int position, SettingModel model);

        void onSwitchTypeSelected(boolean isChecked, int position, SettingModel model);

        void onDialogOpen(SettingModel model);

        void onStartActivity(Intent intent);
    }

    /**
     * Filled only in the constructor; index i holds the model of SettingsId.values()[i].
     */
    private final List<SettingModel> mModels = new ArrayList<>();
    private OnSettingAdapterListener mListener;
    /**
     * Left and right padding of every row in pixels; 0 until setMarginValue is called.
     */
    private int mMarginValue;

    SettingAdapter(Context context) {
        for (SettingsId id : SettingsId.values()) {
            mModels.add(createModel(id));
        }
    }

    /**
     * A row that theater mode turns off: haptics or audio.
     */
    static boolean isSettingDisabled(SettingsId id) {
        TheaterModeSettings theaterMode = TheaterModeSettings.get();
        return id == SettingsId.HAPTIC && theaterMode.isHapticFeedbackDisabled()
                || id == SettingsId.AUDIO && theaterMode.isAudioDisabled();
    }

    void setMarginValue(int marginValue) {
        mMarginValue = marginValue;
        // Rebinds all rows so rows already on screen get the new padding too.
        notifyDataSetChanged();
    }

    void setOnSettingAdapterListener(OnSettingAdapterListener listener) {
        mListener = listener;
    }

    /**
     * The row of the preference key, or -1.
     */
    int indexForKey(String prefKey) {
        for (SettingsId id : SettingsId.values()) {
            // The null check skips keyless rows, and a null prefKey matches nothing and gives -1;
            // e.g. "video_format" matches VIDEO_FORMAT, ordinal 4, so row 4.
            if (id.mPreferenceKey != null && id.mPreferenceKey.equals(prefKey)) {
                return id.ordinal();
            }
        }
        return -1;
    }

    /**
     * The list position of the preference key's row, or -1.
     */
    int getKeyPosition(String prefKey) {
        return indexForKey(prefKey);
    }

    SettingsId getSettingsIdFromIndex(int index) {
        // An index outside 0..values().length-1, such as -1 from indexForKey, throws
        // ArrayIndexOutOfBoundsException.
        return SettingsId.values()[index];
    }

    SettingModel createModel(SettingsId id) {
        return SettingModel.newModel(id);
    }

    /**
     * Shows the stored values again.
     */
    void updateData() {
        notifyDataSetChanged();
    }

    void updateItemSelected(String value, int position) {
        // Out-of-range positions, such as -1 from indexForKey, are ignored without an exception.
        if (position >= 0 && position < mModels.size()) {
            mModels.get(position).setSettingsValue(value);
            notifyItemChanged(position);
        }
    }

    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SettingHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.setting_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SettingHolder holder, int position) {
        SettingModel model = mModels.get(position);
        holder.itemView.setPadding(mMarginValue, 0, mMarginValue, 0);
        // Dimming is only visual: a dimmed row still passes its taps to the listener.
        holder.itemView.setAlpha(isSettingDisabled(model.getSettingsId()) ? 0.3f : 1f);
        holder.mTitle.setText(model.getTitle());
        boolean isSwitch = model.getType() == SettingModel.TYPE_SWITCH;
        // Switch and dialog rows never show the value text, and option rows show it only when
        // their model highlights the selection.
        boolean showsValue = model.getType() == SettingModel.TYPE_OPTION
                && model.isSelectionHighlighted();
        holder.mValue.setVisibility(showsValue ? View.VISIBLE : View.GONE);
        // Clearing the text when hidden keeps a recycled holder from showing another row's value.
        holder.mValue.setText(showsValue ? model.getSettingsValue() : null);
        holder.mSwitch.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
        // Checked only for exactly "on"; any other value, null included, shows off. It is set on
        // every bind, hidden or not, so a recycled holder keeps no earlier row's state.
        holder.mSwitch.setChecked("on".equals(model.getSettingsValue()));
        holder.itemView.setOnClickListener(view -> {
            if (mListener == null) {
                return;
            }
            // Read at tap time, because the row may have moved since binding; RecyclerView gives
            // NO_POSITION (-1) if the row is gone.
            int adapterPosition = holder.getAdapterPosition();
            switch (model.getType()) {
                case SettingModel.TYPE_SWITCH:
                    // Passes the state the tap asks for, the inverse of what the switch shows: a
                    // checked switch gives false. The switch is not toggled here; it shows the new
                    // state only when the row is bound again.
                    mListener.onSwitchTypeSelected(!holder.mSwitch.isChecked(), adapterPosition,
                            model);
                    break;
                case SettingModel.TYPE_DIALOG:
                    mListener.onDialogOpen(model);
                    break;
                case SettingModel.TYPE_OPTION:
                    mListener.onOptionClicked(adapterPosition, model);
                    break;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mModels.size();
    }

    static class SettingHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final TextView mValue;
        final Switch mSwitch;

        SettingHolder(View itemView) {
            super(itemView);
            // All three ids must exist in setting_list_item, since onBindViewHolder uses each view
            // without a null check.
            mTitle = itemView.findViewById(R.id.setting_row_title);
            mValue = itemView.findViewById(R.id.setting_row_value);
            mSwitch = itemView.findViewById(R.id.setting_row_switch);
        }
    }
}
