package openlight.co.camera.view.hud;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import openlight.co.camera.CameraMode;
import openlight.co.camera.R;
import openlight.co.camera.enums.OrientationConfig;
import openlight.co.camera.listener.OrientationListener;
import openlight.co.camera.managers.controls.ControlManager;
import openlight.co.camera.utils.Util;
import openlight.co.camera.view.rotate.OrientationsController;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.AnimationUtils;

/**
 * Strip over the preview with the exposure values: mode, ISO, shutter speed, exposure
 * compensation and focal length. ISO and shutter speed follow the live values of the preview in
 * every mode; the item whose wheel is open is highlighted.
 */
public class HudLayout extends ControlManager implements OrientationListener {

    private static final int HIGHLIGHT_COLOR = Color.YELLOW;

    private final Context mContext;
    private final ViewGroup mParent;
    private final Prefs mCamPref = CamPrefsFactory.get();
    private final LinearLayout mHudView;
    private final TextView mMode;
    private final TextView mIso;
    private final TextView mShutter;
    private final TextView mExposure;
    private final TextView mZoom;
    private boolean mIsAutoMode;

    /**
     * @param dimmed true to start dimmed, as while the ancillary toolbar is open
     */
    public HudLayout(Context context, ViewGroup parent, boolean dimmed) {
        mContext = context;
        mParent = parent;
        mHudView = new LinearLayout(context);
        mMode = addItem(R.string.mode_title);
        mIso = addItem(R.string.iso_title);
        mShutter = addItem(R.string.shutter_speed_title);
        mExposure = addItem(R.string.exposure_compensation_title);
        mZoom = addItem(0);
        setAlpha(!dimmed);
    }

    @Override
    public void addViewToFragment() {
        // Midway down the start edge: clear of the alert view in the top corner, and on screen
        // when turned about its centre for a portrait hold.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.startToStart = params.topToTop = params.bottomToBottom =
                ConstraintLayout.LayoutParams.PARENT_ID;
        mParent.addView(mHudView, params);
        OrientationsController.get().registerOrientationListener(this);
        initChildView();
    }

    @Override
    public void initChildView() {
        checkAndUpdateMode();
        updateHudValues();
        onOrientationChange(OrientationsController.get().getConfig());
    }

    /**
     * Fades the HUD in, to full or dimmed strength.
     */
    public void openLayoutAnimation() {
        float alpha = mHudView.getAlpha();
        mHudView.setAlpha(0f);
        mHudView.animate().alpha(alpha).setDuration(150L).start();
    }

    /**
     * Fades the HUD out, then takes it away.
     */
    public void closeLayoutAnimation() {
        removeOrientationControllerInHud();
        mHudView.animate().alpha(0f).setDuration(150L).withEndAction(this::closeAll).start();
    }

    /**
     * Shows the mode of the camera_mode_setting preference.
     */
    public void checkAndUpdateMode() {
        CameraMode mode = CameraMode.getMode(mCamPref.getStringValue("camera_mode_setting"));
        mIsAutoMode = mode.isAuto();
        mMode.setText(mode.getShortLabel());
    }

    /**
     * Shows the stored ISO, shutter speed, exposure compensation and focal length.
     */
    public void updateHudValues() {
        Resources res = mContext.getResources();
        if (!mIsAutoMode) {
            mIso.setText(entry(res.getStringArray(R.array.iso_value), "iso_index"));
            mShutter.setText(entry(res.getStringArray(R.array.shutter_value), "shutter_index"));
        }
        mExposure.setText(entry(res.getStringArray(R.array.exposure_comp_value), "ex_index"));
        mZoom.setText(Math.round(mCamPref.getFloatValue("zoom_value"))
                + res.getString(R.string.zoom_value_measure_unit));
    }

    /**
     * Shows the live exposure time (ns) and ISO of the preview.
     */
    public void updateRealTime(long exposureTimeNs, int iso) {
        if (exposureTimeNs > 0) {
            mIso.setText(String.valueOf(iso));
            mShutter.setText("1/" + Math.round(1e9 / exposureTimeNs));
        }
    }

    /**
     * Highlights the item of the named wheel; null highlights none.
     */
    public void updateHudItems(String name) {
        for (int i = 0; i < mHudView.getChildCount(); i++) {
            TextView item = (TextView) mHudView.getChildAt(i);
            boolean highlighted = name != null && name.equals(item.getTag());
            item.setTextColor(highlighted ? HIGHLIGHT_COLOR : Color.WHITE);
        }
    }

    /**
     * Full strength, or dimmed to a quarter.
     */
    public void setAlpha(boolean show) {
        Util.setAlpha(mHudView, show, 0.25f);
    }

    public void removeOrientationControllerInHud() {
        OrientationsController.get().unregisterOrientationListenerWithTag(getListenerName());
    }

    @Override
    public void removeModeSelection() {
        mParent.removeView(mHudView);
    }

    @Override
    public void closeAll() {
        removeOrientationControllerInHud();
        removeModeSelection();
    }

    @Override
    public void setVisibility(boolean isVisible) {
        mHudView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onOrientationChange(OrientationConfig orientation) {
        AnimationUtils.rotateOnOrientationChange(mHudView, orientation.getViewRotationAngle(), 50);
    }

    @Override
    public String getListenerName() {
        return HudLayout.class.getSimpleName();
    }

    private TextView addItem(int nameResId) {
        TextView item = new TextView(mContext);
        item.setTextColor(Color.WHITE);
        item.setPadding(16, 8, 16, 8);
        if (nameResId != 0) {
            item.setTag(mContext.getString(nameResId));
        }
        mHudView.addView(item);
        return item;
    }

    private String entry(String[] values, String indexKey) {
        int index = mCamPref.getIntValue(indexKey);
        return index >= 0 && index < values.length ? values[index] : "";
    }
}
