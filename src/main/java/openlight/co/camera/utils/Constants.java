package openlight.co.camera.utils;

/** Fixed camera tables. Each index is the constant's ordinal. */
public class Constants {

    /** Exposure times in ns by shutter index, longest first (see ShutterSpeedValues). */
    public static final long[] exposureTimes = {
            125000000L, 66666666L, 41666666L, 33333333L, 16666666L,
            8000000L, 4000000L, 2000000L, 1000000L
    };

    /** The ISO steps of the sensitivity wheel, in half stops. */
    public enum SensitivityValues {
        ISO_100(100), ISO_140(140), ISO_200(200), ISO_280(280), ISO_400(400), ISO_560(560),
        ISO_800(800), ISO_1100(1100), ISO_1600(1600), ISO_2200(2200), ISO_3200(3200);

        private final int mSensitivity;

        SensitivityValues(int sensitivity) {
            mSensitivity = sensitivity;
        }

        public static SensitivityValues forIndex(int index) {
            return values()[index];
        }

        public static int maxIndex() {
            return values().length - 1;
        }

        public int getSensitivityIndex() {
            return ordinal();
        }

        /** The ISO number. */
        public int getSensitivityVal() {
            return mSensitivity;
        }
    }

    /** The shutter steps of the shutter wheel: 1/8 s to 1/1000 s, as in exposureTimes. */
    public enum ShutterSpeedValues {
        SHUTTER_SPEED_1_8, SHUTTER_SPEED_1_15, SHUTTER_SPEED_1_24, SHUTTER_SPEED_1_30,
        SHUTTER_SPEED_1_60, SHUTTER_SPEED_1_125, SHUTTER_SPEED_1_250, SHUTTER_SPEED_1_500,
        SHUTTER_SPEED_1_1000;

        public static ShutterSpeedValues forIndex(int index) {
            return values()[index];
        }

        public static int maxIndex() {
            return values().length - 1;
        }

        public int getShutterSpeedIndex() {
            return ordinal();
        }
    }

    /** Exposure compensation from -2 EV to +2 EV in half stops; EXPOSURE_COMP_00 is the centre. */
    public enum ExposureCompValues {
        EXPOSURE_COMP_M20(-12), EXPOSURE_COMP_M15(-9), EXPOSURE_COMP_M10(-6), EXPOSURE_COMP_M05(-3),
        EXPOSURE_COMP_00(0),
        EXPOSURE_COMP_P05(3), EXPOSURE_COMP_P10(6), EXPOSURE_COMP_P15(9), EXPOSURE_COMP_P20(12);

        private final int mCompensation;

        ExposureCompValues(int compensation) {
            mCompensation = compensation;
        }

        public static ExposureCompValues forIndex(int index) {
            return values()[index];
        }

        public static int maxIndex() {
            return values().length - 1;
        }

        public int getExposureCompensationIndex() {
            return ordinal();
        }

        /** The value for CONTROL_AE_EXPOSURE_COMPENSATION, in sixths of an EV. */
        public int getExposureCompensationVal() {
            return mCompensation;
        }
    }

    /** The 35 mm equivalent focal lengths of the simulated primes. */
    public enum ZoomPrimeFocalLengths {
        FOCAL_LENGTH_28(28), FOCAL_LENGTH_35(35), FOCAL_LENGTH_50(50), FOCAL_LENGTH_70(70),
        FOCAL_LENGTH_150(150);

        private final int mFocalLength;

        ZoomPrimeFocalLengths(int focalLength) {
            mFocalLength = focalLength;
        }

        public int getFocalLength() {
            return mFocalLength;
        }
    }
}
