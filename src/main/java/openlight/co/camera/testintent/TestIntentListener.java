/*
 * Declares callbacks for focus-ROI updates and post-test UI refresh.
 */
package openlight.co.camera.testintent;

public interface TestIntentListener {
    void updateFocusROI(int scaleX, int scaleY);
    void updateUiAfterTest();
    String getListenerName();
}
