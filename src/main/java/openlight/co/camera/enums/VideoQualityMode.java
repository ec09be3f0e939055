package openlight.co.camera.enums;

/** Video quality profiles of quality_profile. */
public enum VideoQualityMode {
    STANDARD;

    /** The default value of quality_profile. */
    public static final String DEFAULT = "standard";
}
