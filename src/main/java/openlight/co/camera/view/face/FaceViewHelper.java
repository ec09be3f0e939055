package openlight.co.camera.view.face;

import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import openlight.co.camera.R;
import openlight.co.camera.managers.focus.SmartAFTriggerMgr;
import openlight.co.camera.managers.zoom.ZoomManager;
import openlight.co.camera.utils.FaceDetector;
import openlight.co.lib.utils.FeatureManager;

/**
 * {@code FaceViewHelper} is a singleton class to facilitate and manage the UI of rendering faces.
 * Faces reported by the {@link FaceDetector} are sorted, converted to display coordinates and
 * drawn by the {@link FaceView}, at most once per refresh period.
 */
public class FaceViewHelper implements FaceDetector.OnFaceEventListener {

	private final static String TAG = FaceViewHelper.class.getSimpleName();
	private final static FaceViewHelper sInstance = new FaceViewHelper();
	private final ZoomManager mZoomManager;
	private final FaceDetector mFaceDetector;
	private final SmartAFTriggerMgr mSmartAFTriggerMgr;

	/**
	 * Period in milliseconds, default 100, so faces are redrawn at most about ten times a second.
	 */
	private static final long FACE_UI_UPDATE_REFRESH_PERIOD = FeatureManager.get().getInt("face.ui.period", 100);
	private static final int MSG_UPDATE_FACES = 100;
	private static final int MSG_ENABLE_UPDATES = 101;
	private static final int MSG_SETUP_FACE_VIEW = 102;

	private final Handler mMainLooperHandler;
	private final List<Face> mCurrentFaces;
	private Size mPreviewSize;
	private ViewGroup mContainerLayout;
	private FaceView mFaceView;

	/**
	 * Cleared in onFaceDetected and set again by the main-looper handler, so it is shared across
	 * threads.
	 */
	private volatile boolean mProcessAndDrawFace = true;


	public static FaceViewHelper get() {
		return sInstance;
	}


	private FaceViewHelper() {
		mZoomManager = ZoomManager.get();
		mFaceDetector = FaceDetector.get();
		mSmartAFTriggerMgr = SmartAFTriggerMgr.get();
		mCurrentFaces = new ArrayList<>();
		mMainLooperHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_UPDATE_FACES:
						// Re-enabling is scheduled before drawing, so the throttle window starts
						// when this message is handled.
						sendMessageDelayed(obtainMessage(MSG_ENABLE_UPDATES), FACE_UI_UPDATE_REFRESH_PERIOD);
						updateFaces();
						break;
					case MSG_ENABLE_UPDATES:
						mProcessAndDrawFace = true;
						break;
					case MSG_SETUP_FACE_VIEW:
						// The container must hold a FaceView with this id. Otherwise the cast or
						// the visibility call fails.
						mFaceView = (FaceView) mContainerLayout.findViewById(R.id.facerectanglesview);
						mFaceView.setVisibility(View.VISIBLE);
				}
			}
		};
	}

	@Override
	public void onFaceDetected(List<Face> faces) {

		// Batches arriving before MSG_ENABLE_UPDATES fires are dropped whole.
		if (mProcessAndDrawFace) {
			mProcessAndDrawFace = false;
			// An empty batch still reaches processFaces and the view, so stale rectangles are
			// erased.
			if (faces.isEmpty()) {
				mCurrentFaces.clear();
			} else {
				//Sort the faces based on their sizes to bring the larger faces to the top of the list
				// Also find the window that is tracked by the face tracker currently
				final Face lastFocusTriggeredFace = mSmartAFTriggerMgr.getLastFocusTriggeredFace();
				// Without an AF-triggered face, the previously leading face keeps first place
				// across batches.
				final int idOfPreviousLeadingFace = mCurrentFaces.isEmpty() ? Integer.MIN_VALUE : mCurrentFaces.get(0).getId();
				final int lastFaceId = (lastFocusTriggeredFace != null) ?
						lastFocusTriggeredFace.getId() : idOfPreviousLeadingFace;
				mCurrentFaces.clear();

				//Sort the faces by sizes with the first face being the one to which AF is triggered
				//Note that with no previous face and no AF triggered face, lastFaceId is Integer.MIN_VALUE,
				//which yields the faces sorted by their sizes only
				Collections.sort(faces, new Comparator<Face>() {
					public int compare(Face f1, Face f2) {
						// The face matching lastFaceId sorts first. The others, and faces that share
						// that id, go in descending order of width times score: 100×50=5000 comes
						// before 120×30=3600.
						if (f2.getId() == lastFaceId && f1.getId() != lastFaceId) {
							return 1;
						} else if (f1.getId() == lastFaceId && f2.getId() != lastFaceId) {
							return -1;
						} else {
							return (f2.getBounds().width() * f2.getScore() - f1.getBounds().width() * f1.getScore());
						}
					}
				});

				for (Face face : faces) {
					// Need to process the face windows, they're in accordance to the active array size.
					mFaceDetector.convertFaceRectToDisplayCoordinates(face, mPreviewSize.getWidth(), mPreviewSize.getHeight(), mZoomManager.getZoomCroppedView());
					mCurrentFaces.add(face);
				}
			}
			mSmartAFTriggerMgr.processFaces(mCurrentFaces);
			mMainLooperHandler.sendMessage(mMainLooperHandler.obtainMessage(MSG_UPDATE_FACES));
		}
	}

	public void init(ViewGroup containerLayout, Size previewSize) throws IllegalArgumentException {
		if (containerLayout == null || previewSize == null) {
			throw new IllegalArgumentException("Cannot call init with null parameters");
		}
		// Nothing is registered when the feature is off, and release then also does nothing.
		if (this.mFaceDetector.isFaceDetectionFeatureEnabled()) {
			mPreviewSize = previewSize;
			mFaceDetector.registerOnFaceEventListener(this);
			mProcessAndDrawFace = true;
			mContainerLayout = containerLayout;
			if (FaceView.DISPLAY_FACE_RECTANGLES) {
				// The view lookup is posted to the main looper. mFaceView stays null, and
				// updateFaces draws nothing, until this message runs.
				mMainLooperHandler.sendMessage(mMainLooperHandler.obtainMessage(MSG_SETUP_FACE_VIEW));
			}
		}
	}

	private void updateFaces() {
		if (FaceView.DISPLAY_FACE_RECTANGLES && mFaceView != null) {
			mFaceView.clearAndDrawAllRectangles(
					mCurrentFaces
			);
		}
	}

	public void release() {

		if (this.mFaceDetector.isFaceDetectionFeatureEnabled()) {
			mFaceDetector.unregisterOnFaceEventListener();
			mMainLooperHandler.removeMessages(MSG_UPDATE_FACES);
			mMainLooperHandler.removeMessages(MSG_ENABLE_UPDATES);
			mMainLooperHandler.removeMessages(MSG_SETUP_FACE_VIEW);
			// Blocks any callback still arriving until init sets the flag again.
			mProcessAndDrawFace = false;
		}
	}
}
