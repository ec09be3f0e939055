package openlight.co.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import openlight.co.lib.R;
import openlight.co.lib.utils.VoidCallback1;

/**
 * Luminance histogram of the preview. Each YUV frame handed in is counted off the UI thread,
 * closed, and drawn; the callback then asks for the next frame.
 */
public class HistogramView extends View {

    private static final int BINS = 64;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Paint mBarPaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private int[] mBins = new int[BINS];
    private int mMax = 1;
    /**
     * Counted up by cancelUpdate, so results of frames handed in before it are dropped.
     */
    private volatile int mGeneration;

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HistogramView);
        mBorderPaint.setColor(a.getColor(R.styleable.HistogramView_borderColor, Color.WHITE));
        a.recycle();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setColor(Color.WHITE);
    }

    /**
     * Counts the luminance plane of the frame and closes it; done is called on the UI thread
     * with true once the view is ready for the next frame.
     */
    public void setImage(Image image, VoidCallback1<Boolean> done) {
        final int generation = mGeneration;
        mExecutor.execute(() -> {
            int[] bins = new int[BINS];
            int max = 1;
            try {
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                int rowStride = plane.getRowStride();
                int pixelStride = plane.getPixelStride();
                for (int y = 0; y < image.getHeight(); y += 2) {
                    for (int x = 0; x < image.getWidth(); x += 2) {
                        int index = y * rowStride + x * pixelStride;
                        if (index < buffer.limit()) {
                            int bin = (buffer.get(index) & 0xff) * BINS / 256;
                            max = Math.max(max, ++bins[bin]);
                        }
                    }
                }
            } finally {
                image.close();
            }
            final int binsMax = max;
            mMainHandler.post(() -> {
                if (generation == mGeneration) {
                    mBins = bins;
                    mMax = binsMax;
                    invalidate();
                }
                done.call(true);
            });
        });
    }

    /**
     * Drops the frames still being counted.
     */
    public void cancelUpdate() {
        mGeneration++;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = (float) getWidth() / BINS;
        for (int i = 0; i < BINS; i++) {
            float top = getHeight() * (1f - (float) mBins[i] / mMax);
            canvas.drawRect(i * barWidth, top, (i + 1) * barWidth, getHeight(), mBarPaint);
        }
        canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, mBorderPaint);
    }
}
