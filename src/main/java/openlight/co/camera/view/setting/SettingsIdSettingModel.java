package openlight.co.camera.view.setting;

import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

import openlight.co.camera.CameraApp;
import openlight.co.lib.content.CamPrefsFactory;

/**
 * A row of the settings list, described by its SettingsId. Its value is read from the
 * preferences each time, so it is the stored value even right after a change.
 */
class SettingsIdSettingModel extends SettingModel {

    private final SettingAdapter.SettingsId mId;

    SettingsIdSettingModel(SettingAdapter.SettingsId id) {
        super(CameraApp.get().getString(id.mTitleResId), null);
        mId = id;
    }

    @Override
    SettingAdapter.SettingsId getSettingsId() {
        return mId;
    }

    @Override
    int getType() {
        return mId.mType;
    }

    @Override
    String getPreferenceKey() {
        return mId.mPreferenceKey;
    }

    @Override
    int getRelatedListId() {
        return mId.mRelatedListId;
    }

    /**
     * Option lists mark the stored value, except the tutorial list, which has none.
     */
    @Override
    boolean isSelectionHighlighted() {
        return mId != SettingAdapter.SettingsId.FTU_REPLAY;
    }

    /**
     * The string resources of the related list's entries.
     */
    @Override
    List<Integer> getResourceList() {
        List<Integer> resources = new ArrayList<>();
        TypedArray entries = CameraApp.get().getResources().obtainTypedArray(mId.mRelatedListId);
        for (int i = 0; i < entries.length(); i++) {
            resources.add(entries.getResourceId(i, 0));
        }
        entries.recycle();
        return resources;
    }

    @Override
    String getSettingsValue() {
        String key = getPreferenceKey();
        return key != null ? CamPrefsFactory.get().getStringValue(key) : "";
    }
}
