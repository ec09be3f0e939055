/*
 * Uploads log files to a server over a line-based text protocol, on a plain TCP socket or a TLS
 * socket, and keeps per-file state in a local database helper. The batch methods work file by
 * file: each sends a Type=3 header, reads a reply giving a resume offset, a finished flag and a
 * monitoring state, and streams the rest of the file. They then send one Type=4 request naming the
 * files and compare the CRC values in the reply with the ones the caller supplied. The single-file
 * method sends Type=1 to get a code and a resume offset and streams the file. It then reconnects
 * and sends Type=2 with a locally computed CRC32. Each of the three upload methods acquires a
 * partial wake lock through setSleepPolicy inside its try and releases it through
 * rollbackSleepPolicy in finally; they are synchronized because they share dbHelper and the
 * wake-lock fields.
 */
package com.melrolia.UploadAgentService.upload;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.melrolia.UploadAgentService.data.UploadFileInfo;
import com.melrolia.UploadAgentService.database.UploadLogDBHelper;
import com.melrolia.UploadAgentService.sharedPref.SharedPrefHelper;
import com.melrolia.UploadAgentService.util.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class UploadLog {
    private static final String TAG = "com.melrolia.UploadAgentService.upload(7.0010.05(Sample_s))";

    /**
     * Replaced with a new helper at the start of every upload call and closed in that call's
     * finally block; the synchronized upload methods keep one call at a time using it.
     */
    private UploadLogDBHelper dbHelper = null;

    /*
     * set sleep policy flag.
     */
    boolean m_blPolicyChanged = false;

    /***************
     * constructor *
     ***************/
    public UploadLog()
    {
        super();
    }

    /**
     * Mutates and returns the caller's list instead of building a new one: isMonitoring,
     * isNeedUpload and isUploadSuccess are set on each entry. Any exception is logged and
     * swallowed, so after a failure the list comes back with only the flags set before the
     * failure.
     */
    public synchronized ArrayList<UploadFileInfo> uploadAPRLogs(Context context, String project, String sw, ArrayList<UploadFileInfo> uploadFileInfoList, String host){
        Socket socket = null;
        OutputStream outStream = null;
        PushbackInputStream inStream = null;
        String message = null;
        RandomAccessFile fileOutStream = null;
        SharedPrefHelper shredPrefHelper = new SharedPrefHelper();
        HashMap<String, Object> checkSumHashMap = new HashMap<String, Object>();
        // Read once per call and used twice: it picks isForceUpload in each Type=3 header and it
        // drives the isUpload decision for each file.
        String isDMCMonitoring = shredPrefHelper.getIsDMCMonitoring(context);
        Type3Response type3Response = null;
        Type4Response type4Response = null;
        try {
            // Acquired before any network work so the device keeps running during the transfer;
            // the finally block below undoes it.
            setSleepPolicy(context);

            dbHelper = new UploadLogDBHelper(context);
            socket = SocketFactory.getDefault().createSocket();
            // Connect timeout of 60 seconds; the read timeout set on the next line bounds each
            // blocking readLine on a server reply.
            socket.connect(new InetSocketAddress(host, 8787),
                    60 * 1000);
            socket.setSoTimeout(60 * 1000);
            outStream = socket.getOutputStream();
            inStream = null;
            for (UploadFileInfo uploadFileInfo : uploadFileInfoList) {
                // Entries without a file are skipped here and also left out of the Type=4 request
                // by getType4Message, so nothing about them goes on the wire.
                if(uploadFileInfo.file == null){
                    continue;
                }
                // Kept so the Type=4 reply can be checked against the caller's checksum by name; a
                // repeated uploadFileName overwrites the earlier value.
                checkSumHashMap.put(uploadFileInfo.uploadFileName, uploadFileInfo.CheckSum);

                message = getType3Message(project, sw,uploadFileInfo, isDMCMonitoring);
                outStream.write(message.getBytes());
                inStream = new PushbackInputStream(socket.getInputStream());
                // Blocks for one reply line per Type=3 header; getType3Response expects position,
                // finished flag and monitoring state as the first three ';' fields.
                message = StreamTool.readLine(inStream);
                type3Response = getType3Response(message);
                // A finished file is marked successful and its database row removed, but
                // processing continues below, so the monitoring decision and a resumed read from
                // the returned position still happen.
                if ("Y".equals(type3Response.isFinished)) {
                    uploadFileInfo.isUploadSuccess = true;
                    dbHelper.delete(uploadFileInfo.file);
                }

                // Any value other than on or off leaves isMonitoring as it came in on the entry.
                if ("on".equals(type3Response.isMonitoring)) {
                    uploadFileInfo.isMonitoring = true;
                } else if ("off".equals(type3Response.isMonitoring)) {
                    uploadFileInfo.isMonitoring = false;
                }

                // When isUpload says no, the entry is flagged as not needed and no file bytes are
                // sent; the result loop after the Type=4 exchange then marks it failed.
                if(isUpload(context, uploadFileInfo.isMonitoring, isDMCMonitoring)) {
                    uploadFileInfo.isNeedUpload = true;
                } else {
                    uploadFileInfo.isNeedUpload = false;
                    continue;
                }

                fileOutStream = new RandomAccessFile(uploadFileInfo.file, "r");
                // Resumes from the offset the server reported. For example, position 8192 on a
                // 10000-byte file makes the first read return the remaining 1808 bytes, and the
                // next read returns -1.
                fileOutStream.seek(type3Response.position);
                byte buf[] = new byte[4096];
                long length = type3Response.position;
                int count = 0;
                //uploading
                while ((length = fileOutStream.read(buf)) != -1) {
                    outStream.write(buf, 0, (int) length);
                    outStream.flush();
                    // The count starts at 0, so the thread yields after the first chunk and then
                    // after every 8000 chunks of up to 4096 bytes, roughly every 32 MB.
                    if(count % 8000==0){
                        Thread.yield();
                    }
                    count++;

                }
                // No delimiter is written after the file bytes; the Content-Length in the Type=3
                // header is the only length sent for the file.
                fileOutStream.close();
            }

            // One Type=4 request covers the whole batch and is sent only after every file has been
            // handled.
            message = getType4Message(uploadFileInfoList);
            outStream.write(message.getBytes());
            inStream = new PushbackInputStream(socket.getInputStream());
            message = StreamTool.readLine(inStream);
            type4Response = getType4Response(message);
            // Entries that needed an upload succeed only when the reply map holds their
            // uploadFileName and the value there equals the checksum recorded above; only then is
            // the database row deleted.
            for (UploadFileInfo uploadFileInfo : uploadFileInfoList) {
                if (uploadFileInfo.isNeedUpload) {
                    if(type4Response.checkSumHM == null) {
                        uploadFileInfo.isUploadSuccess = false;
                    } else if (type4Response.checkSumHM.containsKey(uploadFileInfo.uploadFileName)) {
                        if(type4Response.checkSumHM.get(uploadFileInfo.uploadFileName).equals(checkSumHashMap.get(uploadFileInfo.uploadFileName))){
                        	uploadFileInfo.isUploadSuccess = true;
                            dbHelper.delete(uploadFileInfo.file);
                        } else {
                            uploadFileInfo.isUploadSuccess = false;
                        }
                    } else {
                        uploadFileInfo.isUploadSuccess = false;
                    }
                } else{
                    // Entries that did not need an upload are reported as failed, yet their
                    // database rows are deleted just as for successes.
                    uploadFileInfo.isUploadSuccess = false;
                    dbHelper.delete(uploadFileInfo.file);
                }
            }

        } catch (Exception e) {
            Log.i(TAG, "Upload fail: " + e.toString());
        }finally{
            try {

                // Released before any stream is closed, so a failing close cannot leave the wake
                // lock held.
                rollbackSleepPolicy();

                if (dbHelper != null) {
                    dbHelper.close();
                }
                if (fileOutStream != null) {
                    fileOutStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uploadFileInfoList;
    }


    /**
     * Same protocol and result rules as uploadAPRLogs; only the socket set-up differs, using TLS
     * on port 8788 instead of plain TCP on 8787.
     */
    public synchronized ArrayList<UploadFileInfo> uploadAPRLogsSSL(Context context,String project, String sw,  ArrayList<UploadFileInfo> uploadFileInfoList, String host){
        SSLSocket socket = null;
        OutputStream outStream = null;
        PushbackInputStream inStream = null;
        String message = null;
        RandomAccessFile fileOutStream = null;
        SharedPrefHelper shredPrefHelper = new SharedPrefHelper();
        HashMap<String, Object> checkSumHashMap = new HashMap<String, Object>();
        String isDMCMonitoring = shredPrefHelper.getIsDMCMonitoring(context);
        Type3Response type3Response = null;
        Type4Response type4Response = null;
        try {
            setSleepPolicy(context);

            dbHelper = new UploadLogDBHelper(context);
            socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            SSLParameters sslParameters = socket.getSSLParameters();
            // Setting the HTTPS identification algorithm makes the handshake check that the server
            // certificate matches the host name.
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(sslParameters);
            InetSocketAddress serverAddress = new InetSocketAddress(host,
                    8788);
            socket.setUseClientMode(true);
            // Here the read timeout is set before connecting, and the handshake is started
            // explicitly so TLS errors are thrown before any header is written.
            socket.setSoTimeout(60 * 1000);
            socket.connect(serverAddress, 60 * 1000);
            socket.startHandshake();
            outStream = socket.getOutputStream();
            inStream = null;
            for (UploadFileInfo uploadFileInfo : uploadFileInfoList) {
                if(uploadFileInfo.file == null){
                    continue;
                }
                checkSumHashMap.put(uploadFileInfo.uploadFileName, uploadFileInfo.CheckSum);

                message = getType3Message(project, sw,uploadFileInfo, isDMCMonitoring);
                outStream.write(message.getBytes());
                inStream = new PushbackInputStream(socket.getInputStream());
                message = StreamTool.readLine(inStream);
                type3Response = getType3Response(message);
                if ("Y".equals(type3Response.isFinished)) {
                    uploadFileInfo.isUploadSuccess = true;
                    dbHelper.delete(uploadFileInfo.file);
                }

                if ("on".equals(type3Response.isMonitoring)) {
                    uploadFileInfo.isMonitoring = true;
                } else if ("off".equals(type3Response.isMonitoring)) {
                    uploadFileInfo.isMonitoring = false;
                }

                if(isUpload(context, uploadFileInfo.isMonitoring, isDMCMonitoring)) {
                    uploadFileInfo.isNeedUpload = true;
                } else {
                    uploadFileInfo.isNeedUpload = false;
                    continue;
                }

                fileOutStream = new RandomAccessFile(uploadFileInfo.file, "r");
                fileOutStream.seek(type3Response.position);
                byte buf[] = new byte[4096];
                long length = type3Response.position;
                int count = 0;
                //uploading
                while ((length = fileOutStream.read(buf)) != -1) {
                    outStream.write(buf, 0, (int) length);
                    outStream.flush();
                    if(count % 8000==0){
                        Thread.yield();
                    }
                    count++;

                }
                fileOutStream.close();
            }

            message = getType4Message(uploadFileInfoList);
            outStream.write(message.getBytes());
            inStream = new PushbackInputStream(socket.getInputStream());
            message = StreamTool.readLine(inStream);
            type4Response = getType4Response(message);
            for (UploadFileInfo uploadFileInfo : uploadFileInfoList) {
                if (uploadFileInfo.isNeedUpload) {
                    if(type4Response.checkSumHM == null) {
                        uploadFileInfo.isUploadSuccess = false;
                    } else if (type4Response.checkSumHM.containsKey(uploadFileInfo.uploadFileName)) {
                        if(type4Response.checkSumHM.get(uploadFileInfo.uploadFileName).equals(checkSumHashMap.get(uploadFileInfo.uploadFileName))){
                        	uploadFileInfo.isUploadSuccess = true;
                            dbHelper.delete(uploadFileInfo.file);
                        } else {
                            uploadFileInfo.isUploadSuccess = false;
                        }
                    } else {
                        uploadFileInfo.isUploadSuccess = false;
                    }
                } else{
                    uploadFileInfo.isUploadSuccess = false;
                    dbHelper.delete(uploadFileInfo.file);
                }
            }

        } catch (Exception e) {
            Log.i(TAG, "Upload fail: " + e.toString());
        }finally{
            try {

                rollbackSleepPolicy();

                if (dbHelper != null) {
                    dbHelper.close();
                }
                if (fileOutStream != null) {
                    fileOutStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uploadFileInfoList;
    }

    /**
     * Returns true only when every byte was sent, the server answered yes to the Type=2 check and
     * its CRC equals the local one; a missing file or any exception gives false.
     */
    public synchronized boolean uploadAprLogNoThread(Context context, String uploadPath, String host){
        File file = new File(uploadPath);
        RandomAccessFile fileOutStream = null;
        int len = 0;
        Socket socket = null;
        OutputStream outStream = null;
        PushbackInputStream inStream = null;
        String message = null;
        String resourceID = null;

        if(file.exists()){
            try {
                setSleepPolicy(context);

                dbHelper = new UploadLogDBHelper(context);
                // A stored bind id means the file was registered before; when null, the code
                // returned by the server is saved for the file after the first reply.
                resourceID = dbHelper.getBindId(file);

                // Example header for a 2048-byte file a.log with no bind id:
                // Type=1;Content-Length=2048;filename=a.log;sourceid= followed by CRLF.
                String head = "Type=1;Content-Length="+ file.length() + ";" + "filename="+ file.getName() + ";" + "sourceid="+ (resourceID==null?"":resourceID) + "\r\n";

                socket = SocketFactory.getDefault().createSocket();
                InetSocketAddress serverAddress = new InetSocketAddress(host, 8787);
                socket.connect(serverAddress, 60*1000);
                socket.setSoTimeout(60 * 1000);

                outStream = socket.getOutputStream();
                outStream.write(head.getBytes());

                inStream = new PushbackInputStream(socket.getInputStream());
                message = StreamTool.readLine(inStream);
                // The reply must have at least two ';' fields of key=value form; each value is the
                // text after the first '='. A shorter reply throws, and the catch below turns it
                // into false.
                String[] items = message.split(";");
                String safecode = items[0].substring(items[0].indexOf("=")+1);
                String position = items[1].substring(items[1].indexOf("=")+1);

                if(resourceID == null){
                    dbHelper.save(safecode, file);
                }

                fileOutStream = new RandomAccessFile(file, "r");
                // The position is parsed as an int here, unlike the long used by the batch
                // methods.
                fileOutStream.seek(Integer.valueOf(position));
                byte buf[] = new byte[4096];
                len = Integer.valueOf(position);
                int count = 0;
                //uploading
                while (true) {
                    int length = fileOutStream.read(buf);
                    if (length != -1) {
                        outStream.write(buf, 0, length);
                        outStream.flush();
                        len += length;
                        if(count % 8000==0){
                            Thread.yield();
                        }
                        count++;
                    }else{
                        // len starts at the resume offset and grows by each chunk, so it equals
                        // the file length only if the whole remainder was read. The pause length
                        // follows the size: over 3 MB waits 60 s, over 1 MB waits 45 s, else 10 s;
                        // a 2 MB file waits 45 s.
                        if(len == file.length()){
                            if (len > 3 * 1024 * 1024) {
                                Thread.sleep(60000);
                            } else if (len > 1024 * 1024) {
                                Thread.sleep(45000);
                            } else {
                                Thread.sleep(10000);
                            }
                            break;
                        }else{
                            // incomplete transfer: skip the checksum step
                            return false;
                        }
                    }
                }
                // The first connection is closed here and each reference nulled, so the finally
                // block does not close the same objects again.
                if (fileOutStream != null) {
                    fileOutStream.close();
                    fileOutStream = null;
                }
                if (outStream != null) {
                    outStream.close();
                    outStream = null;
                }
                if (inStream != null) {
                    inStream.close();
                    inStream = null;
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }

                // The Type=2 request identifies the file by its stored bind id when there is one,
                // otherwise by the code from the Type=1 reply.
                String tmpResourceID = resourceID==null?safecode:resourceID;

                Thread.sleep(1000);
                // CRC32 of the whole file, computed after a one-second pause; 0 if the file cannot
                // be read.
                long CRCValue = getFileCRCValue(uploadPath);
                String head1 = "Type=2;Content-Length="+ file.length() + ";" + "filename="+ file.getName() + ";" + "sourceid="+ tmpResourceID + ";CRC-Checksun="+ CRCValue +  "\r\n";

                socket = SocketFactory.getDefault().createSocket();
                // The second connection reuses the same address with 30-second connect and read
                // timeouts.
                socket.connect(serverAddress, 30*1000);
                socket.setSoTimeout(30*1000);

                outStream = socket.getOutputStream();
                outStream.write(head1.getBytes());

                inStream = new PushbackInputStream(socket.getInputStream());
                message = StreamTool.readLine(inStream);
                String[] items1 = message.split(";");
                // The reply must carry a result and a CRC as its first two fields; a non-numeric
                // CRC makes parseLong throw, which ends in false.
                String result = items1[0].substring(items1[0].indexOf("=")+1);
                String newCRCValueStr = items1[1].substring(items1[1].indexOf("=")+1);
                long newCRCValue = Long.parseLong(newCRCValueStr.trim());
                result = result.trim();
                // On yes the database row is deleted even when the CRCs then differ and false is
                // returned.
                if (result.equals("yes")) {
                    dbHelper.delete(file);
                    if (newCRCValue == CRCValue) {
                        return true;
                    } else {
                        return false;
                    }
                }else{
                    return false;
                }
            } catch (Exception e) {
                Log.i(TAG, "Upload " + uploadPath + " fail: " + e.toString());
            } finally {
                try {

                    rollbackSleepPolicy();

                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                    if (fileOutStream != null) {
                        fileOutStream.close();
                        fileOutStream = null;
                    }
                    if (outStream != null) {
                        outStream.close();
                        outStream = null;
                    }
                    if (inStream != null) {
                        inStream.close();
                        inStream = null;
                    }
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when the file does not exist or after an exception was caught above.
        return false;
    }

    /**
     * Streams the whole file through a CRC32 in 128-byte reads and discards the bytes. A read or
     * open failure also returns 0, the same value a file whose CRC is 0 would give.
     */
    public long getFileCRCValue(String filename) {

        CheckedInputStream cis = null;

        try {
            cis = new CheckedInputStream(new FileInputStream(filename),
                    new CRC32());
            byte[] buf = new byte[128];
            // read file content to buf
            while (cis.read(buf) >= 0) {
            }
            return cis.getChecksum().getValue();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                if (cis != null) {
                    cis.close();
                    cis = null;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /*
     * need to call this method under try...finally statement and within the finally
     * block call "rollbackSleepPolicy"
     */
    private synchronized void setSleepPolicy(Context context) {
        // The wake lock is created once per instance and reused by later calls.
        if (SleepPolicy == null) {
            PowerManager powerManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);

            SleepPolicy = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.melrolia.automachine.upload.UploadLog");
        }

        // The flag records that this instance acquired the lock, so rollbackSleepPolicy releases
        // it only after a matching acquire.
        SleepPolicy.acquire();
        m_blPolicyChanged = true;
    }

    private synchronized void rollbackSleepPolicy() {
        // A second call without a new acquire does nothing, because the flag is cleared after the
        // release.
        if (m_blPolicyChanged && SleepPolicy != null) {
            SleepPolicy.release();

            m_blPolicyChanged = false;
        }
    }

    /**
     * Shared by setSleepPolicy and rollbackSleepPolicy; null until the first upload call.
     */
    PowerManager.WakeLock SleepPolicy = null;
    /**
     * isForceUpload is Y when the monitoring preference is none or on and N for anything else,
     * null included. Example:
     * Type=3;Content-Length=2048;CRC-CheckSum=123;filename=a.log;project=p;sw=s;isForceUpload=Y
     * followed by CRLF.
     */
    public synchronized String getType3Message(String project, String sw,UploadFileInfo uploadFileInfo, String isMonitoring){
        StringBuffer buffer = new StringBuffer();
        String isForceUpload;
        if("none".equals(isMonitoring)) {
            isForceUpload = "Y";
        } else if("on".equals(isMonitoring)) {
            isForceUpload = "Y";
        } else {
            isForceUpload = "N";
        }
        return buffer.append("Type=3").append(";").append("Content-Length=").append(uploadFileInfo.ContentLength).append(";").append("CRC-CheckSum=").append(uploadFileInfo.CheckSum).append(";").append("filename=").append(uploadFileInfo.uploadFileName).append(";").append("project=").append(project).append(";").append("sw=").append(sw).append(";").append("isForceUpload=").append(isForceUpload).append("\r\n").toString();
    }

    /**
     * Reads three ';' fields by position, each value taken after its first '='. An unparseable
     * position falls back to 0, so that file is streamed from its start; a reply with fewer than
     * three fields throws to the caller.
     */
    public Type3Response getType3Response(String type3ResponseStr){
        Type3Response type3Response = new Type3Response();
        String[] type3Responses = type3ResponseStr.split(";");
        try{
            type3Response.position = Long.parseLong(type3Responses[0].substring(type3Responses[0].indexOf("=")+1));
        }catch(Exception e){
            e.printStackTrace();
            type3Response.position = 0;
        }
        type3Response.isFinished = type3Responses[1].substring(type3Responses[1].indexOf("=")+1);
        type3Response.isMonitoring = type3Responses[2].substring(type3Responses[2].indexOf("=")+1);
        return type3Response;
    }

    /**
     * The defaults only matter before parsing; getType3Response overwrites every field except
     * resourceID.
     */
    private class Type3Response {
        long position = 0;
        String resourceID = null;
        String isFinished = "N";
        String isMonitoring = "Y";
    }

    /**
     * Joins file.getName() values, not uploadFileName, with commas. Example:
     * Type=4;filename=a.log,b.log followed by CRLF. If every entry has a null file, the null
     * buffer is appended as the text null.
     */
    public synchronized String getType4Message(ArrayList<UploadFileInfo> uploadFileInfoList){
        StringBuffer buffer = new StringBuffer();
        buffer.append("Type=4").append(";").append("filename=");
        StringBuffer uploadFileList = null;
        for (UploadFileInfo uploadFileInfo : uploadFileInfoList) {
            if(uploadFileInfo.file == null){
                continue;
            }
            if(uploadFileList == null) {
                uploadFileList = new StringBuffer();
                uploadFileList.append(uploadFileInfo.file.getName());
                continue;
            }
            uploadFileList.append(",");
            uploadFileList.append(uploadFileInfo.file.getName());
        }
        return buffer.append(uploadFileList).append("\r\n").toString();
    }

    /**
     * Pairs the comma lists in the first two fields by index: name i maps to CRC i. A CRC that is
     * missing or not a number becomes 0, because the index error or parse error is caught inside
     * the loop. A reply with fewer than two fields throws to the caller.
     */
    public Type4Response getType4Response(String type4ResponseStr){
        Type4Response type4Response = new Type4Response();
        String[] type4Responses = type4ResponseStr.split(";");
        if(type4Responses.length > 0) {
            String fileNameListStr = type4Responses[0].substring(type4Responses[0].indexOf("=")+1);
            String CRCCheckSumListStr = type4Responses[1].substring(type4Responses[1].indexOf("=")+1);
            String[] fileList = fileNameListStr.split(",");
            String[] CRCCheckSumList = CRCCheckSumListStr.split(",");
            HashMap<String, Long> checkSumHM = new HashMap<String, Long>();
            for(int i = 0; i < fileList.length; i++){
                Long CRCCheckSumL = 0L;
                try{
                    CRCCheckSumL = Long.parseLong(CRCCheckSumList[i]);
                }catch(Exception e){
                    e.printStackTrace();
                    CRCCheckSumL = 0L;
                }
                checkSumHM.put(fileList[i], CRCCheckSumL);
            }
            type4Response.checkSumHM = checkSumHM;
        }
        return type4Response;
    }

    private class Type4Response {
        HashMap<String, Long> checkSumHM = null;
    }
    // isDMCMonitoring is expected to be on, off or none
    private boolean isUpload(Context context, boolean isMonitoring, String isDMCMonitoring) {
        // When the preference is none, the entry's own monitoring flag decides, and a false flag
        // is also written back to shared preferences as IS_MONITORING_OFF. The DMC on value always
        // uploads, the off value never does, and any other value uploads.
        boolean isUpload = false;
        if("none".equals(isDMCMonitoring)) { 
	            // If DMC is none, fall back to existing isMonitoring value
	            isUpload = isMonitoring;
	            if(!isMonitoring) {
	                new SharedPrefHelper().updateIsMonitoring(context, Settings.IS_MONITORING_OFF);
	            }
        } else if(Settings.IS_DMC_MONITORING_ON.equals(isDMCMonitoring)) {
            isUpload = true;
        } else if(Settings.IS_DMC_MONITORING_OFF.equals(isDMCMonitoring)) {
            isUpload = false;
        } else { // If isDMCMonitoring has other value upload file
            isUpload = true;
        }
        return isUpload;
    }

    /**
    *
    * @return file CRC value
    */
    public long getFileCRCValue(File file) {

       // Same CRC32 computation as the String overload, but opened from a File; it also returns 0
       // on any read or open error.
       CheckedInputStream cis = null;

       try {
           cis = new CheckedInputStream(new FileInputStream(file),
                   new CRC32());
           byte[] buf = new byte[128];
           // read file content to buf
           while (cis.read(buf) >= 0) {
           }
           return cis.getChecksum().getValue();
       } catch (Exception e) {
           e.printStackTrace();
           return 0;
       } finally {
           try {
               if (cis != null) {
                   cis.close();
                   cis = null;
               }
           } catch (Exception e2) {
               e2.printStackTrace();
           }
       }
   }
}
