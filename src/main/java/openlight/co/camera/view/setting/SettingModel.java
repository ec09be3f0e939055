/*
 * Holds one settings row: a fixed title and subtitle, a changeable value string, and the type
 * constants for tagging rows. Every other getter returns a default here (null, 0 or false). The
 * two newModel factories return SettingsIdSettingModel or DynamicSettingModel instances instead of
 * this base class.
 */
package openlight.co.camera.view.setting;

import java.io.Serializable;
import java.util.List;

class SettingModel implements Serializable {
    static final int TYPE_NONE = 0;
    static final int TYPE_SWITCH = 1;
    static final int TYPE_DIALOG = 2;
    static final int TYPE_OPTION = 3;
    static final int TYPE_INTENT = 4;

    private final String mTitle;
    private final String mSubTitle;
    /**
     * The only field that can change after construction, through the accessors at the end.
     */
    private String mSettingsValue;

    static SettingModel newModel(SettingAdapter.SettingsId id) {
        return new SettingsIdSettingModel(id);
    }

    /**
     * Used for rows built from plain strings, such as option lists, where no settings id exists.
     */
    static SettingModel newModel(String title, String subTitle, int iconId, int selectedIconId) {
        return new DynamicSettingModel(title, subTitle, iconId, selectedIconId);
    }

    SettingModel(String title, String subTitle) {
        mTitle = title;
        mSubTitle = subTitle;
    }

    SettingAdapter.SettingsId getSettingsId() {
        return null;
    }

    String getTitle() {
        return mTitle;
    }

    String getSubTitle() {
        return mSubTitle;
    }

    int getType() {
        return TYPE_NONE;
    }

    int getIconId() {
        return 0;
    }

    String getPreferenceKey() {
        return null;
    }

    /**
     * Does nothing in this class.
     */
    void initValue() {
    }

    boolean isSelectionHighlighted() {
        return false;
    }

    List<Integer> getResourceList() {
        return null;
    }

    int getRelatedListId() {
        return 0;
    }

    int getSelectedIconId() {
        return 0;
    }

    String getSettingsValue() {
        return mSettingsValue;
    }

    void setSettingsValue(String settingsValue) {
        mSettingsValue = settingsValue;
    }
}
