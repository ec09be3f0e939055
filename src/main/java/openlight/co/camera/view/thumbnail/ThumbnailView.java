package openlight.co.camera.view.thumbnail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TimingLogger;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import openlight.co.camera.R;
import openlight.co.camera.listener.OnSwipeTouchListener;
import openlight.co.camera.utils.MediaFileManager;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.utils.AnimationUtils;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

/**
 * Creates and handles updates for thumbnail views
 */
public class ThumbnailView {

    private static final String TAG = ThumbnailView.class.getSimpleName();

    private final Context mContext;
    private final View mParentView;

    /**
     * Set from the image saver's thread as well as the UI thread.
     */
    private volatile String mThumbnailPath;
    private ImageView mGalleryThumb;
    private ImageView mProgressSpinner;

    private boolean mNeedAnimationAfterCapture = false;
    private boolean mIsAncillaryToolbarShown = false;
    private View mGalleryLock;

    /**
     * Static, so every new ThumbnailView overwrites the size used by all instances; it is read as
     * the Glide override size in setThumbImage.
     */
    private static int THUMBNAIL_WIDTH;
    private static int THUMBNAIL_HEIGHT;

    private static final String TIMING_LOGGER_GALLERY_THUMBNAIL = "Gallery Thumbnail Processing";
    private TimingLogger mGalleryThumbnailTiming;

    private OnSwipeTouchListener mGalleryThumbTouch;

    /**
     * Counts the loads started, so that only the latest one shows its thumbnail.
     */
    private final AtomicInteger mLatestLoad = new AtomicInteger();

    public ThumbnailView(Context context, View view, OnSwipeTouchListener listener) {
        mContext = context;
        mParentView = view;
        mGalleryThumbTouch = listener;
        THUMBNAIL_WIDTH = mContext.getResources().getDimensionPixelOffset(R.dimen.gallery_thumbnail_width);
        THUMBNAIL_HEIGHT = mContext.getResources().getDimensionPixelOffset(R.dimen.gallery_thumbnail_height);
        init();
    }

    /**
     * Enables parent view and specifically sets thumbnail view state as well
     */
    public void enableIcon(boolean flag) {
        mParentView.setEnabled(flag);
        mGalleryThumb.setEnabled(flag);
    }

    /**
     * Sets the alpha of the thumbnail that is specifically on the parent view, to compensate
     * for the empty thumbnail being visisble.
     */
    public void setIconAlpha(float alpha) {
        mGalleryThumb.setAlpha(alpha);
    }

    /**
     * Clearing the path makes the background check fall back to the first media file instead of
     * keeping the old one.
     */
    public void resetPath() {
        mThumbnailPath = null;
        loadAndAnimateGalleryThumbnail();
    }

    /**
     * Sets updated thumbnail path. This will handle view updates in the background and ensures
     * that we will try and load an updated thumbnail for the user.
     */
    public void setPath(String path) {
        // TextUtils.equals treats two nulls as equal, so an unchanged or still-null path starts no
        // reload.
        if (!TextUtils.equals(mThumbnailPath, path)) {
            mThumbnailPath = path;

            loadAndAnimateGalleryThumbnail();
        }
    }

    public String getPath() { return mThumbnailPath; }

    public void setAncillaryToolbarShown(boolean shown) {
        mIsAncillaryToolbarShown = shown;
    }

    /**
     * Initialize thumbnail view, and also prepare the progress spinner
     */
    private void init() {
        mGalleryThumb = mParentView.findViewById(R.id.gallerythumbicon);
        mGalleryLock = mParentView.findViewById(R.id.gallerylock);
        mProgressSpinner = mParentView.findViewById(R.id.gallerythumbiconanim);
        Glide.with(mContext).load(R.drawable.awaiting_capture_completed_dots).asGif().into(mProgressSpinner);
    }

    /**
     * Load thumbnail image based on thumbnail path information, after validation
     */
    public void loadAndAnimateGalleryThumbnail() {
        // The file and preference checks run on the thread pool, off the UI thread; the views are
        // only touched in onPostExecute.
        final int load = mLatestLoad.incrementAndGet();
        final String thumbnailPath = mThumbnailPath;
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                mGalleryThumbnailTiming = null;
                return validateThumbnailPath(thumbnailPath);
            }

            /**
             * Validate thumbnail path if exists, and also if file is still accessible
             */
            private String validateThumbnailPath(String thumbnailPath) {
                String validThumbnailPath = thumbnailPath;
                try {

                    // A path that is set and still on disk is kept as is and skips the lock filter
                    // below.
                    if (!TextUtils.isEmpty(validThumbnailPath) && new File(validThumbnailPath).exists()) {
                        return validThumbnailPath;
                    }

                    validThumbnailPath = MediaFileManager.get().getFirstMedia();

                    // No media at all gives null, which clears the thumbnail or shows the lock
                    // view.
                    if (validThumbnailPath == null) {
                        return validThumbnailPath;
                    }

                    // The lock filter applies only to the fallback file: with "locked_names" set,
                    // that file is shown only if its name appears as a substring of the stored
                    // string.
                    final String lockedNames = CamPrefsFactory.get().getStringValue("locked_names");
                    if (lockedNames == null) {
                        return validThumbnailPath;
                    }

                    final String thumbnailName = new File(validThumbnailPath).getName();
                    return lockedNames.contains(thumbnailName) ? validThumbnailPath : null;

                } catch (Exception e) {
                    LogUtil.e(TAG, "loadAndAnimateGalleryThumbnail: Runtime exception", e);
                    // On failure, whatever was found so far is returned: the original path, or the
                    // fallback file before the lock filter.
                    return validThumbnailPath;
                }
            }

            @Override
            protected void onPostExecute(String path) {
                // A load overtaken by a later one leaves the path and the view to it. The checked
                // path is written back, so getPath returns the path actually shown, or null when
                // nothing can be shown.
                if (load == mLatestLoad.get()) {
                    mThumbnailPath = path;
                    setThumbImage(mGalleryThumb, path);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * showThumbnailLoading
     *
     * Show the spinner animation that will be used whenever we are loading a thumbnail image
     */
    public void showThumbnailLoading(boolean flag) {
        mProgressSpinner.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * setThumbImage
     *
     * Update thumbnail view with a new loaded bitmap. When locked with no thumbnail,
     * the lock view is shown instead
     */
    private void setThumbImage(final ImageView imageView, final String thumbPath) {
        // Resets alpha, touch listener and bitmap first, so an image from an earlier load never
        // stays behind the new one.
        updateThumb(imageView, mParentView);

        // The lock view replaces the thumbnail only when the device is locked and no path survived
        // the check.
        if (!Utils.get().isLocked() || thumbPath != null) {
            mGalleryThumb.setVisibility(View.VISIBLE);
            mGalleryLock.setVisibility(View.GONE);

            if (thumbPath != null) {
                final File f = new File(thumbPath);
                Glide.with(mContext).load(f)
                        .signature(new MediaStoreSignature("", f.lastModified(), 0))
                        .override(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT)
                        .centerCrop()
                        .into(new GlideDrawableImageViewTarget(imageView) {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                super.onResourceReady(resource, animation);
                                // The capture animation starts only once the new image is on
                                // screen.
                                addAnimationAfterCapture(mGalleryThumbnailTiming);
                            }
                        });
            } else {
                mGalleryThumb.setImageDrawable(null);
            }
        } else {
            mGalleryThumb.setVisibility(View.GONE);
            mGalleryLock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * updateThumb
     *
     * Get the barebones thumbnail view ready for the updated of individual images and
     * also ensure to reset the listeners
     */
    private void updateThumb(final ImageView thumbView, final View parentView) {
        if (thumbView != null) {
            thumbView.setImageAlpha(255);
            thumbView.setOnTouchListener(mGalleryThumbTouch);
            thumbView.setAlpha(1.0f);
            thumbView.setImageBitmap(null);
        }

        if (parentView != null) {
            parentView.setVisibility(View.VISIBLE);
            parentView.setOnTouchListener(mGalleryThumbTouch);

            // When the ancillary toolbar is shown, the parent is made visible and then animated
            // out, so the listeners are reset without the thumbnail staying on top.
            if (mIsAncillaryToolbarShown) {
                AnimationUtils.hideAnimation(parentView);
            }
        }
    }

    public void setNeedAnimationAfterCapture(boolean enabled) {
        mNeedAnimationAfterCapture = enabled;
    }

    private void addAnimationAfterCapture(TimingLogger stopwatch) {
        // One-shot: the flag is cleared right away, so only the first image loaded after a capture
        // animates.
        if (mNeedAnimationAfterCapture) {
            AnimationUtils.scaleOut(mParentView, 250, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation, boolean isReverse) {
                    // The background is removed while the thumbnail scales and restored to the
                    // empty placeholder when the animation ends.
                    mGalleryThumb.setBackground(null);
                }

                @Override
                public void onAnimationEnd(Animator animation, boolean isReverse) {
                    mGalleryThumb.setBackgroundResource(R.drawable.empty_thumbnail);

                    if (mIsAncillaryToolbarShown) {
                        mParentView.setVisibility(View.GONE);
                    }
                }
            }, 0.5f, 0.5f);

            //reset flag
            setNeedAnimationAfterCapture(false);
        }
    }

}
