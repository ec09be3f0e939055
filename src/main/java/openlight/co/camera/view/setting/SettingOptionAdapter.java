/*
 * Lists the entries of a string-array resource as selectable rows in a RecyclerView. The
 * constructor loads the array into SettingModel rows and adds metering icons when the array is the
 * metering list. onBindViewHolder then paints each row, tinting the one whose title equals
 * mCurrentSelected when highlighting is on. Tapping a row replaces mCurrentSelected with that
 * row's settings value, reports it to the registered listener and rebinds every row so that the
 * highlight moves.
 */
package openlight.co.camera.view.setting;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import openlight.co.camera.R;
import openlight.co.camera.enums.MeteringMode;

class SettingOptionAdapter extends RecyclerView.Adapter<SettingOptionAdapter.SettingHolder> {
    private static final String TAG = "SettingOptionAdapter";
    private List<SettingModel> mSettingList = new ArrayList<>();

    private OnOptionItemSelectedListener mSelectedListener;
    /**
     * Subtracted from mMarginValue to get each row's left and right margin.
     */
    private static final int MARGIN_FACTOR = 24;
    private int mMarginValue;
    private final Context mContext;
    private boolean mHighlightSelected = false;
    /**
     * Compared against row titles in onBindViewHolder and overwritten by taps.
     */
    private String mCurrentSelected;

    SettingOptionAdapter(Context context, int itemArray, String currentSelected, boolean highlightSelected) {
        if (mSettingList == null) {
            mSettingList = new ArrayList<>();
        }
        mCurrentSelected = currentSelected;
        mHighlightSelected = highlightSelected;
        mContext = context;
        // An array id of 0 leaves the list empty.
        if (itemArray != 0) {
            updateData(itemArray);
        }
    }

    void setSelectedListener(OnOptionItemSelectedListener listener) {
        mSelectedListener = listener;
    }

    private void updateData(int itemArray) {
        // Without a context the list is left as it was.
        if (mContext == null) {
            return;
        }

        mSettingList.clear();
        final String[] itemNames = mContext.getResources().getStringArray(itemArray);
        populateList(itemArray, itemNames);
        notifyDataSetChanged();
    }

    private void populateList(int itemArray, String[] itemNames) {
        mSettingList.clear();
        for (String itemName : itemNames) {
            SettingModel model = createSettingModel(itemArray, itemName);
            mSettingList.add(model);
        }
    }

    private SettingModel createSettingModel(int itemArray, String tag) {
        int iconResId = 0;
        int selectedIconResId = 0;
        // Only the metering list gets icons; a tag that MeteringMode doesn't recognise leaves both
        // ids at 0, so the row shows no icon.
        if (itemArray == R.array.metering_list) {
            MeteringMode mode = MeteringMode.forTag(tag);
            if (mode != null) {
                selectedIconResId = mode.getMeteringSelectedIcon();
                iconResId = mode.getMeteringIcon();
            }
        }
        // The array entry becomes the title, with no subtitle.
        return SettingModel.newModel(tag, null, iconResId, selectedIconResId);
    }

    void setMarginValue(int value) {
        mMarginValue = value;
        notifyDataSetChanged();
    }

    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.setting_optional_list_item, parent, false);
        return new SettingHolder(v);
    }

    @Override
    public void onBindViewHolder(final SettingHolder holder, int position) {
        SettingModel model = mSettingList.get(position);
        if (model == null) {
            return;
        }

        // Set margin for item layout params
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        // A margin of 0 keeps the layout's own margins; a value of 60 gives 36 pixels on each
        // side.
        if (mMarginValue != 0 && layoutParams != null) {
            layoutParams.setMargins(mMarginValue - MARGIN_FACTOR, 0, mMarginValue - MARGIN_FACTOR, 0);
            holder.itemView.setLayoutParams(layoutParams);
        }

        String title = model.getTitle();
        holder.itemTitle.setText(title);
        int id;
        // Highlighting needs the flag, a non-empty selection and an exact title match; the
        // selected icon is used only then.
        if (mHighlightSelected && !TextUtils.isEmpty(mCurrentSelected) && mCurrentSelected.equals(title)) {
            holder.itemTitle.setTextColor(mContext.getColor(R.color.setting_selected_color));
            id = model.getSelectedIconId();
        } else {
            holder.itemTitle.setTextColor(Color.WHITE);
            id = model.getIconId();
        }
        setIcon(holder, id);

        holder.itemView.setOnClickListener(view -> {
            // The position is read at tap time, so the row that is tapped now is found even if the
            // list has shifted since binding.
            mCurrentSelected = mSettingList.get(holder.getAdapterPosition()).getSettingsValue();
            if (mSelectedListener != null) {
                mSelectedListener.onOptionItemSelected(mCurrentSelected);
            }
            // The full refresh rebinds every row, so the old highlight clears and the new one
            // shows.
            notifyDataSetChanged();
        });
    }

    private void setIcon(final SettingHolder holder, int id) {
        // Id 0 means no icon; GONE also removes its layout space.
        if (id != 0) {
            holder.itemIcon.setImageResource(id);
            holder.itemIcon.setVisibility(View.VISIBLE);
        } else {
            holder.itemIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mSettingList.size();
    }

    interface OnOptionItemSelectedListener {
        void onOptionItemSelected(String item);
    }

    static class SettingHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemView;
        TextView itemTitle;
        ImageView itemIcon;

        SettingHolder(View itemView) {
            super(itemView);
            // This field holds the inner container found by id, not the root passed to super, so
            // margins and clicks apply to that container.
            this.itemView = itemView.findViewById(R.id.setting_item_container);
            itemIcon = itemView.findViewById(R.id.item_icon);
            itemTitle = itemView.findViewById(R.id.item_title);
        }
    }
}
