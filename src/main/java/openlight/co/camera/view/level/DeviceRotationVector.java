/*
 * Mutable holder for pitch, azimuth and roll, filled in place and shared.
 */
package openlight.co.camera.view.level;

public class DeviceRotationVector {
    public float pitch;
    public float azimuth;
    public float roll;
}
