/*
 * A SettingModel whose icon pair is fixed at construction and whose selection highlighting is
 * always on; its settings value starts as its title.
 */
package openlight.co.camera.view.setting;

class DynamicSettingModel extends SettingModel {

    private final int mSelectedIconId;

    private final int mIconId;

    private final boolean mIsSelectionHighlighted;

    DynamicSettingModel(String title, String subtitle, int drawableId, int grayId) {
        super(title, subtitle);
        mIconId = drawableId;
        mSelectedIconId = grayId;
        mIsSelectionHighlighted = true;
        // Runs after the fields are assigned; initValue sets the settings value to the title.
        initValue();
    }

    @Override
    void initValue() {
        setSettingsValue(getTitle());
    }

    @Override
    int getIconId() {
        return mIconId;
    }

    @Override
    int getSelectedIconId() {
        return mSelectedIconId;
    }

    @Override
    boolean isSelectionHighlighted() {
        return mIsSelectionHighlighted;
    }

}
