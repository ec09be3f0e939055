/*
 * Declares an empty public class with no fields or methods.
 */
package openlight.co.camera.view.face;

public class FaceTest {
}
