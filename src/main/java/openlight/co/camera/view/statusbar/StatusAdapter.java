/*
 * Builds the badge list for the camera status bar and binds it into a RecyclerView. Each
 * StatusBadgeId constant picks its drawable from the current camera preference, the camera mode,
 * the theater-mode flash flag or the encryption state. A badge is listed only when that icon id is
 * non-zero. updateBadge throws away and rebuilds the whole list, then notifies the view. Binding
 * loads the icon through Glide, applies alpha and the current view rotation, and sends taps to the
 * registered StatusOnClickListener with the badge's type and preference key.
 */
package openlight.co.camera.view.statusbar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import openlight.co.TheaterMode.TheaterModeSettings;
import openlight.co.camera.R;
import openlight.co.camera.enums.AwbMode;
import openlight.co.camera.enums.BurstMode;
import openlight.co.camera.enums.CafMode;
import openlight.co.camera.enums.FlashMode;
import openlight.co.camera.enums.TimerMode;
import openlight.co.camera.managers.CameraManager;
import openlight.co.camera.utils.CipherManager;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.lib.content.CamPrefsFactory;

public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.StatusHolder> {

    /**
     * Sent to the click listener as the badge type: METERING and ENCRYPTION carry TYPE_SETTINGS,
     * and every other constant carries TYPE_TOOLBAR.
     */
    private static final int TYPE_TOOLBAR = 1;
    private static final int TYPE_SETTINGS = 0;

    private final Context mContext;
    /**
     * Holds only badges with a non-zero icon, in enum declaration order, and is rebuilt on every
     * updateBadge.
     */
    private final List<StatusModel> mStatusBadgeList = new ArrayList<StatusModel>();

    /**
     * Must be set before a badge can be tapped, because the click handler bound in
     * onBindViewHolder calls it directly.
     */
    private StatusOnClickListener mListener;

    StatusAdapter(Context context) {
        mContext = context;
        updateBadge();
    }

    void updateBadge(){
        // With a null context the list is left as it was and no change is notified.
        if (mContext != null) {
            // Clearing first lets badges whose setting turned off drop out, rather than stacking
            // next to new models.
            mStatusBadgeList.clear();
            populateList();
        }
    }

    /**
     * A zero icon id means no badge. For example, with burst set to OFF, getBurstIcon returns 0
     * and BURST is skipped, so the badges after it move up one slot.
     */
    private void populateList() {
        for (StatusBadgeId badgeId:StatusBadgeId.values()) {
            StatusModel model = createModel(badgeId);

            if (model != null && model.getIconId() != 0) {
                mStatusBadgeList.add(model);
            }
        }
        // A full refresh is used because the whole list may have changed length and order.
        notifyDataSetChanged();
    }

    /**
     * Returns null when isDisplayed is false; every constant declared below passes true.
     */
    StatusModel createModel(StatusBadgeId id) {
        return id.isDisplayed() ? new StatusModel(id) : null;
    }

    @Override
    public StatusAdapter.StatusHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.status_list_item, parent, false);

        return new StatusHolder(view);
    }

    @Override
    public void onBindViewHolder(StatusAdapter.StatusHolder holder, int position) {
        // Reads from the list at bind time, so the list must not change between
        // notifyDataSetChanged and layout.
        final StatusModel model = mStatusBadgeList.get(holder.getAdapterPosition());

        if (model.getIconId() != 0) {
            // The fixed 48 by 48 override makes Glide decode each badge at that pixel size,
            // whatever the drawable's own size.
            Glide.with(mContext).load(model.getIconId())
                    .override(48, 48)
                    .into(holder.img);
        }

        holder.img.setAlpha(model.getAlpha());
        // Each badge bound takes the current rotation, so badges laid out after the status bar
        // turned (or after it was added while turned) match the others.
        holder.itemView.setRotation(OrientationsController.get().getConfig().getViewRotationAngle());

        // The lambda captures this model, so a tap reports the type and key of the badge that was
        // bound here.
        holder.img.setOnClickListener(view -> mListener.onStatusClicked(model.getType(), model.getPreferenceKey()));
    }

    @Override
    public int getItemCount() {
        return mStatusBadgeList.size();
    }

    class StatusHolder extends RecyclerView.ViewHolder {
        ImageView img;

        private StatusHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.status_item);
        }
    }

    interface StatusOnClickListener{
        void onStatusClicked(int type, String key);
    }

    public void setStatusOnClickListener(StatusOnClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Every constant overrides getIconId, so the iconId of 0 passed to the constructor is only
     * returned by the base method. FLASH and CAF pass a null key and override getPreferenceKey to
     * pick the manual or auto preference from the camera mode.
     */
    enum StatusBadgeId {
        METERING(true, "metering_setting", 0, 1, TYPE_SETTINGS) {
            @Override
            public int getIconId() {
                return getMeteringIcon(CamPrefsFactory.get().getStringValue(getPreferenceKey()));
            }
        },
        BURST(true, "burst_mode", 0, 1, TYPE_TOOLBAR) {
            @Override
            public int getIconId() {
                return getBurstIcon(CamPrefsFactory.get().getStringValue(getPreferenceKey()));
            }
        },
        FLASH(true, null, 0, 1, TYPE_TOOLBAR) {
            @Override
            public String getPreferenceKey() {
                return CameraManager.get().getCameraMode().isManual() ? "flash_setting_manual" : "flash_setting";
            }

            @Override
            public int getIconId() {
                // While theater mode disables the flash light, the badge is resolved from
                // "flash_off" no matter what flash preference is stored.
                return FlashMode.getModeByPrefsKey(
                        TheaterModeSettings.get().isFlashLightDisabled() ?
                                "flash_off" :
                                CamPrefsFactory.get().getStringValue(getPreferenceKey())
                ).getBadgeResourceId();
            }
        },
        CAF(true,
                null,
                0, 1, TYPE_TOOLBAR) {
            @Override
            public String getPreferenceKey() {
                return CameraManager.get().getCameraMode().isManual() ? "cam_manual_mode_caf" : "cam_auto_mode_caf";
            }

            @Override
            public int getIconId() {
                return getCafIcon(CamPrefsFactory.get().getStringValue(getPreferenceKey()));
            }
        },
        TIMER(true, "timer_setting", 0, 1, TYPE_TOOLBAR) {
            @Override
            public int getIconId() {
                return getTimerIcon(CamPrefsFactory.get().getStringValue(getPreferenceKey()));
            }
        },
        WHITE_BALANCE(true, "white_balance_setting", 0, 1, TYPE_TOOLBAR) {
            @Override
            public int getIconId() {
                return AwbMode.getModeByPrefsKey(CamPrefsFactory.get().getStringValue(getPreferenceKey())).getBadgeResId();
            }
        },
        ENCRYPTION(true, "image_encryption_setting", 0, 1, TYPE_SETTINGS) {
            @Override
            public int getIconId() {
                // Returning 0 when encryption is off keeps this badge out of the list.
                return CipherManager.get().isEncryptionEnabled() ? R.drawable.settings_encryption : 0;
            }
        };


        private final boolean mIsDisplayed;
        private final String mPreferenceKey;
        private final int mIconId;
        private final int mType;
        private final float mAlpha;

        StatusBadgeId(boolean isDisplayed, String preferenceKey, int iconId, float alpha, int type) {
            mIsDisplayed = isDisplayed;
            mPreferenceKey = preferenceKey;
            mIconId = iconId;
            mAlpha = alpha;
            mType = type;
        }

        public boolean isDisplayed() {
            return mIsDisplayed;
        }

        public String getPreferenceKey() {
            return mPreferenceKey;
        }

        public int getIconId() {
            return mIconId;
        }

        public int getType() {
            return mType;
        }

        public float getAlpha() {
            return mAlpha;
        }
    }

    private static int getMeteringIcon(String currentPreference) {
        // In manual camera mode, metering never gets a badge, whatever the stored preference says.
        if (CameraManager.get().getCameraMode().isManual()) {
            // No badge
            return 0;
        }
        return Util.getMeteringIcon(currentPreference);
    }

    private static int getBurstIcon(String currentPreference) {
        final BurstMode burstMode = BurstMode.getModeByPrefsKey(currentPreference);

        // OFF maps to 0 so the burst badge disappears. Any other burst mode shows its first-level
        // drawable.
        if (burstMode == BurstMode.OFF) {
            // No badge
            return 0;
        } else {
            return burstMode.getFirstLevelResId();
        }
    }

    private static int getTimerIcon(String currentPreference) {
        final TimerMode timerMode = TimerMode.getModeByPrefsKey(currentPreference);

        if (timerMode == TimerMode.OFF) {
            // No badge
            return 0;
        } else {
            return timerMode.getFirstLevelResId();
        }
    }

    private static int getCafIcon(String currentPreference) {
        final CafMode cafMode = CafMode.getModeByPrefsKey(currentPreference);

        // There is no OFF check here, so whether CAF is listed depends only on whether
        // getStatusBarId returns 0.
        return cafMode.getStatusBarId();
    }
}
