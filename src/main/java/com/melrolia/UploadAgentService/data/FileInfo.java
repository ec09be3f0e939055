package com.melrolia.UploadAgentService.data;

/**
 * The upload flags stored for a file queued for the agent.
 */
public class FileInfo {
    /** Whether the upload service should upload the file whatever its own settings say. */
    public boolean isForceUpload = false;
    /** Whether a failed upload may be tried again. */
    public boolean isResend = true;
}
