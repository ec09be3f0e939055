package openlight.co.camera.models;

/**
 * One item of the ancillary toolbar: its icon or title resource, the preference key it stands
 * for, and its selected state.
 */
public class AncillaryModel {

    private final int mItemResId;
    private final String mPreferencesKey;
    private final int mSelectedResId;
    private final int mConfirmationResId;
    private boolean mIsSelected;

    private AncillaryModel(Builder builder) {
        mItemResId = builder.mItemResId;
        mPreferencesKey = builder.mPreferencesKey;
        mSelectedResId = builder.mSelectedResId;
        mConfirmationResId = builder.mConfirmationResId;
        mIsSelected = builder.mIsSelected;
    }

    public int getItemResId() {
        return mItemResId;
    }

    public String getPreferencesKey() {
        return mPreferencesKey;
    }

    /**
     * The resource shown while the item is selected; the item resource unless one was given.
     */
    public int getSelectedResId() {
        return mSelectedResId;
    }

    /**
     * The image shown once the item is chosen; 0 for none.
     */
    public int getConfirmationResId() {
        return mConfirmationResId;
    }

    /**
     * Every item that the toolbars build can be chosen.
     */
    public boolean isEnabled() {
        return true;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    /**
     * Builds an enabled, unselected item.
     */
    public static class Builder {
        private final int mItemResId;
        private final String mPreferencesKey;
        private int mSelectedResId;
        private int mConfirmationResId;
        private boolean mIsSelected;

        public Builder(int itemResId, String preferencesKey) {
            mItemResId = itemResId;
            mPreferencesKey = preferencesKey;
            mSelectedResId = itemResId;
        }

        public Builder selectedResId(int selectedResId) {
            mSelectedResId = selectedResId;
            return this;
        }

        public Builder confirmationResId(int confirmationResId) {
            mConfirmationResId = confirmationResId;
            return this;
        }

        public Builder isSelected(boolean selected) {
            mIsSelected = selected;
            return this;
        }

        public AncillaryModel build() {
            return new AncillaryModel(this);
        }
    }
}
