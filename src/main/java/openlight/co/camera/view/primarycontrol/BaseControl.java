package openlight.co.camera.view.primarycontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the controls built from one layout (video primary control, ancillary toolbars). The
 * layout is inflated unattached; the subclass adds it to its parent.
 */
public abstract class BaseControl implements View.OnClickListener {

    protected final Context mContext;
    protected final View mBaseControlView;
    protected View.OnClickListener mOnClickListener;
    private boolean mIsVisible = true;

    protected BaseControl(Context context, int layoutResId, ViewGroup parent) {
        mContext = context;
        mBaseControlView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
    }

    /**
     * The listener that the control hands its clicks on to.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * Shows (VISIBLE) or hides (GONE) the control.
     */
    public void setVisibility(boolean isVisible) {
        mIsVisible = isVisible;
        mBaseControlView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public boolean isVisible() {
        return mIsVisible;
    }
}
