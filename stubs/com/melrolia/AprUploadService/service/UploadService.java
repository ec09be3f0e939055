package com.melrolia.AprUploadService.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor upload service (com.evenwell.AprUploadService /
 * com.melrolia.AprUploadService.service.UploadService) that the upload agent binds. On the
 * agent's prepare message (100) it binds back to the agent named in it, then for one file after
 * another hands the agent the write end of a pipe (1), reads the file's bytes once the agent says
 * it writes (101), and at the end reports the files it read whole (3). Its binder goes to
 * bindService through Robolectric.
 */
public class UploadService extends Handler {
    public static final ComponentName COMPONENT = new ComponentName(
            "com.evenwell.AprUploadService", "com.melrolia.AprUploadService.service.UploadService");
    private static final long READ_TIMEOUT_MS = 10000;

    /** The bytes read of each file, by name. */
    public final Map<String, byte[]> received = new HashMap<String, byte[]>();
    /** The force-upload flag that the agent gave each file. */
    public final Map<String, Boolean> forceUpload = new HashMap<String, Boolean>();
    /** Set once the files of the last prepare message are reported complete. */
    public volatile boolean complete;

    private final Context mContext;
    private final Messenger mMessenger = new Messenger(this);
    private Messenger mAgent;
    private CharSequence[] mNames;
    private long[] mSizes;
    private int mNext;
    private ParcelFileDescriptor mReadEnd;

    public UploadService(Context context) {
        super(Looper.getMainLooper());
        mContext = context;
    }

    public IBinder getBinder() {
        return mMessenger.getBinder();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 100) {
            Bundle data = msg.getData();
            mNames = data.getCharSequenceArray("uploadFileNames");
            mSizes = data.getLongArray("uploadSizes");
            boolean[] force = data.getBooleanArray("uploadType");
            for (int i = 0; i < mNames.length; i++) {
                forceUpload.put(mNames[i].toString(), force[i]);
            }
            mNext = 0;
            Intent agent = new Intent().setComponent(new ComponentName(
                    data.getString("uploadAgentPackage"), data.getString("uploadAgent")));
            mContext.bindService(agent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    mAgent = new Messenger(binder);
                    askNextFile();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mAgent = null;
                }
            }, Context.BIND_AUTO_CREATE);
        } else if (msg.what == 101) {
            final String name = mNames[mNext].toString();
            final long size = mSizes[mNext];
            new Thread(() -> {
                byte[] bytes = readFile(mReadEnd, size);
                post(() -> {
                    received.put(name, bytes);
                    mNext++;
                    askNextFile();
                });
            }).start();
        }
    }

    private void askNextFile() {
        try {
            if (mNext < mNames.length) {
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                mReadEnd = pipe[0];
                Message msg = Message.obtain(null, 1, pipe[1]);
                msg.getData().putCharSequence("currentUploadFile", mNames[mNext]);
                mAgent.send(msg);
                return;
            }
            List<CharSequence> whole = new ArrayList<CharSequence>();
            for (int i = 0; i < mNames.length; i++) {
                byte[] bytes = received.get(mNames[i].toString());
                if (bytes != null && bytes.length == mSizes[i]) {
                    whole.add(mNames[i]);
                }
            }
            Message msg = Message.obtain(null, 3);
            msg.getData().putCharSequenceArray("completeReadFiles",
                    whole.toArray(new CharSequence[0]));
            mAgent.send(msg);
            complete = true;
        } catch (IOException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads size bytes, or what came within the time limit. A pipe may show its end before the
     * writer is done, so reading goes on until size bytes are in.
     */
    private static byte[] readFile(ParcelFileDescriptor readEnd, long size) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + READ_TIMEOUT_MS;
        byte[] buffer = new byte[4096];
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(readEnd)) {
            while (bytes.size() < size && System.currentTimeMillis() < deadline) {
                int count = in.read(buffer);
                if (count > 0) {
                    bytes.write(buffer, 0, count);
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (IOException | InterruptedException e) {
            // what was read so far stands
        }
        return bytes.toByteArray();
    }
}
