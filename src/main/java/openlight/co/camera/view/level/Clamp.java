/*
 * Pins an integer into the inclusive range from min to max.
 */
package openlight.co.camera.view.level;

public class Clamp {
    public static int clamp(int x, int min, int max) {
        if (x > max)
            return max;
        if (x < min)
            return min;
        return x;
    }
}
