/*
 * Runs as an Android service that collects files to upload, hands each one to a separate upload
 * service over Messenger messages, and can delete the files afterwards. The file list comes from
 * two places: a start intent's extras, or a scan of a folder and name prefix stored in shared
 * preferences. onStart builds uploadFiles and calls agentStart, which binds to the remote service
 * if needed; once bound, a prepare message carries names, sizes and per-file flags read from a
 * database. The remote side then sends a file descriptor per file, which a worker thread fills
 * from disk; completion messages trigger deletion, and a service-off message stops copying and
 * tears everything down. uploadFiles and completeUploadFiles are shared between the handler and
 * worker threads, and database calls are mostly serialized on mDBLock.
 */
package com.melrolia.UploadAgentService;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.UploadAgentService.data.FileInfo;
import com.melrolia.UploadAgentService.database.UploadLogDBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * onStart is the entry point for work, and onBind gives clients the agent's own Messenger, so
 * every later step is driven by messages handled in uploadHandler.
 */
public class UploadAgent extends Service
{
  protected String TAG = "com.melrolia.UploadAgentService(7.0010.05(Vendor_s))";
  /**
   * The string is used only as a lock object: database helper calls from the handler, the insert
   * thread and the cleanup code synchronize on it so they do not overlap.
   */
  private String mDBLock = "mDBLock";

  /**
   * Byte cap for the combined size of label-prefixed files in the agent folder, enforced by
   * checkBufferedSize; 2000000000 bytes. It is static and not final, so it can be changed at
   * runtime.
   */
  protected static int UPLOAD_BUFFERED_SIZE = 2000000000;

  /**
   * agentStart uses this package and the class name below to build the ComponentName it binds to.
   */
  protected final String UPLOAD_SERVICE_PACKAGE = "com.evenwell.AprUploadService";
  protected final String UPLOAD_SERVICE = "com.melrolia.AprUploadService.service.UploadService";

  /**
   * Keys for the prepare bundle built in GenerateUploadBundle; the remote service reads them from
   * there.
   */
  protected String UPLOAD_AGENT_PACKAGE = "uploadAgentPackage";
  protected String UPLOAD_AGENT = "uploadAgent";

  protected String UPLOAD_IS_FORCE_UPLOAD_TYPE = "uploadType";
  protected String UPLOAD_IS_RESEND_TYPE = "resendType";

  /**
   * Keys read from the start intent's extras in onStart, except UPLOAD_CURRENT_FILE_NAME, which
   * arrives in the remote service's start-write bundle.
   */
  public static final String UPLOAD_IS_FORCE_UPLOAD = "isForceUpload";
  public static final String UPLOAD_IS_RESEND = "isResend";

  public static final String UPLOAD_FOLDER = "uploadFolder";
  public static final String UPLOAD_FILES = "uploadFiles";
  public static final String UPLOAD_IS_DELETE_AFT_COMPLETE = "deleteAftComplete";
  public static final String UPLOAD_SERVICE_NAME = "uploadServiceName";
  public static final String UPLOAD_CURRENT_FILE_NAME = "currentUploadFile";

  public static final String UPLOAD_FILE_NAMES = "uploadFileNames";
  public static final String UPLOAD_SIZES = "uploadSizes";

  protected static final String AGENT_INFO = "agentInfo";

  /**
   * Codes that uploadHandler dispatches on; 99 makes the agent abandon copies and shut down.
   */
  public static final int MSG_AGENT_START = 0;
  public static final int MSG_AGENT_START_WRITE = 1;
  public static final int MSG_AGENT_SERVICE_BOUND = 2;
  public static final int MSG_AGENT_COMPLETE_WRITE = 3;
  public static final int MSG_AGENT_SERVICE_OFF = 99;

  /**
   * Codes sent to the remote service: 100 with the prepare bundle, 101 once a copy thread has
   * started.
   */
  public static final int MSG_SERVICE_PREPARE_TO_READ = 103;
  public static final int MSG_SERVICE_PREPARE_UPLOAD = 100;
  public static final int MSG_SERVICE_START_READ = 101;

  /**
   * Bundle key under which a complete-write message lists the names the remote side finished
   * reading.
   */
  protected String COMPLETE_READ_FILES = "completeReadFiles";
  /**
   * Static, so one flag covers every copy thread; set by MSG_AGENT_SERVICE_OFF and cleared again
   * in onStart and onDestroy.
   */
  private static boolean isAbandon = false;

  /**
   * True between onServiceConnected and an unbind or disconnect; it decides whether agentStart
   * binds or sends at once.
   */
  protected boolean mServiceBound;
  protected Messenger mService = null;
  protected final Messenger mAgent = new Messenger(new uploadHandler());
  /**
   * Pending files, name to size in bytes; null until the first onStart, and entries leave it only
   * in deleteUploadedFiles or when it is cleared.
   */
  protected HashMap<String, Long> uploadFiles = null;
  /**
   * Names whose copy ran to the end and that wait for deletion; every access synchronizes on the
   * list itself because worker threads add to it.
   */
  protected ArrayList<String> completeUploadFiles = new ArrayList();

  protected String uploadFolder = null;
  protected boolean isDeleteAftUpload = false;

  /**
   * Set by ExplorCurrentUploadData from each start-write message, then read by the copy thread to
   * find the source file and its length.
   */
  protected String currentUploadFile = null;
  protected Long currentUploadFileSize = 0L;

  /**
   * Descriptors received with start-write messages, keyed by file name, kept so onAgentServiceOff
   * can close them all.
   */
  private HashMap<String, ParcelFileDescriptor> writeFilesHM = new HashMap();
  protected String ServiceName = "";

  /**
   * The handler sets isAbandon before calling this, so copy loops stop at their next chunk while
   * descriptors are closed, the service is unbound, both maps are emptied and the service stops
   * itself.
   */
  private void onAgentServiceOff()
  {
    Set<String> readFileKeySet = this.writeFilesHM.keySet();
    for (String key : readFileKeySet) {
      ParcelFileDescriptor fd = this.writeFilesHM.get(key);
      try {
        fd.close();
      }
      catch (IOException e)
      {
        Log.i(this.TAG, "exception " + e.toString());
      }
    }
    if (this.mServiceBound) {
      unbindService(this.mConnection);
      this.mServiceBound = false;
    }
    this.writeFilesHM.clear();
    this.uploadFiles.clear();
    stopSelf();
  }

  /**
   * On connect it wraps the binder in a Messenger and queues MSG_AGENT_SERVICE_BOUND to its own
   * handler, so the prepare message goes out from handleMessage with the full uploadFiles map.
   */
  protected ServiceConnection mConnection = new ServiceConnection()
   {
      public void onServiceConnected(ComponentName className, IBinder service)
      {
      Log.i(UploadAgent.this.TAG, "AprUploadAgent ServiceConnection: connect -> package" + className.getPackageName());
      UploadAgent.this.mService = new Messenger(service);
      UploadAgent.this.mServiceBound = true;

      UploadAgent.this.deliverMessage(UploadAgent.this.mAgent, MSG_AGENT_SERVICE_BOUND, null);
    }

    // After a disconnect mService is null, and deliverMessage silently drops anything sent to it
    // until a new connection.
    public void onServiceDisconnected(ComponentName className) {
      UploadAgent.this.mService = null;
      UploadAgent.this.mServiceBound = false; }  } ;

  /**
   * When already bound the prepare message is sent at once; otherwise binding with
   * BIND_AUTO_CREATE starts the remote service if needed and the prepare follows from the bound
   * message.
   */
  public void agentStart(HashMap<String, Long> files) { if (this.mServiceBound) {
      Log.i(this.TAG, "agentStart: mserviceBound: true");
      sendPrepareUploadFiles(files);
    } else {
      Log.i(this.TAG, "agentStart: mserviceBound: false");
      ComponentName cn = new ComponentName(this.UPLOAD_SERVICE_PACKAGE, this.UPLOAD_SERVICE);

      // The files argument is not used on this path. Once connected, the whole uploadFiles map is
      // sent instead.
      bindService(new Intent().setComponent(cn), this.mConnection, Context.BIND_AUTO_CREATE);
    } }

  /**
   * Does nothing while unbound; the agent's service class name comes from shared preferences and
   * is "N/A" when never stored.
   */
  public void sendPrepareUploadFiles(HashMap<String, Long> files)
  {
    if (!this.mServiceBound)
      return;
    // The bundle always describes the map passed in; the first call after binding passes
    // uploadFiles, a later direct call passes only the newly requested files.
    Bundle bdl = GenerateUploadBundle(this.uploadFolder, files, getServiceClassName(getApplicationContext()));

    deliverMessage(this.mService, MSG_SERVICE_PREPARE_UPLOAD, bdl);
  }

  /**
   * Fills four parallel arrays in the map's key order, so index i in names, sizes, force flags and
   * resend flags describes the same file; for example {a=10, b=20} in that order gives names [a,
   * b] and sizes [10, 20]. With a null map only the folder key is put.
   */
  protected Bundle GenerateUploadBundle(String folder, HashMap<String, Long> files, String serviceName)
  {
    Bundle bundle = new Bundle();
    CharSequence[] fileName = null;
    long[] fileSize = null;
    boolean[] isForceUpList = null;
    boolean[] isResendUpList = null;
    int index = 0;

    bundle.putString(UPLOAD_FOLDER, folder);

    if (files != null) {
      UploadLogDBHelper dbHelper = new UploadLogDBHelper(getApplicationContext());

      Set readFileKeySet = files.keySet();
      Iterator keyIt = readFileKeySet.iterator();

      fileName = new CharSequence[files.size()];
      fileSize = new long[files.size()];
      isForceUpList = new boolean[files.size()];
      isResendUpList = new boolean[files.size()];

      while (keyIt.hasNext()) {
        String key = (String)keyIt.next();
        long value = files.get(key);
        fileName[index] = key;
        fileSize[index] = value;
        FileInfo fI = null;
        // Any exception from the lookup or from reading fI in the log line, including a null
        // result, lands in the catch below, so a database problem never drops a file from the
        // arrays.
        try
        {
          synchronized (this.mDBLock) {
            fI = dbHelper.getFileInfo(key);
          }

          Log.i(this.TAG, "GenerateUploadBundle: getFileInfo(" + key + ")= isForceUpload: " + fI.isForceUpload + " isResend: " + fI.isResend);
        }
        catch (Exception e)
        {
          Log.i(this.TAG, "GenerateUploadBundle: Exception Happen when isForceUploadFile(" + key + ") Msg: " + e.toString());
          // A default-constructed FileInfo supplies the flags for a file whose row could not be
          // read.
          fI = new FileInfo();
        }

        isForceUpList[index] = fI.isForceUpload;
        isResendUpList[index] = fI.isResend;
        index++;
      }
      // The helper is opened once per bundle and closed after all lookups.
      dbHelper.close();

      bundle.putCharSequenceArray(UPLOAD_FILE_NAMES, fileName);
      bundle.putLongArray(UPLOAD_SIZES, fileSize);
      bundle.putString(UPLOAD_AGENT_PACKAGE, getApplicationContext().getPackageName());
      bundle.putString(UPLOAD_AGENT, serviceName);
      bundle.putBooleanArray(UPLOAD_IS_FORCE_UPLOAD_TYPE, isForceUpList);
      bundle.putBooleanArray(UPLOAD_IS_RESEND_TYPE, isResendUpList);
    }
    return bundle;
  }

  /**
   * A name that is not in uploadFiles leaves currentUploadFileSize null; a null bundle leaves both
   * fields unchanged.
   */
  protected void ExplorCurrentUploadData(Bundle bundle)
  {
    if (bundle != null)
    {
      this.currentUploadFile = (String)bundle.getCharSequence(UPLOAD_CURRENT_FILE_NAME);
      this.currentUploadFileSize = this.uploadFiles.get(this.currentUploadFile);
    }
  }

  /**
   * With deletion off nothing here shrinks uploadFiles, so the service stops itself only if the
   * map was already empty or deletion removed every pending file.
   */
  public void onCompleteWrite(CharSequence[] completeReadFiles) {
    if (this.isDeleteAftUpload)
    {
      deleteUploadedFiles(completeReadFiles);
    }
    int len = this.uploadFiles.size();

    if (len == 0) {
      Log.i(this.TAG, "onCompleteWrite");
      stopSelf();
    }
  }

  /**
   * Clients and the remote service talk to this agent only through the Messenger built on
   * uploadHandler.
   */
  public IBinder onBind(Intent intent)
  {
    return this.mAgent.getBinder();
  }

  /**
   * Copies in 256-byte chunks until the bytes counted reach length or isAbandon is set; the flag
   * is checked before each read. For a 1000-byte file the reads return 256, 256, 256 and 232, size
   * reaches 1000 and the loop ends.
   */
  protected void streamCopy(InputStream in, OutputStream out, Long length) throws IOException
  {
    byte[] buffer = new byte[256];

    int size = 0;

    while (size < length)
    {
      if (isAbandon) {
        break;
      }
      int len = in.read(buffer);

      size += len;
      out.write(buffer, 0, len);
    }

    Log.i(this.TAG, "streamCopy() isAbandon: " + isAbandon);
  }

  /**
   * Two paths follow: a start intent with extras merges requested files and folder files, and one
   * without extras rebuilds the list from the configured folder only.
   */
  public void onStart(Intent intent, int startId)
  {
    super.onStart(intent, startId);

    // Cleared so that a service-off from an earlier run does not cut short copies started by this
    // request.
    isAbandon = false;
    Context context = getApplicationContext();

    // The folder trim runs only while unbound, so it never deletes files during an active session
    // with the remote service.
    if (!this.mServiceBound)
    {
      checkBufferedSize(context);
    }

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.melrolia.AprUploadAgent.UPLOAD_FILE");

    if ((intent != null) && 
      (intent.getExtras() != null))
    {
      // A missing folder extra leaves an empty folder string, which is then used as the parent for
      // every source and delete path.
      if (intent.getExtras().get(UPLOAD_FOLDER) != null)
        this.uploadFolder = ((String)intent.getExtras().get(UPLOAD_FOLDER));
      else {
        this.uploadFolder = "";
      }
      // Without these extras a request is not forced and is resent; both values go only to the
      // database rows written by InsertDataRuner.
      boolean isForceUpload = false;
      boolean isResendUpload = true;

      if (intent.getExtras().get(UPLOAD_IS_FORCE_UPLOAD) != null) {
        isForceUpload = ((Boolean)intent.getExtras().get(UPLOAD_IS_FORCE_UPLOAD)).booleanValue();
      }
      Log.i(this.TAG, "onStart: isForceUpload: " + isForceUpload);

      if (intent.getExtras().get(UPLOAD_IS_RESEND) != null) {
        isResendUpload = ((Boolean)intent.getExtras().get(UPLOAD_IS_RESEND)).booleanValue();
      }
      Log.i(this.TAG, "onStart: isResend: " + isResendUpload);
      HashMap sendFileHM;
      if (intent.getExtras().get(UPLOAD_FILES) != null)
      {
        sendFileHM = (HashMap)intent.getExtras().get(UPLOAD_FILES);
        // Existing entries keep their sizes and only new names are added; the worker gets a
        // separate copy so that the folder scan below, which adds to sendFileHM, does not change
        // the map it iterates.
        if ((this.uploadFiles != null) && (this.uploadFiles.size() > 0))
        {
          Set set = sendFileHM.keySet();
          Iterator it = set.iterator();
          while (it.hasNext()) {
            String fileName = (String)it.next();
            Long fileSize = (Long)sendFileHM.get(fileName);
            if (!this.uploadFiles.containsKey(fileName)) {
              this.uploadFiles.put(fileName, fileSize);
            }
          }
          InsertDataRuner IDR = new InsertDataRuner();
          IDR.sendFileHM = copySendFileHM(sendFileHM);
          IDR.isForceUpload = isForceUpload;
          IDR.isResend = isResendUpload;
          new Thread(IDR).start();
        } else {
          // Here uploadFiles and sendFileHM are the same map, so the folder scan below puts each
          // name into one map twice.
          this.uploadFiles = sendFileHM;
          InsertDataRuner IDR = new InsertDataRuner();
          IDR.sendFileHM = copySendFileHM(sendFileHM);
          IDR.isForceUpload = isForceUpload;
          IDR.isResend = isResendUpload;
          new Thread(IDR).start();
        }
      }
      else {
        // Without a file list only files found by the folder scan are sent.
        sendFileHM = new HashMap();
        this.uploadFiles = new HashMap();
      }
      // The scan runs only when both preference values are set, and adds prefix-matching files not
      // yet pending; it happens after the database copy was taken, so no row is inserted for these
      // files here.
      String folderPath = getAgentUploadFolder(context);
      String pattern = getAgentLabel(context);
      if ((!"N/A".equals(folderPath)) && (!"N/A".equals(pattern))) {
        File folder = new File(folderPath);
        if (folder.exists()) {
          File[] files = folder.listFiles();
          if (files.length > 0) {
            for (File file : files) {
              if ((!file.getName().startsWith(pattern)) || 
                (this.uploadFiles.containsKey(file.getName()))) continue;
              this.uploadFiles.put(file.getName(), file.length());
              sendFileHM.put(file.getName(), file.length());
            }
          }
        }
      }

      // On this path deletion after upload is off unless the extra asks for it; the no-extras path
      // below always turns it on.
      if (intent.getExtras().get(UPLOAD_IS_DELETE_AFT_COMPLETE) != null)
        this.isDeleteAftUpload = ((Boolean)intent.getExtras().get(UPLOAD_IS_DELETE_AFT_COMPLETE)).booleanValue();
      else {
        this.isDeleteAftUpload = false;
      }
      Log.i(this.TAG, "onStart: agentStart()");
      // If binding is still needed, the files passed here are not what gets sent; the bound
      // message sends all of uploadFiles.
      agentStart(sendFileHM);
    }
    else {
      Log.i(this.TAG, "onStart: Start by AM");
      // This path replaces uploadFiles with a fresh map and points uploadFolder at the configured
      // folder, so any earlier pending list is dropped.
      String folderPath = getAgentUploadFolder(context);
      String pattern = getAgentLabel(context);

      if ((!"N/A".equals(folderPath)) && (!"N/A".equals(pattern))) {
        File folder = new File(folderPath);
        if (folder.exists()) {
          File[] files = folder.listFiles();
          if (files.length > 0) {
            this.uploadFolder = folderPath;
            this.uploadFiles = new HashMap();
            for (File file : files) {
              if (file.getName().startsWith(pattern)) {
                this.uploadFiles.put(file.getName(), file.length());
              }
            }
            if (this.uploadFiles.size() > 0) {
              Log.i(this.TAG, "onStart: agentStart()");
              // Files found this way are always deleted once the remote service reports them read.
              this.isDeleteAftUpload = true;
              agentStart(this.uploadFiles);
            } else {
              Log.i(this.TAG, "onStart: Start by AM: No File need to Upload");
            }
          }
          else
          {
            Log.i(this.TAG, "onStart: Start by AM: No File in Folder");
          }
        } else {
          Log.i(this.TAG, "onStart: Start by AM: folder(" + folder + ") is not exists");
        }
      }
      else {
        Log.i(this.TAG, "onStart: Start by AM: No Default Upload Folder and Label");
      }
    }
  }
  /**
   * Unbinding is wrapped so a failure there is only logged and the flag and pending list are still
   * reset.
   */
  public void onDestroy() {
    super.onDestroy();
    Log.i(this.TAG, "onDestroy()");
    if (this.mServiceBound)
    {
      try
      {
        unbindService(this.mConnection);
      }
      catch (Exception e)
      {
        Log.i(this.TAG, "onDestroy:unbindService() Msg: " + e.toString());
      }
      this.mServiceBound = false;
    }
    isAbandon = false;
    if (this.uploadFiles != null)
      this.uploadFiles.clear();
  }

  /**
   * A null target is ignored; arg1 and arg2 are zero and the bundle is attached only when present.
   * A RemoteException drops the message after printing the trace.
   */
  public void deliverMessage(Messenger who, int what, Bundle bdl)
  {
    if (who != null)
    {
      Message msg = Message.obtain(null, what, 0, 0);
      try
      {
        if (bdl != null) {
          msg.setData(bdl);
        }
        who.send(msg);
      }
      catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * A new helper is created on each call; nothing is cached here.
   */
  public static IUploadAgent getUploadAgent(Context context) {
    return new UploadAgentHelper(context);
  }

  /**
   * With a name list each named file is deleted and, on success, removed from uploadFiles,
   * completeUploadFiles and the database; with null every name in completeUploadFiles is handled.
   * Both modes then sweep database rows whose file no longer exists.
   */
  protected void deleteUploadedFiles(CharSequence[] completeReadFiles)
  {
    Context context = getApplicationContext();
    UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
    Log.i(this.TAG, "folderPath: " + this.uploadFolder);

    if (completeReadFiles != null) {
      for (int i = 0; i < completeReadFiles.length; i++) {
        String fileName = (String)completeReadFiles[i];
        File file = new File(this.uploadFolder, fileName);
        Log.i(this.TAG, "deleteFile(bundle): " + file.getAbsolutePath());
        // The && skips file.delete() when the path resolves outside the upload folder, so a name
        // such as "../x" is never deleted; a failed delete leaves the file pending.
        boolean isDelete = isInUploadFolder(file) && file.delete();
        if (isDelete) {
          this.uploadFiles.remove(fileName);

          synchronized (this.completeUploadFiles)
          {
            this.completeUploadFiles.remove(fileName);
          }
          try
          {
            synchronized (this.mDBLock) {
              dbHelper.deleteUploadFileInfo(fileName);
            }
          }
          catch (Exception e)
          {
            Log.i(this.TAG, "deleteUploadedFiles: Exception Happen when dbHelper.deleteForceUploadFile(" + fileName + ") Msg: " + e.toString());
          }
        }
        Log.i(this.TAG, "isDelete: " + isDelete);
      }
    } else {
      // Names are collected under the list's lock and removed from the database after it is
      // released, so copy threads adding to completeUploadFiles do not wait on database work.
      ArrayList removeFile = new ArrayList();
      synchronized (this.completeUploadFiles) {
        if ((this.completeUploadFiles != null) && (this.completeUploadFiles.size() > 0)) {
          Iterator iterator = this.completeUploadFiles.iterator();
          while (iterator.hasNext()) {
            String key = (String)iterator.next();
            File file = new File(this.uploadFolder, key);
            Log.i(this.TAG, "deleteFile: " + file.getAbsolutePath());
            boolean isDelete = isInUploadFolder(file) && file.delete();
            if (isDelete) {
              this.uploadFiles.remove(key);
              removeFile.add(key);
            }
            Log.i(this.TAG, "isDelete: uploadFiles" + isDelete);
          }
          // Every name is cleared, including ones whose delete failed; those stay in uploadFiles
          // but are no longer queued for deletion.
          this.completeUploadFiles.clear();
        }
      }
      Iterator iterator = removeFile.iterator();
      while (iterator.hasNext()) {
        String key = (String)iterator.next();
        try {
          synchronized (this.mDBLock) {
            dbHelper.deleteUploadFileInfo(key);
          }
        }
        catch (Exception e) {
          Log.i(this.TAG, "deleteUploadedFiles completeReadFiles is null: Exception happen when dbHelper.deleteForceUploadFile(" + key + ") Msg: " + e.toString());
        }
      }
    }
    // drop database entries whose files no longer exist
    List dbList = new ArrayList();
    // If reading the list fails, dbList stays empty and the sweep below removes nothing.
    try {
      synchronized (this.mDBLock) {
        dbList = dbHelper.getUploadFileList();
      }
    }
    catch (Exception e)
    {
      Log.i(this.TAG, "getUploadFileList: " + e.toString());
    }
    Iterator iterator = dbList.iterator();
    while (iterator.hasNext()) {
      String dbName = (String)iterator.next();
      File file = new File(this.uploadFolder, dbName);
      if (!file.exists()) {
        try {
          synchronized (this.mDBLock) {
            dbHelper.deleteUploadFileInfo(dbName);
          }
        }
        catch (Exception e) {
          Log.i(this.TAG, "Msg: deleteUploadFileInfo: " + e.toString());
        }
      }
    }
    dbHelper.close();
    Log.i(this.TAG, "deleteUploadedFiles: uploadFiles.size()" + this.uploadFiles.size());
  }

  /**
   * Compares canonical paths, so ".." parts and links are resolved before the check. The trailing
   * separator keeps a folder "/a/up" from matching "/a/up2/f". An IOException returns false, so
   * the caller leaves the file alone.
   */
  private boolean isInUploadFolder(File file)
  {
    try {
      String base = new File(this.uploadFolder, "").getCanonicalPath();
      if (!base.endsWith(File.separator)) {
        base = base + File.separator;
      }
      return file.getCanonicalPath().startsWith(base);
    }
    catch (IOException e) {
      Log.i(this.TAG, "isInUploadFolder: " + e.toString());
      return false;
    }
  }

  protected String getAgentLabel(Context context)
  {
    // With MODE_MULTI_PROCESS, values written by another process are read again. The default
    // "N/A" marks an unset key.
    SharedPreferences agentInfo = context.getSharedPreferences(AGENT_INFO, Context.MODE_MULTI_PROCESS);

    return agentInfo.getString("agent_label", "N/A");
  }

  /**
   * Same preference file as getAgentLabel; "N/A" means no folder was configured.
   */
  protected String getAgentUploadFolder(Context context) {
    SharedPreferences agentInfo = context.getSharedPreferences(AGENT_INFO, Context.MODE_MULTI_PROCESS);

    return agentInfo.getString("upload_folder", "N/A");
  }

  /**
   * Sent in the prepare bundle under UPLOAD_AGENT.
   */
  protected String getServiceClassName(Context context) {
    SharedPreferences agentInfo = context.getSharedPreferences(AGENT_INFO, Context.MODE_MULTI_PROCESS);

    return agentInfo.getString("service_class_name", "N/A");
  }

  /**
   * Groups the label-prefixed files by last-modified time and sums their sizes. Within the cap, it
   * deletes files older than 90 days whose names contain an entry of prefix; over the cap, it
   * deletes whole age groups from oldest up until the deleted bytes exceed the excess. Database
   * rows go with each deleted file.
   */
  private void checkBufferedSize(Context context)
  {
    String folderPath = getAgentUploadFolder(context);
    File folder = new File(folderPath);

    Date currentDate = new Date();
    long currentMilliSeconds = currentDate.getTime();
    Set<String> prefix = new HashSet<String>();
    prefix.add("STB");
    if (folder.exists()) {
      File[] files = folder.listFiles();
      Map dirMap = new LinkedHashMap();
      List timeList = new ArrayList();
      long totalFileSize = 0L;
      String pattern = getAgentLabel(context);
      // group the agent's files by modification time
      for (File file : files) {
        if (file.getName().startsWith(pattern)) {
          long lastModified = file.lastModified();
          // timeList keeps each modification time once, and dirMap maps that time to every file
          // sharing it, so files with equal times are handled together.
          if (!timeList.contains(lastModified)) {
            timeList.add(lastModified);
          }
          totalFileSize += file.length();
          if (dirMap.containsKey(lastModified)) {
            LinkedList sameTimeFiles = (LinkedList)dirMap.get(lastModified);
            sameTimeFiles.add(file);
            dirMap.put(lastModified, sameTimeFiles);
          }
          else {
            LinkedList sameTimeFiles = new LinkedList();
            sameTimeFiles.add(file);
            dirMap.put(lastModified, sameTimeFiles);
          }
        }
      }
      LongComparator longComparator = new LongComparator();
      Log.i(this.TAG, "totalFileSize: " + totalFileSize);
      if (totalFileSize <= UPLOAD_BUFFERED_SIZE) {
        UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
        try
        {
          // Sorting ascending puts the oldest times first for both branches.
          Collections.sort(timeList, longComparator);
        }
        catch (IllegalArgumentException e)
        {
          Log.i(this.TAG, "Collections.sort(timeList, longComparator): " + e.toString());
        }
        // 90 days in milliseconds
        Long fileReservedTime = 7776000000L;
        for (Iterator timeIt = timeList.iterator(); timeIt.hasNext(); ) { long key = ((Long)timeIt.next()).longValue();
          LinkedList<File> sameTimeFiles = (LinkedList<File>)dirMap.get(key);
          // Age in milliseconds; a file modified 100 days ago has age 8640000000, above the limit,
          // so it is deleted if its name matches.
          Long fileTime = currentMilliSeconds - key;

          for (File file : sameTimeFiles) {
            if (fileTime > fileReservedTime)
            {
              for (String type : prefix) {
                if (file.getName().contains(type)) {
                  try
                  {
                    dbHelper.delete(file);
                    dbHelper.deleteUploadFileInfo(file.getName());
                  }
                  catch (Exception e) {
                    Log.i(this.TAG, "checkBufferedSize:dbHelper.deleteForceUploadFile(" + file.getName() + ") Msg: " + e.toString());
                  }
                  file.delete();
                }
              }
            }
          }
        }
        dbHelper.close();
      } else {
        // over the buffer limit: delete the oldest files until enough space is freed
        Long diffSize = totalFileSize - UPLOAD_BUFFERED_SIZE;
        Log.i(this.TAG, "diffSize: " + diffSize);
        UploadLogDBHelper dbHelper = new UploadLogDBHelper(context);
        Collections.sort(timeList, longComparator);
        Long deleteSize = 0L;
        for (Iterator timeIt = timeList.iterator(); timeIt.hasNext(); ) { long key = ((Long)timeIt.next()).longValue();
          LinkedList<File> sameTimeFiles = (LinkedList<File>)dirMap.get(key);
          for (File file : sameTimeFiles) {
            // The check comes before each delete, so the file that pushes deleteSize past the
            // excess is still deleted and the loop stops after it.
            if (deleteSize > diffSize)
              break;
            deleteSize = deleteSize + file.length();
            Log.i(this.TAG, "Delete: " + file.getName());
            try {
              synchronized (this.mDBLock) {
                dbHelper.deleteUploadFileInfo(file.getName());
              }
            }
            catch (Exception e)
            {
              Log.i(this.TAG, "checkBufferedSize: Exception Happen when dbHelper.deleteForceUploadFile(" + file.getName() + ") Msg: " + e.toString());
            }

            file.delete();
          }
          // Stops the outer loop too, so newer time groups are kept once enough bytes are freed.
          if (deleteSize > diffSize)
            break;
        }
        dbHelper.close();
      }
    }
  }
  /**
   * Builds a new map with the same name and size entries; a null map gives null.
   */
  private HashMap<String, Long> copySendFileHM(HashMap<String, Long> sendFileHM) {
    if (sendFileHM != null) {
      HashMap copyHM = new HashMap();
      Set set = sendFileHM.keySet();
      Iterator it = set.iterator();
      while (it.hasNext()) {
        String fileName = (String)it.next();
        Long fileSize = sendFileHM.get(fileName);
        copyHM.put(fileName, fileSize);
      }
      return copyHM;
    }
    return null;
  }

  /**
   * Created in a field initializer, so it runs on the looper of the thread that built the service,
   * and every message case runs there one at a time.
   */
  class uploadHandler extends Handler
  {
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
      default:
        super.handleMessage(msg);
        break;
      case MSG_AGENT_SERVICE_OFF:
        Log.i(UploadAgent.this.TAG, "handleMessage: MSG_AGENT_SERVICE_OFF");
        // Set before teardown so running copy threads stop at their next chunk.
        UploadAgent.isAbandon = true;
        UploadAgent.this.onAgentServiceOff();
        break;
      case MSG_AGENT_START:
        break;
      case MSG_AGENT_SERVICE_BOUND:
        // The whole pending map is sent, so files added while binding are included.
        UploadAgent.this.sendPrepareUploadFiles(UploadAgent.this.uploadFiles);
        break;
      case MSG_AGENT_START_WRITE:
        Log.i(UploadAgent.this.TAG, "handleMessage: MSG_AGENT_START_WRITE");
        // A start-write message is ignored unless it carries a ParcelFileDescriptor, pending files
        // exist and a data bundle is present.
        if ((msg.obj == null) || (!(msg.obj instanceof ParcelFileDescriptor)) || (UploadAgent.this.uploadFiles == null) || (UploadAgent.this.uploadFiles.size() <= 0) || 
          (msg.getData() == null)) break;
        UploadAgent.this.ExplorCurrentUploadData(msg.getData());

        UploadAgent.WriteFileDescriptor readFd = new UploadAgent.WriteFileDescriptor();
        // Keyed by file name so onAgentServiceOff can close it; a second message for the same name
        // replaces the earlier entry.
        UploadAgent.this.writeFilesHM.put(UploadAgent.this.currentUploadFile, (ParcelFileDescriptor)msg.obj);
        readFd.writeFileDescriptor = UploadAgent.this.writeFilesHM.get(UploadAgent.this.currentUploadFile);
        new Thread(readFd).start();
        // Sent right after the copy thread starts, telling the remote service to begin reading
        // from the descriptor.
        UploadAgent.this.deliverMessage(UploadAgent.this.mService, MSG_SERVICE_START_READ, null);
        break;
      case MSG_AGENT_COMPLETE_WRITE:
        // getData() creates an empty bundle if none was set; a message without the key means null,
        // which deletes everything in completeUploadFiles.
        Bundle bundle = msg.getData();
        if (bundle.containsKey(UploadAgent.this.COMPLETE_READ_FILES)) {
          CharSequence[] readFiles = bundle.getCharSequenceArray(UploadAgent.this.COMPLETE_READ_FILES);
          UploadAgent.this.onCompleteWrite(readFiles);
        } else {
          UploadAgent.this.onCompleteWrite(null);
        }
        break;
      }
    }
  }

  /**
   * Copies the current upload file into a received descriptor on its own thread, only if the file
   * exists inside the upload folder, and then closes the descriptor and both streams.
   */
  class WriteFileDescriptor
    implements Runnable
  {
    public ParcelFileDescriptor writeFileDescriptor;

    WriteFileDescriptor()
    {
    }

    public void run()
    {
      if ((this.writeFileDescriptor != null) && (this.writeFileDescriptor.getFileDescriptor() != null))
      {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean isCopied = false;
        try
        {
          if ((UploadAgent.this.currentUploadFile != null) && (new File(UploadAgent.this.uploadFolder, UploadAgent.this.currentUploadFile).exists()) && 
            (UploadAgent.this.isInUploadFolder(new File(UploadAgent.this.uploadFolder, UploadAgent.this.currentUploadFile))))
          {
            fis = new FileInputStream(new File(UploadAgent.this.uploadFolder, UploadAgent.this.currentUploadFile));

            fos = new FileOutputStream(this.writeFileDescriptor.getFileDescriptor());

            UploadAgent.this.streamCopy(fis, fos, UploadAgent.this.currentUploadFileSize);
            // Reached only when streamCopy returns normally; an exception skips it and leaves
            // isCopied false, as does an abandoned copy.
            isCopied = !UploadAgent.isAbandon;
          }
        }
        catch (IOException e)
        {
          // Exceptions without a message are logged with each stack frame so the failing call can
          // be found.
          if (e.getMessage() != null)
            Log.i(UploadAgent.this.TAG, "(186): " + e.getMessage());
          else {
            Log.i(UploadAgent.this.TAG, "(188): " + e.toString());
            e.printStackTrace();
            StackTraceElement[] set = e.getStackTrace();
            if (set != null) {
              for (int i = 0; i < set.length; i++)
                Log.i(UploadAgent.this.TAG, "at: " + set[i].getFileName() + " " + set[i].getClassName() + " " + set[i].getMethodName() + " " + set[i]
                  .getLineNumber());
            }
            Log.i(UploadAgent.this.TAG, "(196): " + e.toString());
          }
        }
        catch (Exception e)
        {
          if (e.getMessage() != null)
            Log.i(UploadAgent.this.TAG, "(204): " + e.getMessage());
          else {
            Log.i(UploadAgent.this.TAG, "(206): " + e.toString());
          }
        }
        finally
        {
          // the file is marked as handled only when the copy ran to its end
          if (isCopied) {
            synchronized (UploadAgent.this.completeUploadFiles) {
              Log.i(UploadAgent.this.TAG, "add to completeUploadFiles: " + UploadAgent.this.currentUploadFile);
              UploadAgent.this.completeUploadFiles.add(UploadAgent.this.currentUploadFile);
            }
          }
          try
          {
            // The descriptor and streams are closed whether or not the copy succeeded; an
            // IOException while closing is only logged.
            this.writeFileDescriptor.close();
            if (fis != null)
              fis.close();
            if (fos != null) {
              fos.flush();
              fos.close();
            }
          }
          catch (IOException e)
          {
            if (e.getMessage() != null)
              Log.i(UploadAgent.this.TAG, "(226): " + e.getMessage());
            else
              Log.i(UploadAgent.this.TAG, "(229): " + e.toString());
          }
        }
      }
      Log.i(UploadAgent.this.TAG, "Thread Stop(" + UploadAgent.this.currentUploadFile + ")");
    }
  }

  /**
   * Orders times ascending for the sorts in checkBufferedSize.
   */
  private class LongComparator
    implements Comparator<Long>
  {
    public LongComparator()
    {
    }

    public int compare(Long lhs, Long rhs)
    {
      if (lhs == rhs)
        return 0;
      if (lhs > rhs) {
        return 1;
      }
      return -1;
    }
  }

  /**
   * Writes one database row per requested file with the request's force and resend flags; it holds
   * mDBLock for the whole loop, so GenerateUploadBundle lookups wait until these inserts end.
   */
  class InsertDataRuner implements Runnable {
    private HashMap<String, Long> sendFileHM = null;
    boolean isForceUpload = false;
    boolean isResend = true;

     InsertDataRuner() {
    }
    public void run() {
      if (this.sendFileHM != null)
        synchronized (UploadAgent.this.mDBLock) {
          UploadLogDBHelper dbHelper = new UploadLogDBHelper(UploadAgent.this.getApplicationContext());

          Set set = this.sendFileHM.keySet();
          Iterator it = set.iterator();
          while (it.hasNext()) {
            String fileName = (String)it.next();

            try
            {
              // A failed insert is logged and the loop moves on to the next file.
              dbHelper.insertUploadFileInfo(fileName, this.isForceUpload, this.isResend);
              Log.i(UploadAgent.this.TAG, "InsertDataRuner: fileName: " + fileName + " isForceUpload: " + this.isForceUpload + " isResend: " + this.isResend);
            }
            catch (Exception e) {
              Log.i(UploadAgent.this.TAG, "Exception Happen in (InsertDataRuner) dbHelper.insertForceUpload(" + fileName + ") Message: " + e.toString());
            }
            dbHelper.close();
          }
        }
    }
  }
}
