package com.melrolia.UploadAgentService.data;

import java.io.File;

/**
 * One buffered file of a self-upload: what is sent to the server and what came of it.
 */
public class UploadFileInfo {
    /** The name the server knows the file by. */
    public String uploadFileName;
    public String oriFileName;
    public File file;
    /** The file's length in bytes. */
    public long ContentLength;
    /** The CRC32 of the file's bytes. */
    public long CheckSum;
    /** Whether a failed upload keeps the file for a later run. */
    public boolean isResend;
    /**
     * Whether the file is to be uploaded. It stays true when the upload breaks off before the
     * server answers, so the file is kept for a later run rather than discarded.
     */
    public boolean isNeedUpload = true;
    public boolean isUploadSuccess;
    /** Whether the server monitors this device; "on" is the default of Settings. */
    public boolean isMonitoring = true;
}
