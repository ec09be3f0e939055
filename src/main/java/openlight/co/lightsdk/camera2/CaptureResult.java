package openlight.co.lightsdk.camera2;

/**
 * Vendor result keys of Light devices, mapped to platform keys by KeyMapperInternal.
 */
public final class CaptureResult {

    private CaptureResult() {}

    /**
     * Names a vendor result key and its value class.
     */
    static final class Key<T> {
        Class<T> mClassType;
        String   mName;

        private Key(String name, Class<T> classType) {
            mClassType = classType;
            mName = name;
        }
    }
}
