package openlight.co.camera.utils;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;

import java.util.Arrays;
import java.util.List;

import openlight.co.lib.utils.FeatureManager;

/** Hands the faces of each capture result to the one registered listener. */
public class FaceDetector {
    private static final FaceDetector sInstance = new FaceDetector();
    private volatile OnFaceEventListener mListener;

    /** Told of the faces found in a frame. */
    public interface OnFaceEventListener {
        void onFaceDetected(List<Face> faces);
    }

    public static FaceDetector get() {
        return sInstance;
    }

    /** On unless the feature flag face.detect is false. */
    public boolean isFaceDetectionFeatureEnabled() {
        return FeatureManager.get().getBoolean("face.detect", true);
    }

    public void registerOnFaceEventListener(OnFaceEventListener listener) {
        mListener = listener;
    }

    public void unregisterOnFaceEventListener() {
        mListener = null;
    }

    /** Called with a frame's STATISTICS_FACES. */
    public void onFacesDetected(Face[] faces) {
        OnFaceEventListener listener = mListener;
        if (listener != null && faces != null) {
            listener.onFaceDetected(Arrays.asList(faces));
        }
    }

    /**
     * Maps the face bounds, in sensor coordinates inside the crop region, onto a preview of the
     * given size; the face's own rectangle is changed.
     */
    public void convertFaceRectToDisplayCoordinates(Face face, int previewWidth, int previewHeight, Rect cropRegion) {
        Rect bounds = face.getBounds();
        float scaleX = (float) previewWidth / cropRegion.width();
        float scaleY = (float) previewHeight / cropRegion.height();
        bounds.set(Math.round((bounds.left - cropRegion.left) * scaleX),
                Math.round((bounds.top - cropRegion.top) * scaleY),
                Math.round((bounds.right - cropRegion.left) * scaleX),
                Math.round((bounds.bottom - cropRegion.top) * scaleY));
    }
}
