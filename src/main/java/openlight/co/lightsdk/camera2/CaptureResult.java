package openlight.co.lightsdk.camera2;

/**
 * Vendor result keys of Light devices, mapped to platform keys by KeyMapperInternal.
 */
public final class CaptureResult {

    private CaptureResult() {}

    /**
     * The low-light hint of a Light device's result: 1 shows it. Null on other devices.
     */
    public static Byte getLowLightAssist(android.hardware.camera2.CaptureResult result) {
        return get(result, Key.LOW_LIGHT_ASSIST);
    }

    /**
     * The tripod hint of a Light device's result: 1 shows it. Null on other devices.
     */
    public static Byte getTripodAssist(android.hardware.camera2.CaptureResult result) {
        return get(result, Key.TRIPOD_ASSIST);
    }

    /**
     * True if a Light device's result reports a shaking hand.
     */
    public static boolean isHandShakeDetected(android.hardware.camera2.CaptureResult result) {
        final Byte value = get(result, Key.HAND_SHAKE_ASSIST);
        return value != null && value == (byte) 1;
    }

    private static <T> T get(android.hardware.camera2.CaptureResult result, Key<T> key) {
        return Util.isLightDevice() ? result.get(KeyMapperInternal.get().getVendorResultKey(key)) : null;
    }

    /**
     * Names a vendor result key and its value class.
     */
    static final class Key<T> {
        static final Key<Byte> LOW_LIGHT_ASSIST =
                new Key<>(Util.LIGHT_KEY_PREFIX + "low_light_assist", byte.class);

        static final Key<Byte> TRIPOD_ASSIST =
                new Key<>(Util.LIGHT_KEY_PREFIX + "tripod_assist", byte.class);

        static final Key<Byte> HAND_SHAKE_ASSIST =
                new Key<>(Util.LIGHT_KEY_PREFIX + "hand_shake_assist", byte.class);

        Class<T> mClassType;
        String   mName;

        private Key(String name, Class<T> classType) {
            mClassType = classType;
            mName = name;
        }
    }
}
