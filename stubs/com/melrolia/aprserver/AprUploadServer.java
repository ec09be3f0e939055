package com.melrolia.aprserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the upload server: TLS on 127.0.0.1, port 8788 (the port UploadLog uses), with a
 * self-signed key for the host 127.0.0.1 that the JDK's keytool makes at start. It speaks the
 * line protocol of UploadLog: for each file a Type=3 line, answered with the bytes already held,
 * whether the file is finished and whether it monitors; then, when the line asks for a forced
 * upload and it monitors, the rest of the file's bytes; at the end a Type=4 line, answered with
 * the CRC32 of each named file as received. clientContext() gives a client context that trusts
 * its key.
 */
public class AprUploadServer implements Closeable {
    public static final int PORT = 8788;
    private static final char[] PASSWORD = "standin".toCharArray();

    /** The bytes held of each file, by name. */
    public final Map<String, byte[]> received = new ConcurrentHashMap<String, byte[]>();
    /** Whether the server monitors the device ("on") or not ("off"). */
    public volatile String monitoring = "on";

    private final KeyStore mKeyStore;
    private final SSLServerSocket mServer;

    public AprUploadServer(File workDir) throws Exception {
        mKeyStore = makeKeyStore(new File(workDir, "server.p12"));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(mKeyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        mServer = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread thread = new Thread(this::serve, "AprUploadServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** A client context that trusts this server's key. */
    public SSLContext clientContext() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(mKeyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }

    private static KeyStore makeKeyStore(File file) throws Exception {
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
            keytool.destroy();
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    private void serve() {
        while (!mServer.isClosed()) {
            try (Socket socket = mServer.accept()) {
                socket.setSoTimeout(10000);
                session(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // closed, or the client broke off
            }
        }
    }

    private void session(InputStream in, OutputStream out) throws IOException {
        for (String line; (line = readLine(in)) != null; ) {
            Map<String, String> fields = new HashMap<String, String>();
            for (String field : line.split(";")) {
                int equals = field.indexOf('=');
                fields.put(field.substring(0, equals), field.substring(equals + 1));
            }
            if ("3".equals(fields.get("Type"))) {
                String name = fields.get("filename");
                int length = Integer.parseInt(fields.get("Content-Length"));
                byte[] held = received.getOrDefault(name, new byte[0]);
                boolean finished = held.length == length
                        && crc(held) == Long.parseLong(fields.get("CRC-CheckSum"));
                if (held.length > length || (held.length == length && !finished)) {
                    held = new byte[0];
                }
                String isMonitoring = monitoring;
                writeLine(out, "position=" + held.length + ";finished=" + (finished ? "Y" : "N")
                        + ";monitoring=" + isMonitoring);
                if ("Y".equals(fields.get("isForceUpload")) && "on".equals(isMonitoring)) {
                    byte[] bytes = Arrays.copyOf(held, length);
                    for (int at = held.length, count; at < length; at += count) {
                        count = in.read(bytes, at, length - at);
                        if (count < 0) {
                            throw new IOException("file cut short");
                        }
                    }
                    received.put(name, bytes);
                }
            } else if ("4".equals(fields.get("Type"))) {
                StringBuilder names = new StringBuilder();
                StringBuilder checksums = new StringBuilder();
                for (String name : fields.get("filename").split(",")) {
                    byte[] bytes = received.get(name);
                    if (bytes != null) {
                        names.append(names.length() > 0 ? "," : "").append(name);
                        checksums.append(checksums.length() > 0 ? "," : "").append(crc(bytes));
                    }
                }
                writeLine(out, "filename=" + names + ";checksum=" + checksums);
            }
        }
    }

    private static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return line.size() > 0 ? line.toString("US-ASCII") : null;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("US-ASCII");
    }

    private static void writeLine(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
