/*
 * Draws one assistance warning: an icon, a text shown on tap and a first-use panel that appears
 * until the user confirms it. The constructors read styled attributes into fields through `init`.
 * `onFinishInflate` runs after them, inflates `warning_item` and applies those values to the child
 * views. `displayAssist` shows the icon and, at most once per instance, the first-use panel. A
 * confirmation is stored in `Prefs` under the key from the attributes, so the panel stays away in
 * later sessions.
 */
package openlight.co.camera.view.assistance;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import openlight.co.camera.R;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.content.Prefs;
import openlight.co.lib.utils.LogUtil;

public class AssistScreen extends FrameLayout implements View.OnClickListener {
    private static final String TAG = AssistScreen.class.getSimpleName();
    /**
     * What the main-looper handler acts on; other message codes are ignored.
     */
    private static final int MSG_REMOVE_ASSIST_TEXT = 1;
    /**
     * Time in milliseconds the tapped warning text stays before it is hidden again.
     */
    private static final long REMOVE_ASSIST_TEXT_DELAY = 2000;

    private final Prefs mCamPref = CamPrefsFactory.get();
    private final Handler mMainLooperHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_REMOVE_ASSIST_TEXT) {
                return;
            }
            LogUtil.d(TAG, "Remove warning assist view text");
            setVisibility(mAssistText, false);
        }

    };
    private ViewGroup mWarningFtuLayout;
    private TextView mAssistText;
    private TextView mAssistFtuText;
    private ImageView mAssistImage;
    private String mWarningText;
    private Drawable mWarningImage;
    private String mWarningFtuText;
    private String mAssistPrefsKey;
    /**
     * Set after the stored flag has been read once, so `Prefs` is not read again on every
     * `displayAssist`.
     */
    private boolean mFtuAssistTextShown;

    public AssistScreen(Context context) {
        super(context);
        init(context, null);
    }

    public AssistScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AssistScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void displayAssist() {
        setVisibility(mAssistImage, true);
        setFtuMessage();
    }

    @Override
    public void onClick(View v) {
        // Without a prefs key, the confirm tap neither stores anything nor closes the first-use
        // panel.
        if (v.getId() == R.id.warning_ftu_confirm) {
            if (mAssistPrefsKey != null) {
                mCamPref.putValue(mAssistPrefsKey, true);
                setVisibility(mWarningFtuLayout, false);
            }
        } else if (v.getId() == R.id.warning_icon) {
            boolean isVisible = mAssistText.getVisibility() == View.VISIBLE;
            if (isVisible) {
                setVisibility(mAssistText, false);
                mMainLooperHandler.removeMessages(MSG_REMOVE_ASSIST_TEXT);
            } else {
                setVisibility(mAssistText, true);
                mMainLooperHandler.sendEmptyMessageDelayed(MSG_REMOVE_ASSIST_TEXT, REMOVE_ASSIST_TEXT_DELAY);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Passing `this` as root attaches `warning_item` as this frame's child, so the
        // `findViewById` calls below find its views.
        inflate(getContext(), R.layout.warning_item, this);
        mAssistImage = findViewById(R.id.warning_icon);
        mAssistText = findViewById(R.id.warning_text);
        mAssistFtuText = findViewById(R.id.warning_ftu_text);
        mWarningFtuLayout = findViewById(R.id.warning_ftu);
        mAssistImage.setImageDrawable(mWarningImage);
        mAssistText.setText(mWarningText);
        mAssistFtuText.setText(mWarningFtuText);
        TextView ftuConfirm = findViewById(R.id.warning_ftu_confirm);
        mAssistImage.setOnClickListener(this);
        ftuConfirm.setOnClickListener(this);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Attributes are read by their index in `R.styleable.WarningView`: 0 is the prefs key,
            // 1 the text, 2 the first-use text and 3 the icon. Any index not set in XML yields
            // null.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WarningView, 0, 0);
            try {
                mWarningText = a.getString(1);
                mWarningImage = a.getDrawable(3);
                mWarningFtuText = a.getString(2);
                mAssistPrefsKey = a.getString(0);
            } finally {
                // Recycled in finally, so the `TypedArray` is returned even if a read throws.
                a.recycle();
            }
        }
        // Listening on the frame itself makes it clickable, so taps on it are consumed. In
        // `onClick` such taps match neither id and do nothing.
        this.setOnClickListener(this);
    }

    /**
     * Example: the first call with a key whose stored value is false shows the panel and sets the
     * flag. Any later call returns at once, even before the user confirms. A stored true only sets
     * the flag.
     */
    private void setFtuMessage() {
        if (mFtuAssistTextShown) {
            return;
        }
        if (mAssistPrefsKey != null) {
            mFtuAssistTextShown = mCamPref.getBooleanValue(mAssistPrefsKey);
            if (!mFtuAssistTextShown) {
                setVisibility(mWarningFtuLayout, true);
                mFtuAssistTextShown = true;
            }
        }
    }

    private void setVisibility(View view, boolean show) {
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
