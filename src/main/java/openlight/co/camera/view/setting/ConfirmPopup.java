/*
 * Shows a confirm/cancel popup for one SettingModel and passes the user's choice to a registered
 * listener. The constructor only stores the context, parent and model. addViewToFragment inflates
 * the layout, wires the buttons to onClick and attaches the popup near the bottom of the parent.
 * onClick hands that same model to onOk or onCancel, and removeModeSelection or closeAll detaches
 * the layout again.
 */
package openlight.co.camera.view.setting;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import openlight.co.camera.R;
import openlight.co.camera.managers.controls.ControlManager;

/**
 * Popup asking the user to confirm or cancel a setting change.
 */
class ConfirmPopup extends ControlManager implements View.OnClickListener {

    /**
     * Stays null until addViewToFragment inflates it; removeModeSelection checks for null but
     * setVisibility does not, so setVisibility must only run after the popup has been added.
     */
    private RelativeLayout mPopupLayout;

    private final ViewGroup mParentView;

    private final Context mContext;

    private final SettingModel mCurrentModel;

    /**
     * Optional; with no listener set, button taps are ignored.
     */
    private SettingsConfirmListener mSettingsActionListener;


    ConfirmPopup(Context context, ViewGroup parentView, SettingModel viewModel) {

        mParentView = parentView;
        mContext = context;
        mCurrentModel = viewModel;
    }

    /**
     * Add all view to control manager view group
     */
    @Override
    public void addViewToFragment() {
        // With no context nothing is inflated and mPopupLayout stays null, so a later removal does
        // nothing.
        if(mContext == null){
            return;
        }
        // Inflating with attachToRoot false leaves the view unattached, so it can be added below
        // with its own constraints.
        mPopupLayout =
                (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.setting_popup, mParentView, false);

        TextView titleView = mPopupLayout.findViewById(R.id.title);

        View cancel = mPopupLayout.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        View confirm = mPopupLayout.findViewById(R.id.confirm);
        confirm.setOnClickListener(this);
        // Making the whole popup clickable keeps taps on its background from reaching views
        // underneath.
        mPopupLayout.setOnClickListener(this);
        titleView.setText(mCurrentModel.getTitle());

        initChildView();
        // The popup wraps its content and is pinned to the parent's bottom, start and end, which
        // centres it horizontally at the bottom; the margin of 60 is in pixels.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomMargin = 60;
        mParentView.addView(mPopupLayout, params);
    }

    @Override
    public void initChildView() {
    }

    @Override
    public void onClick(View view) {
        // Only the cancel and confirm ids trigger callbacks; any other clicked view, such as the
        // popup background, passes through with no effect.
        switch (view.getId()) {
            case R.id.cancel: {
                if (mSettingsActionListener != null) {
                    mSettingsActionListener.onCancel(mCurrentModel);
                }
                break;
            }
            case R.id.confirm: {
                if (mSettingsActionListener != null) {
                    mSettingsActionListener.onOk(mCurrentModel);
                }
            }
        }
    }

    @Override
    public void removeModeSelection() {
        // Both checks allow this to be called before addViewToFragment, or when no context was
        // given.
        if (mParentView != null && mPopupLayout != null) {
            mParentView.removeView(mPopupLayout);
        }
    }

    @Override
    public void closeAll() {
        removeModeSelection();
    }

    @Override
    public void setVisibility(boolean isVisible) {
        mPopupLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    void setSettingsActionListener(SettingsConfirmListener listener) {
        mSettingsActionListener = listener;
    }


    interface SettingsConfirmListener {
        void onOk(SettingModel currentModel);

        void onCancel(SettingModel currentModel);
    }
}
