package openlight.co.camera.view.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view of the full-screen viewer. Its zoom factor is shared through normalizedScale, which
 * swipe handlers read to ignore flings while an image is zoomed.
 */
public class TouchImageView extends ImageView {

    /**
     * Current zoom factor; 1 when the image is not zoomed.
     */
    public static float normalizedScale = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
