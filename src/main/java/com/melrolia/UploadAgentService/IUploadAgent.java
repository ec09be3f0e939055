package com.melrolia.UploadAgentService;

import android.content.Context;

import java.io.File;

/**
 * The upload agent as the app sees it. UploadAgent.getUploadAgent hands one out.
 */
public interface IUploadAgent {
    /** Queues the zips of files for the vendor upload service, through the agent service agentClass. */
    void startAgentUpload(Context context, Class agentClass, File[] files, String agentLabel,
            boolean deleteAfterComplete);

    void startAgentUpload(Context context, Class agentClass, File[] files, String agentLabel,
            boolean deleteAfterComplete, boolean isForceUpload);

    void startAgentUpload(Context context, Class agentClass, File[] files, String agentLabel,
            boolean deleteAfterComplete, boolean isForceUpload, boolean isResend);

    /** Moves the zips of files, with the device information added, into the self-upload folder. */
    void createSelfUploadFile(Context context, File[] files, String agentLabel);

    void createSelfUploadFile(Context context, File[] files, String agentLabel,
            boolean enableCheckBuffer);

    /** Sends the files of the self-upload folder to the upload server. */
    void startSelfUpload(Context context);

    /** Writes files into zipPath/zipName, which gets ".zip" added when it lacks it. */
    File filesToZip(File[] files, String zipPath, String zipName);

    /** Whether the user agreed to uploads. */
    boolean isUserAgreeUpload();
}
