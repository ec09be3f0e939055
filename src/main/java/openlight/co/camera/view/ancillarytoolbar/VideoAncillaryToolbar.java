package openlight.co.camera.view.ancillarytoolbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import openlight.co.camera.models.AncillaryModel;
import openlight.co.lib.utils.Utils;

/**
 * Ancillary toolbar of the video screen: grid, continuous autofocus and the settings screen. Its
 * second levels are handled by the base class.
 */
public class VideoAncillaryToolbar extends AncillaryToolbar {

    public static final String TAG = Utils.safeTag(VideoAncillaryToolbar.class);

    public VideoAncillaryToolbar(Context context, int layoutResId, ViewGroup parentLayout) {
        super(context, layoutResId, parentLayout);
        // Closing a second level rebuilds the first one.
        mFromFirstLevel = true;
        initView();
        parentLayout.addView(mBaseControlView);
    }

    /**
     * Leaves any open second level and shows the first level again.
     */
    public void resetItemsToFirstLevel() {
        mSelectedSettingKey = null;
        resetItems();
    }

    @Override
    protected AncillaryModel[] getListItems() {
        mTitleView.setVisibility(View.GONE);
        mSecondLevelToolBarCloseView.setVisibility(View.GONE);
        mToolbarCloseView.setVisibility(View.VISIBLE);
        return new AncillaryModel[]{getGrid(), getCaf(), getSettings()};
    }

    @Override
    public String getListenerName() {
        return TAG;
    }
}
