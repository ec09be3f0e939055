/*
 * Binds an array of AncillaryModel items to toolbar rows. Each row shows text or an image,
 * depending on whether the item's resource id is a string resource. Selection and enabled state
 * come from the models. The toolbar replaces the whole array when it switches levels and moves the
 * selection through updateSelectedItemAtPosition. Each row's ViewHolder is stored as the row
 * view's tag, so the shared click listener can read the tapped key and position.
 */
package openlight.co.camera.view.ancillarytoolbar;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import openlight.co.camera.R;
import openlight.co.camera.models.AncillaryModel;
import openlight.co.lib.utils.Utils;

/**
 * Adapter for showing the ancillary toolbar items
 */

public class AncillaryToolbarAdapter extends RecyclerView.Adapter<AncillaryToolbarAdapter.ViewHolder> {

    private final View.OnClickListener mClickListener;
    private final Utils mUtils = Utils.get();
    /**
     * The array is swapped wholesale by updateListItems. Its models are changed in place by
     * updateSelectedItemAtPosition.
     */
    private AncillaryModel[] mListItems;

    AncillaryToolbarAdapter(AncillaryModel[] listItems, View.OnClickListener onClickListener) {
        mListItems = listItems;
        mClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                                      .inflate(R.layout.ancillary_list_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int index) {
        AncillaryModel item = mListItems[index];
        boolean isSelected = item.isSelected();
        boolean isEnabled = item.isEnabled();
        int itemResId = item.getItemResId();

        // A string resource shows as text, coloured by selection. Anything else shows as an image.
        if (mUtils.isStringResource(itemResId)) {
            holder.mTextView.setText(itemResId);
            int textColor = mUtils.getColor(isSelected ? R.color.ancillary_selected_text_color
                                                       : R.color.ancillary_toolbar_text);
            holder.mTextView.setTextColor(textColor);
            holder.mTextView.setVisibility(View.VISIBLE);
            holder.mImageView.setVisibility(View.GONE);
        } else {
            // A selected image item shows its selected-state resource, which the grid options
            // supply.
            holder.mImageView.setImageResource(isSelected ? item.getSelectedResId() : itemResId);
            holder.mTextView.setVisibility(View.GONE);
            holder.mImageView.setVisibility(View.VISIBLE);
        }
        // Stored on the holder so the click handler can read the key and the index this row was
        // bound at.
        holder.mKey = item.getPreferencesKey();
        holder.mConfirmationResId = item.getConfirmationResId();
        holder.mItemPosition = index;

        if (isEnabled) {
            holder.mTextView.setAlpha(1.0f);
            holder.mImageView.setAlpha(1.0f);
            holder.mItemView.setOnClickListener(mClickListener);
        } else {
            // A disabled row is drawn at 30% opacity and has no click listener, so taps on it do
            // nothing.
            holder.mTextView.setAlpha(0.3f);
            holder.mImageView.setAlpha(0.3f);
            holder.mItemView.setOnClickListener(null);
        }

        // Set image disable event
        holder.mImageView.setEnabled(isEnabled);
    }

    @Override
    public int getItemCount() {
        return mListItems.length;
    }

    void updateListItems(AncillaryModel[] listItems) {
        mListItems = listItems;
        notifyDataSetChanged();
    }

    /**
     * The whole array is rewritten so exactly the given index is selected. For example, with three
     * items and index 1, item 1 is selected and items 0 and 2 are cleared, and then every row is
     * rebound.
     */
    void updateSelectedItemAtPosition(int index) {
        final int size = mListItems.length;
        if (index <= size) {
            for (int i = 0; i < size; i++) {
                mListItems[i].setSelected(index == i);
            }
            notifyDataSetChanged();
        }
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View mItemView;
        final ImageView mImageView;
        final TextView mTextView;
        private String mKey;
        private int mItemPosition;
        private int mConfirmationResId;

        ViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            mImageView = itemView.findViewById(R.id.list_item_iv);
            mTextView = itemView.findViewById(R.id.list_item_tv);
            // Storing the holder as the view's tag lets AncillaryToolbar.onClick get the key and
            // position from the clicked view.
            itemView.setTag(this);
        }

        public String getKey() {
            return mKey;
        }

        public int getItemPosition() {
            return mItemPosition;
        }

        public int getConfirmationResId() {
            return mConfirmationResId;
        }
    }
}
