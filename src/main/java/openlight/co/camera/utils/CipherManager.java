/*
 * Loads a public key once per process, at class initialization, from a fixed file in a keys
 * directory on external storage, and creates that directory when it is absent. Any failure leaves
 * mPublicKey null, and hasKey and getPublicKeyHash then report that no key is present.
 * isEncrypting decides per image format, combined with the image_encryption_setting preference,
 * whether output should be encrypted. The two name helpers add or strip the .zip suffix that marks
 * encrypted files.
 */
package openlight.co.camera.utils;

import android.graphics.ImageFormat;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

import org.apache.commons.io.FileUtils;

public class CipherManager {

	private static final String TAG = Utils.safeTag(CipherManager.class);
	/**
	 * The singleton is built when the class loads and mPublicKey is final, so a key file placed
	 * later is not picked up until the process restarts.
	 */
	private static final CipherManager sInstance = new CipherManager();

	private static final String PKI_ALGORITHM_TYPE = "RSA";
	final static String PKI_ALGORITHM = "RSA/ECB/PKCS1Padding";

	private final PublicKey mPublicKey;
	
	private static final String KEYS_DIR_NAME = "keys";
	private static final String PUBLIC_KEY_FILENAME = "light_pub.der";

	private static final String ENCRYPTED_FILE_SUFFIX = ".zip";

	public static CipherManager get() {
		return sInstance;
	}

	PublicKey getPublicKey() {
		return mPublicKey;
	}

	/**
	 * @return Hash of the public key, or null if there is no key.
	 */
	public String getPublicKeyHash() {
		if (hasKey()) {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA256");
				byte[] keyBytes = mPublicKey.getEncoded();
				// SHA-256 yields 32 bytes, and Base64.DEFAULT encodes them as 44 characters plus a
				// trailing newline, so the newline is part of the returned string.
				return Base64.encodeToString(md.digest(keyBytes), Base64.DEFAULT);
			} catch (NoSuchAlgorithmException e) {
				LogUtil.e(TAG, "SHA256 Message Digest not supported on device", e);
			}
		}
		return null;
	}

	public boolean hasKey() {
		return mPublicKey != null;
	}
	
	
	boolean isEncrypting(int imageFormat) {
		// Only JPEG and YUV_420_888 images qualify, and only while the preference is exactly "on";
		// the constant-first equals also gives false when the preference is null.
		boolean isEncryptedFmt = imageFormat == ImageFormat.JPEG || imageFormat == ImageFormat.YUV_420_888; 
		return isEncryptedFmt && isEncryptionEnabled();
	}

	public boolean isEncryptionEnabled() {
		return "on".equals(CamPrefsFactory.get().getStringValue("image_encryption_setting"));
	}
	
	static String unencryptedName(String encryptedFileName) {
		if (encryptedFileName.endsWith(ENCRYPTED_FILE_SUFFIX)) {
			// For example, "IMG_1.jpg.zip" has 13 characters, and dropping the 4-character suffix
			// gives "IMG_1.jpg"; names without the suffix come back unchanged.
			int unencryptedLength = encryptedFileName.length() - ENCRYPTED_FILE_SUFFIX.length();  
			encryptedFileName = encryptedFileName.substring(0, unencryptedLength);
		}
		return encryptedFileName;
	}

	static String encryptedName(String unencryptedFileName) {
		// Idempotent: "a.jpg" becomes "a.jpg.zip", but a name already ending in .zip gets no
		// second suffix.
		if (!unencryptedFileName.endsWith(ENCRYPTED_FILE_SUFFIX)) {
			unencryptedFileName += ENCRYPTED_FILE_SUFFIX;
		}
		return unencryptedFileName;
	}

	private CipherManager() {
		File extStore = Environment.getExternalStorageDirectory();
		File keyDir = new File(extStore, KEYS_DIR_NAME);
		PublicKey publicKey = null;
		// A key is read only if the directory already exists; if it has to be created here, the
		// key stays null for this process.
		if (keyDir.exists()) {
			File expectedFile = new File(keyDir, PUBLIC_KEY_FILENAME);
			if (expectedFile.exists()) {
				try {
					publicKey = readKey(expectedFile);
				} catch (Exception e) {
					LogUtil.w(TAG, "Couldn't read public key", e);
				}
			}
		} else if (!keyDir.mkdirs()) {
			LogUtil.w(TAG, "Failed to create directory for keys" + keyDir.getAbsolutePath());
		}
		mPublicKey = publicKey;
	}

	private static PublicKey readKey(File keyFile) throws IOException, NoSuchAlgorithmException,
	InvalidKeySpecException {
		byte[] keyBytes = FileUtils.readFileToByteArray(keyFile);
		// The file must hold DER-encoded X.509 SubjectPublicKeyInfo bytes; parse errors propagate
		// to the constructor, which logs them and keeps the key null.
		X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFact = KeyFactory.getInstance(PKI_ALGORITHM_TYPE);
		return keyFact.generatePublic(x509Spec);
	}
}
