package openlight.co.camera.listener;

/**
 * The callback interface responsible for notifying the application about captured and saved images.
 */
public interface OnImageSavedListener {
    /**
     * Called when a picture has been captured and saved.
     * @param filePath the path of the file that was saved
     * @param sequenceId the current sequence Id
     */
    void onSaved(String filePath, int sequenceId);


    /**
     * Called when the processing has completely finished
     */
    void onComplete(boolean doDimOther);
}
