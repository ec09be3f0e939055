package openlight.co.camera.enums;

import openlight.co.camera.R;

/**
 * The first-use screens. The image tour runs from WELCOME_SCREEN to FINISH_SCREEN and the video
 * tour from VIDEO_SCREEN to VIDEO_SCREEN_FINISH; a replayable tutorial has the string of its name.
 */
public enum FtuView {
    WELCOME_SCREEN(R.string.ftu_replay_camera),
    ZOOM_SCREEN(0),
    PRIME_SCREEN(0),
    WHEEL_SCREEN(0),
    FOCUS_SCREEN(0),
    FINISH_SCREEN(0),
    VIDEO_SCREEN(R.string.ftu_replay_video),
    VIDEO_SCREEN_SPECS(0),
    VIDEO_SCREEN_LIMITATION(0),
    VIDEO_SCREEN_FINISH(0),
    FOCUS_FAILED(0),
    IMAGE_QUALITY(R.string.ftu_replay_image_quality),
    EDIT_IMAGE(R.string.ftu_replay_edit_image);

    private final int mTitleResId;

    FtuView(int titleResId) {
        mTitleResId = titleResId;
    }

    /** The following screen of the tour; the last screen, and a screen of no tour, give themselves. */
    public FtuView getNext() {
        switch (this) {
            case WELCOME_SCREEN:
            case ZOOM_SCREEN:
            case PRIME_SCREEN:
            case WHEEL_SCREEN:
            case FOCUS_SCREEN:
            case VIDEO_SCREEN:
            case VIDEO_SCREEN_SPECS:
            case VIDEO_SCREEN_LIMITATION:
                return values()[ordinal() + 1];
            default:
                return this;
        }
    }

    /** The tutorial named by the string resource, or null. */
    public static FtuView getFtuViewFromResId(int stringRes) {
        for (FtuView view : values()) {
            if (view.mTitleResId != 0 && view.mTitleResId == stringRes) {
                return view;
            }
        }
        return null;
    }
}
