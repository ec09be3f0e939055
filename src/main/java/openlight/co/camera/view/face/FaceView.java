/*
 * Draws camera face bounding boxes as rounded, outlined rectangles, with optional score and id
 * labels. Callers pass a face list to clearAndDrawAllRectangles or call clear; each updates
 * mCurrentFaces and requests a redraw only when something changes, and onDraw then paints from
 * that list. The first face in the list is drawn in the tracked-face colour and every other face
 * in the default colour. Bounds are drawn exactly as given, so they must already be in this view's
 * coordinates.
 */
package openlight.co.camera.view.face;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.camera2.params.Face;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import openlight.co.camera.R;
import openlight.co.camera.view.cache.FontCache;
import openlight.co.lib.utils.FeatureManager;

public class FaceView extends View {

	private final static String TAG = FaceView.class.getSimpleName();

	/**
	 * These flags are read once, when the class is initialised, so a later change to the feature
	 * settings does not affect drawing.
	 */
	private final static boolean DISPLAY_FACE_SCORE = FeatureManager.get().getBoolean("show.face.score");
	private final static boolean DISPLAY_FACE_ID = FeatureManager.get().getBoolean("show.face.id");
	public final static boolean DISPLAY_FACE_RECTANGLES = FeatureManager.get().getBoolean("show.face.rect");

	private final Paint mDefaultPaint;
	private final Paint mTrackedFacePaint;
	private final Typeface mDefaultTypeface = FontCache.get().getHarmoniaRegular();
	/**
	 * Holds references to the caller's Face objects, not copies of them.
	 */
	private final List<Face> mCurrentFaces = new ArrayList<>();
	private final RectF mReusedRectF = new RectF();

	private final int mRectangleCornerRadius;
	private final int mIdRenderInset;

	public FaceView(Context context) {
		this(context, null);
	}

	public FaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final Resources res = context.getResources();
		final int defaultRectangleColor = context.getColor(R.color.face_detect_rect);
		final int trackedRectangleColor = context.getColor(R.color.face_tracked_rect);

		mRectangleCornerRadius = res.getDimensionPixelSize(R.dimen.face_rectangle_corner_radius);
		mIdRenderInset = res.getDimensionPixelSize(R.dimen.face_id_draw_offset);
		final float rectangleStrokeWidth = res.getDimension(R.dimen.face_rectangle_stroke_width);
		final float scoreTextSize = res.getDimension(R.dimen.face_score_text_size);

		mDefaultPaint = new Paint();
		setupPaintAttributes(mDefaultPaint, defaultRectangleColor, rectangleStrokeWidth, scoreTextSize);

		mTrackedFacePaint = new Paint();
		setupPaintAttributes(mTrackedFacePaint, trackedRectangleColor, rectangleStrokeWidth, scoreTextSize);
	}

	/**
	 * Both paints differ only in colour. Because the style is STROKE, score and id digits are also
	 * drawn as outlines.
	 */
	private void setupPaintAttributes(Paint paint, int rectColor, float rectStrokeWidth, float textSize) {
		paint.setColor(rectColor);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(rectStrokeWidth);
		paint.setTypeface(mDefaultTypeface);
		paint.setTextSize(textSize);
	}

	/**
	 * An empty list only triggers a redraw if faces were showing, so repeated empty reports
	 * invalidate at most once. A null list throws.
	 */
	public void clearAndDrawAllRectangles(List<Face> faces) {
		if (faces.size() == 0 && mCurrentFaces.size() != 0) {
			mCurrentFaces.clear();
			invalidate();
		} else if (faces.size() > 0) {
			mCurrentFaces.clear();
			mCurrentFaces.addAll(faces);
			invalidate();
		}
	}

	public void clear() {
		if (!mCurrentFaces.isEmpty()) {
			mCurrentFaces.clear();
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The list order decides highlighting: only index 0 gets the tracked paint.
		boolean isFirstFace = true;
		for (Face face : mCurrentFaces) {
			final Paint paintToUse = isFirstFace ? mTrackedFacePaint : mDefaultPaint;

			// Draw the bounding rectangle
			mReusedRectF.set(face.getBounds());
			canvas.drawRoundRect(mReusedRectF, mRectangleCornerRadius, mRectangleCornerRadius, paintToUse);

			// Draw the score
			if (DISPLAY_FACE_SCORE) {
				String text = Integer.toString(face.getScore());
				// Centres the text horizontally and puts its baseline at the box centre, so the
				// digits sit just above it. For example, with centerX 200 and text width 20,
				// drawing starts at x 190.
				canvas.drawText(text, mReusedRectF.centerX() - paintToUse.measureText(text) / 2, mReusedRectF.centerY(), paintToUse);
			}

			// Draw the face id
			if (DISPLAY_FACE_ID) {
				String text = Integer.toString(face.getId());
				// Centres the id on a point inset from the bottom-right corner. For example, with
				// right 300, inset 10 and text width 16, x is 282 and the baseline is at bottom
				// minus 10.
				canvas.drawText(text, mReusedRectF.right - mIdRenderInset - paintToUse.measureText(text) / 2, mReusedRectF.bottom - mIdRenderInset, paintToUse);
			}

			isFirstFace = false;
		}
	}
}
