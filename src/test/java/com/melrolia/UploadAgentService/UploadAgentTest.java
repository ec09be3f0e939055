/*
 * Runs the upload agent under Robolectric against a settings provider, a local upload server and a
 * messenger-based upload service, checking consent, hand-off, self upload and buffer trimming.
 * Each test takes the agent from UploadAgent.getUploadAgent, creates files in its own folder under
 * the app's files directory and idles the main looper by hand. startAgent plays the host side: it
 * picks up the service start that startAgentUpload issued, wires the agent's bindings and delivers
 * the start command. Tests that reach the server swap the process-wide default SSLContext for the
 * server's client context and restore it in finally.
 */
package com.melrolia.UploadAgentService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import com.melrolia.AprUploadService.provider.SettingProvider;
import com.melrolia.AprUploadService.service.UploadService;
import com.melrolia.UploadAgentService.data.UploadFileInfo;
import com.melrolia.UploadAgentService.upload.UploadLog;
import com.melrolia.UploadAgentService.util.Util;
import com.melrolia.aprserver.AprUploadServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadAgentTest {
    /**
     * One day in milliseconds, 86,400,000, used to back-date file modification times.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test fetches the agent anew for the same
     * application.
     */
    private final IUploadAgent mAgent = UploadAgent.getUploadAgent(mApp);

    @Test
    public void consentFollowsTheSettingsProvider() {
        assertFalse(mAgent.isUserAgreeUpload());
        // Registering the provider alone is not enough: consent stays false until the service_on
        // column is set.
        Robolectric.setupContentProvider(SettingProvider.class, SettingProvider.AUTHORITY);
        assertFalse(mAgent.isUserAgreeUpload());
        setSetting("service_on", true);
        assertTrue(mAgent.isUserAgreeUpload());
    }

    @Test
    public void agentUploadHandsTheFilesToTheUploadServiceAndDeletesThem() throws Exception {
        File folder = folder("agent");
        File labelled = file(folder, "STB_1.zip", "first log");
        File other = file(folder, "crash.zip", "second log");
        mAgent.startAgentUpload(mApp, UploadAgent.class, new File[] {labelled, other}, "STB", true, true);

        UploadService vendor = new UploadService(mApp);
        ServiceController<UploadAgent> agent = startAgent(vendor.getBinder());
        // Polls for up to ten seconds until the service reports completion, idling the main looper
        // on each pass so the agent's messages to the upload service, and its replies, are
        // delivered.
        for (long end = System.currentTimeMillis() + 10000; !vendor.complete && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle delivers whatever was posted after completion, before the folder is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, vendor.received.size());
        assertEquals("first log", new String(vendor.received.get("STB_1.zip"), StandardCharsets.UTF_8));
        assertTrue(vendor.received.values().stream().anyMatch(b -> new String(b, StandardCharsets.UTF_8).equals("second log")));
        assertEquals(Boolean.TRUE, vendor.forceUpload.get("STB_1.zip"));
        // Both files are expected to be deleted from the source folder once handed over.
        assertEquals(0, folder.list().length);
        agent.destroy();
    }

    @Test
    public void selfUploadSendsWholeFilesOnlyToTheNamedHostAndKeepsThemWhileTheServerIsUnreachable() throws Exception {
        Robolectric.setupContentProvider(SettingProvider.class, SettingProvider.AUTHORITY);
        File folder = folder("self");
        // Each source file is a zip of one text file, and createSelfUploadFile is expected to put
        // one buffered file per source into the upload folder.
        mAgent.createSelfUploadFile(mApp, new File[] {zip(folder, "a", "log a"), zip(folder, "b", "log b")}, "STB");
        File[] buffered = Util.getUploadFolder(mApp).listFiles();
        assertEquals(2, buffered.length);
        Map<String, byte[]> sent = new HashMap<>();
        for (File file : buffered) {
            sent.put(file.getName(), Files.readAllBytes(file.toPath()));
        }

        // The default SSLContext is process-wide, so it is saved here and restored in finally for
        // the tests that follow.
        SSLContext defaultContext = SSLContext.getDefault();
        try (AprUploadServer server = new AprUploadServer(folder)) {
            SSLContext.setDefault(server.clientContext());
            setSetting("aprServerUrl", "localhost");
            mAgent.startSelfUpload(mApp);
            assertTrue(server.received.isEmpty());
            setSetting("aprServerUrl", "127.0.0.1");
            mAgent.startSelfUpload(mApp);
            assertEquals(sent.keySet(), server.received.keySet());
            for (String name : sent.keySet()) {
                assertArrayEquals(sent.get(name), server.received.get(name));
                Map<String, String> entries = entries(server.received.get(name));
                // Each received zip carries two entries: the one log text and a DUTInfo.txt
                // beginning with model=.
                assertEquals(2, entries.size());
                assertTrue(entries.containsValue("log a") || entries.containsValue("log b"));
                assertTrue(entries.get("DUTInfo.txt").startsWith("model="));
            }
        } finally {
            SSLContext.setDefault(defaultContext);
        }
        assertEquals(0, Util.getUploadFolder(mApp).list().length);

        mAgent.createSelfUploadFile(mApp, new File[] {zip(folder, "c", "log c")}, "STB");
        mAgent.startSelfUpload(mApp);
        // The server is closed by now, so this upload cannot reach it and the one new file is
        // expected to stay buffered.
        assertEquals(1, Util.getUploadFolder(mApp).list().length);
    }

    @Test
    public void serverNotMonitoringDiscardsTheFilesAndTurnsMonitoringOff() throws Exception {
        Robolectric.setupContentProvider(SettingProvider.class, SettingProvider.AUTHORITY);
        File folder = folder("off");
        SSLContext defaultContext = SSLContext.getDefault();
        try (AprUploadServer server = new AprUploadServer(folder)) {
            SSLContext.setDefault(server.clientContext());
            // While the server reports monitoring off, the buffered file is expected to be
            // discarded rather than kept for a retry, and nothing is received.
            server.monitoring = "off";
            mAgent.createSelfUploadFile(mApp, new File[] {zip(folder, "a", "log a")}, "STB");
            mAgent.startSelfUpload(mApp);
            assertEquals(0, Util.getUploadFolder(mApp).list().length);
            assertTrue(server.received.isEmpty());

            server.monitoring = "on";
            mAgent.createSelfUploadFile(mApp, new File[] {zip(folder, "b", "log b")}, "STB");
            mAgent.startSelfUpload(mApp);
            // Though the server now reports on, the second file is also expected to be dropped
            // unsent; the test name ties this to monitoring having been turned off in the first
            // round.
            assertEquals(0, Util.getUploadFolder(mApp).list().length);
            assertTrue(server.received.isEmpty());
        } finally {
            SSLContext.setDefault(defaultContext);
        }
    }

    @Test
    public void aCopyThatFailsKeepsItsFileWhenTheCompletionNamesNoFiles() throws Exception {
        File folder = folder("failed");
        File log = file(folder, "STB_1.zip", "first log");
        mAgent.startAgentUpload(mApp, UploadAgent.class, new File[] {log}, "STB", true);
        // rewritten shorter once queued, so its copy breaks off; the test plays the upload service
        file(folder, "STB_1.zip", "log");
        // The vendor binder is a Messenger whose Handler has no callback, so the agent's messages
        // to it are dropped and the test sends the agent its messages itself.
        ServiceController<UploadAgent> agent =
                startAgent(new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        shadowOf(Looper.getMainLooper()).idle();

        Messenger toAgent = new Messenger(agent.get().onBind(null));
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // Hands the agent the write end of a pipe and the name of the file to copy into it, as the
        // upload service would.
        Message write = Message.obtain(null, UploadAgent.MSG_AGENT_START_WRITE, pipe[1]);
        write.getData().putCharSequence(UploadAgent.UPLOAD_CURRENT_FILE_NAME, "STB_1.zip");
        toAgent.send(write);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to ten seconds for a log line starting with Thread Stop, which the test takes
        // as the sign that the copy has ended.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && ShadowLog.getLogs().stream().noneMatch(l -> l.msg.startsWith("Thread Stop")); ) {
            Thread.sleep(10);
        }
        // The completion message names no files, and the file whose copy broke off is then
        // expected to remain.
        toAgent.send(Message.obtain(null, UploadAgent.MSG_AGENT_COMPLETE_WRITE));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(log.exists());
        pipe[0].close();
        agent.destroy();
    }

    @Test
    public void anUploadListEntryWithoutAFileLeavesTheOtherFilesToSucceed() throws Exception {
        File folder = folder("nofile");
        File log = file(folder, "STB_1.zip", "a log");
        // The first entry is a bare UploadFileInfo with no file, placed ahead of a real one to
        // check that it does not stop the second from uploading.
        ArrayList<UploadFileInfo> list = new ArrayList<>(Arrays.asList(new UploadFileInfo(),
                ((UploadAgentHelper) mAgent).getUploadFileInfo(log)));
        SSLContext defaultContext = SSLContext.getDefault();
        try (AprUploadServer server = new AprUploadServer(folder)) {
            SSLContext.setDefault(server.clientContext());
            new UploadLog().uploadAPRLogsSSL(mApp, "model", "sw", list, "127.0.0.1");
            assertTrue(list.get(1).isUploadSuccess);
        } finally {
            SSLContext.setDefault(defaultContext);
        }
    }

    @Test
    public void bufferTrimRemovesTheOldestFilesBeyondTheSizeCap() throws Exception {
        File folder = folder("trim");
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            // Each file holds 60 bytes (twelve characters, five times), and file i is back-dated 3
            // - i days, so files[0] is the oldest.
            files[i] = file(folder, "STB_" + i + ".zip", "sixty bytes ".repeat(5));
            files[i].setLastModified(System.currentTimeMillis() - (3 - i) * DAY_MS);
        }
        int cap = UploadAgent.UPLOAD_BUFFERED_SIZE;
        try {
            // The cap is a mutable static, so it is lowered here and restored in finally. With 180
            // bytes buffered and a cap of 100, dropping the oldest file leaves 120, still above
            // the cap, and dropping the next leaves 60, so only files[2] is expected to survive.
            UploadAgent.UPLOAD_BUFFERED_SIZE = 100;
            mAgent.startAgentUpload(mApp, UploadAgent.class, files, "STB", false);
            // Starting the agent is enough for the trim; it is destroyed straight after, and then
            // the files are checked.
            startAgent(new UploadService(mApp).getBinder()).destroy();
        } finally {
            UploadAgent.UPLOAD_BUFFERED_SIZE = cap;
        }
        assertFalse(files[0].exists());
        assertFalse(files[1].exists());
        assertTrue(files[2].exists());
    }

    @Test
    public void belowTheCapOnlyOldFilesMarkedStbAreRemoved() throws Exception {
        File folder = folder("age");
        File oldStb = file(folder, "LOG_STB_1.zip", "old");
        File oldOther = file(folder, "LOG_2.zip", "old");
        File newStb = file(folder, "LOG_STB_3.zip", "new");
        // Both old files are 91 days old. Of the three, only the one with STB after the LOG prefix
        // is expected to be removed, while the total stays far below the cap.
        oldStb.setLastModified(System.currentTimeMillis() - 91 * DAY_MS);
        oldOther.setLastModified(System.currentTimeMillis() - 91 * DAY_MS);
        mAgent.startAgentUpload(mApp, UploadAgent.class, new File[] {oldStb, oldOther, newStb}, "LOG", false);
        startAgent(new UploadService(mApp).getBinder()).destroy();
        assertFalse(oldStb.exists());
        assertTrue(oldOther.exists());
        assertTrue(newStb.exists());
    }

    @Test
    public void filesToZipWritesAZipHoldingTheFiles() throws Exception {
        File folder = folder("zip");
        File log = file(folder, "log.txt", "a log");
        File trace = file(folder, "trace.txt", "a trace");
        File zip = mAgent.filesToZip(new File[] {log, trace}, folder.getPath(), "logs");
        // The zip is expected in the given folder under the given name plus .zip, with entries
        // named after the bare file names.
        assertEquals(new File(folder, "logs.zip"), zip);
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertEquals(2, zipFile.size());
            ZipEntry entry = zipFile.getEntry("trace.txt");
            assertEquals("a trace", new String(zipFile.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Plays the host: runs the service that startAgentUpload started, with the vendor service's binder to bind. */
    private ServiceController<UploadAgent> startAgent(IBinder vendor) {
        // startAgentUpload is expected to have started UploadAgent, and that same intent is used
        // to build it.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(UploadAgent.class.getName(), started.getComponent().getClassName());
        ServiceController<UploadAgent> agent = Robolectric.buildService(UploadAgent.class, started).create();
        // Both bindings are registered before startCommand, so any bind the agent makes while
        // handling the start resolves to the given vendor binder or to the agent's own binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(UploadService.COMPONENT, vendor);
        ComponentName self = new ComponentName(mApp.getPackageName(), UploadAgent.class.getName());
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(self), self, agent.get().onBind(started));
        return agent.startCommand(0, 1);
    }

    private void setSetting(String key, Object value) {
        ContentValues values = new ContentValues();
        values.putObject(key, value);
        // Writes the given columns into record 1 through the content resolver, which reaches
        // SettingProvider only once a test has set it up.
        mApp.getContentResolver().update(Uri.parse("content://" + SettingProvider.AUTHORITY + "/RecordSet/1"), values, null, null);
    }

    private File folder(String name) {
        File folder = new File(mApp.getFilesDir(), name);
        folder.mkdirs();
        return folder;
    }

    private static File file(File folder, String name, String text) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private File zip(File folder, String name, String text) throws IOException {
        // Writes name.txt holding the text and zips it alone into name.zip in the same folder.
        return mAgent.filesToZip(new File[] {file(folder, name + ".txt", text)}, folder.getPath(), name);
    }

    private static Map<String, String> entries(byte[] zip) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Reads each entry's bytes as UTF-8 text keyed by entry name; a repeated name keeps
            // the last entry.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
