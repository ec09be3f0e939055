package openlight.co.camera.utils;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Pair;

import openlight.co.camera.AutoFitTextureView;
import openlight.co.camera.CameraInfo;
import openlight.co.camera.managers.zoom.ZoomManager;
import openlight.co.camera.models.MeteringPoint;

/**
 * Maps a metering point on the preview to a metering region on the sensor, within the crop of
 * the current zoom.
 */
public class MeteringRect {
    /**
     * Side of the region as a share of the crop's shorter side, for AE and for AF.
     */
    private static final float AE_REGION_SHARE = 0.25f;
    private static final float AF_REGION_SHARE = 0.125f;
    private static final MeteringRect sInstance = new MeteringRect();

    private MeteringRect() {
    }

    public static MeteringRect get() {
        return sInstance;
    }

    /**
     * The sensor region around the point and the point in view pixels; both null while the view
     * has no size.
     */
    public Pair<MeteringRectangle, Point> getMeteringRectAndScreenPoint(MeteringPoint point, AutoFitTextureView view,
                                                                      boolean isAe) {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return Pair.create(null, null);
        }
        final Point screenPoint = point.isCenter() ? new Point(view.getWidth() / 2, view.getHeight() / 2)
                : new Point(point.getX(), point.getY());
        final Rect crop = ZoomManager.get().getZoomCroppedView();
        final int halfSide = (int) (Math.min(crop.width(), crop.height())
                * (isAe ? AE_REGION_SHARE : AF_REGION_SHARE) / 2);
        final int centerX = crop.left + (int) ((long) crop.width() * screenPoint.x / view.getWidth());
        final int centerY = crop.top + (int) ((long) crop.height() * screenPoint.y / view.getHeight());
        final Rect region = new Rect(centerX - halfSide, centerY - halfSide, centerX + halfSide, centerY + halfSide);
        if (!region.intersect(CameraInfo.get().getSensorActiveArraySize())) {
            return Pair.create(null, screenPoint);
        }
        return Pair.create(new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX), screenPoint);
    }
}
