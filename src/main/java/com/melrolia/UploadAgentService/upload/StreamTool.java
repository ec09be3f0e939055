/*
 * Static helpers for moving bytes between streams, files and memory. One writes a byte array to a
 * file, one reads a single line from a pushback stream, and one drains an input stream into a byte
 * array and then closes it.
 */
package com.melrolia.UploadAgentService.upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class StreamTool {
	// We write a file content pieces to the file.
	public static void save(File file, byte[] data) throws Exception {
		FileOutputStream outStream = new FileOutputStream(file);
		try {
			outStream.write(data);
		} finally {
			outStream.close();
		}
	}

	/**
	 * Ends a line at "\n", at "\r" or at "\r\n", and returns null only when the stream ends before
	 * any character. Each byte read becomes one char.
	 */
	public static String readLine(PushbackInputStream in) throws IOException {
		char[] buf = new char[128];
		int room = buf.length;
		int offset = 0;
		int c;
		loop: while (true) {
			switch (c = in.read()) {
			case -1:
			case '\n':
				break loop;
			case '\r':
				int c2 = in.read();
				// After "\r" the code reads ahead one byte. If that byte is not the "\n" of a CRLF
				// pair, it is pushed back so the next line starts with it.
				if ((c2 != '\n') && (c2 != -1))
					in.unread(c2);
				break loop;
			default:
				// When the array is full it grows by 128. For example, on the 129th char offset is
				// 128 and the new array holds 256, so room becomes 256 - 128 - 1 = 127.
				if (--room < 0) {
					char[] lineBuffer = buf;
					buf = new char[offset + 128];
					room = buf.length - offset - 1;
					System.arraycopy(lineBuffer, 0, buf, 0, offset);

				}
				buf[offset++] = ((char) c);
			}
		}
		if ((c == -1) && (offset == 0))
			return null;
		return String.copyValueOf(buf, 0, offset);
	}

	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		try {
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.close();
		} finally {
			inStream.close();
		}
		return outStream.toByteArray();
	}

	public StreamTool() {
	}
}
