package openlight.co.camera.view.statusbar;

import java.util.EnumMap;
import java.util.Map;

/**
 * One badge of the status bar. Icon, key and type are read live from the badge id. The alpha is
 * kept per badge id, so dimming the status bar holds across the list rebuilds.
 */
class StatusModel {

    private static final Map<StatusAdapter.StatusBadgeId, Float> sAlphas =
            new EnumMap<>(StatusAdapter.StatusBadgeId.class);

    private final StatusAdapter.StatusBadgeId mId;

    StatusModel(StatusAdapter.StatusBadgeId id) {
        mId = id;
    }

    int getIconId() {
        return mId.getIconId();
    }

    String getPreferenceKey() {
        return mId.getPreferenceKey();
    }

    int getType() {
        return mId.getType();
    }

    float getAlpha() {
        Float alpha = sAlphas.get(mId);
        return alpha != null ? alpha : mId.getAlpha();
    }

    void setAlpha(float alpha) {
        sAlphas.put(mId, alpha);
    }
}
