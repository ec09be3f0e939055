/*
 * Writes hybrid-encrypted data into a zip file. A fresh AES key and IV are packed with the tag
 * length and the caller's metadata, encrypted with the given public-key cipher and stored as
 * key_info.bin; the data is then AES-encrypted into data.bin. encrypt writes the key entry and the
 * first buffer, then returns a ByteBufferWriter that appends to the still-open data entry; its
 * close finalizes the cipher and the archive. Input is staged in a 256 KiB buffer held on the
 * instance, and only full buffers go through Cipher.update, so every writer from one instance
 * shares that staging state.
 */
package openlight.co.camera.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import openlight.co.lib.utils.Utils;

class ImageEncipher {

	private static final String TAG = Utils.safeTag(ImageEncipher.class);
	private static final String SECRET_KEY_ALG = "AES";
	private static boolean sUseGcm;
	private static final String SECRET_KEY_XFORM = sUseGcm ? "AES/GCM/NoPadding" : "AES/CBC/PKCS5Padding";
	private static final int COPY_BUFFER_LEN = 256 * 1024;

	private static final String KEY_INFO_ENTRY_NAME = "key_info.bin";
	private static final String DATA_FILE_ENTRY_NAME = "data.bin";

	private final PublicKey  mPublicKey;
	private final String     mPublicKeyAlg;
	private int mSecretKeyLen = 32;
	/**
	 * 16 bytes is the AES block size that the CBC IV must match; 12 is used when sUseGcm is set.
	 */
	private int mInitVectorLen = sUseGcm? 12 : 16;
	/**
	 * The tag length is in bits and is always written into the key info, but only the GCM
	 * parameter spec uses it.
	 */
	private int mAuthenticationTagLen = 128;
	private byte[] mCopyBuffer;
	private int mBufferPtr;

	/**
	 * This array must stay sorted ascending, because authenticationTagLen tests membership with
	 * Arrays.binarySearch.
	 */
	private static final int VALID_AUTH_TAG_LENS[] = {
		96, 104, 112, 120, 128
	};

	ImageEncipher(PublicKey publicKey, String pubKeyAlg) {
		mPublicKey = publicKey;
		mPublicKeyAlg = pubKeyAlg;
	}

	/**
	 * The length is in bytes; AES accepts only 16, 24 or 32, so any other value makes Cipher.init
	 * throw inside encrypt.
	 */
	ImageEncipher secretKeyLen(int secretKeyLenBytes) {
		mSecretKeyLen = secretKeyLenBytes;
		return this;
	}

	ImageEncipher initVectorLen(int initVectorLenBytes) {
		mInitVectorLen = initVectorLenBytes;
		return this;
	}

	ImageEncipher authenticationTagLen(int authenticationTagLenBits) {
		// For example, 100 gives a negative search result and is rejected, while 120 is found and
		// accepted.
		if (Arrays.binarySearch(VALID_AUTH_TAG_LENS, authenticationTagLenBits) < 0) {
			throw new IllegalArgumentException("Invalid auth tag len " + authenticationTagLenBits);
		}
		mAuthenticationTagLen = authenticationTagLenBits;
		return this;
	}

	ByteBufferWriter encrypt(final ByteBuffer inputBuffer, String metaData, File outputFile)
		throws IOException, GeneralSecurityException
	{
		FileOutputStream fileOutput = new FileOutputStream(outputFile);
		BufferedOutputStream bos = new BufferedOutputStream(fileOutput);
		final ZipOutputStream zipOutputStream = new ZipOutputStream(bos);
		// Level 0, the value of STORED, keeps the deflater from compressing, so the encrypted
		// bytes are written out uncompressed.
		zipOutputStream.setLevel(ZipOutputStream.STORED);

		final Cipher secretCipher;
		try {
			// The key entry goes in first, and this call also creates the single cipher that every
			// later data write and the final flush continue.
			secretCipher = writeKeyInfoEntry(zipOutputStream, metaData, mPublicKey, mPublicKeyAlg);
			ZipEntry dataEntry = new ZipEntry(DATA_FILE_ENTRY_NAME);
			zipOutputStream.putNextEntry(dataEntry);
			// Only full 256 KiB chunks are encrypted here; a shorter tail stays in mCopyBuffer
			// until a later write or close.
			writeByteBuffer(zipOutputStream, secretCipher, inputBuffer);
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			// A failed write closes the file and leaves no truncated output behind.
			fileOutput.close();
			outputFile.delete();
			throw e;
		}

		return new ByteBufferWriter() {
			@Override
			public int write(ByteBuffer inputBuffer) throws IOException {
				return writeByteBuffer(zipOutputStream, secretCipher, inputBuffer);
			}

			@Override
			public void close() throws IOException {
				try {
					// The cipher's last output must reach data.bin before closeEntry ends it;
					// padding and block-size errors are wrapped as IOException to fit the
					// interface.
					flush(zipOutputStream, secretCipher);
				} catch (BadPaddingException | IllegalBlockSizeException e) {
					throw new IOException(e);
				}
				zipOutputStream.closeEntry();
				zipOutputStream.close();
				mCopyBuffer = null;
			}
		};
	}

	private Cipher writeKeyInfoEntry(ZipOutputStream zipOutputStream, String metaData, PublicKey publicKey,
		String pubKeyAlg)
		throws GeneralSecurityException, IOException {
		SecureRandom random = new SecureRandom();
		SecretKey secretKey = createSecretKey(random);
		byte[] initVect = new byte[mInitVectorLen];
		random.nextBytes(initVect);
		Cipher secretCipher = createCipher(sUseGcm, secretKey, initVect, mAuthenticationTagLen);

		// Layout (little endian):
		// iVLen:4:initVectBytes:secretKeyLen:4:secretKeyBytes:authTagLen:4:metaDataLen:4:metaDataBytes (UTF-8)
		byte[] metaDataBytes = metaData.getBytes(StandardCharsets.UTF_8);
		// The size adds four 4-byte ints to the three arrays; with the defaults (16-byte IV,
		// 32-byte key) and 10 bytes of metadata it is 4+16+4+32+4+4+10 = 74 bytes.
		byte[] keyInfoBytes = new byte[4 + mInitVectorLen + 4 + mSecretKeyLen + 4 + 4 + metaDataBytes.length];
		ByteBuffer keyInfoBuffer = ByteBuffer.wrap(keyInfoBytes);
		keyInfoBuffer.order(ByteOrder.LITTLE_ENDIAN);
		keyInfoBuffer.putInt(initVect.length);
		keyInfoBuffer.put(initVect);
		keyInfoBuffer.putInt(mSecretKeyLen);
		keyInfoBuffer.put(secretKey.getEncoded());
		keyInfoBuffer.putInt(mAuthenticationTagLen);
		keyInfoBuffer.putInt(metaDataBytes.length);
		keyInfoBuffer.put(metaDataBytes);

		// Now encrypt the keyInfoBytes with the public key
		Cipher encryptCipher = Cipher.getInstance(pubKeyAlg);
		encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// When pubKeyAlg is an RSA PKCS#1 v1.5 transform, doFinal takes at most the modulus size
		// minus 11 bytes, for example 245 for a 2048-bit key, which leaves 245 - 64 = 181 bytes
		// for metadata at the default lengths.
		byte[] encKeyInfo = encryptCipher.doFinal(keyInfoBytes);

		ZipEntry keyInfoEntry = new ZipEntry(KEY_INFO_ENTRY_NAME);
		keyInfoEntry.setSize(encKeyInfo.length);
		zipOutputStream.putNextEntry(keyInfoEntry);
		zipOutputStream.write(encKeyInfo);
		zipOutputStream.closeEntry();
		return secretCipher;
	}

	private int writeByteBuffer(OutputStream outputStream, Cipher encryptCipher, final ByteBuffer inputBuffer)
		throws IOException {
		if (mCopyBuffer == null) {
			mCopyBuffer = new byte[COPY_BUFFER_LEN];
			mBufferPtr = 0;
		}
		int buffLen = mCopyBuffer.length;
		int nBytesWritten = 0;
		// Save into temporary buffer
		while (inputBuffer.remaining() > 0) {
			// For example, 300,000 bytes written into an empty buffer fill it with 262,144, which
			// are encrypted and written, and the remaining 37,856 are left staged.
			int nBytesToRead = Math.min(inputBuffer.remaining(), buffLen - mBufferPtr);
			inputBuffer.get(mCopyBuffer, mBufferPtr, nBytesToRead);
			mBufferPtr += nBytesToRead;
			if (mBufferPtr == buffLen) {
				// Encrypt and write
				byte[] encryptedBuff = encryptCipher.update(mCopyBuffer);
				outputStream.write(encryptedBuff);
				nBytesWritten += encryptedBuff.length;
				mBufferPtr = 0;
			}
		}
		// Only cipher output produced by this call is counted, so a call that merely stages bytes
		// returns 0.
		return nBytesWritten;
	}

	private void flush(OutputStream outputStream, Cipher encryptCipher)
		throws IOException, BadPaddingException, IllegalBlockSizeException {
		// Always finalize the cipher, even when the buffer is empty, so padding/tag get written
		if (mCopyBuffer != null) {
			// Under CBC/PKCS5 the staged tail is padded up to the next 16-byte multiple; the
			// 37,856 staged bytes above come out as 37,872.
			byte[] encryptedBuff = encryptCipher.doFinal(mCopyBuffer, 0, mBufferPtr);
			outputStream.write(encryptedBuff);
			outputStream.flush();
			mCopyBuffer = null;
		}
	}

	private SecretKey createSecretKey(SecureRandom random) {
		byte[] keyBytes = new byte[mSecretKeyLen];
		random.nextBytes(keyBytes);
		return new SecretKeySpec(keyBytes, SECRET_KEY_ALG);
	}

	private static Cipher createCipher(boolean useGcm, SecretKey secretKey, byte[] initVectBytes,
        int authenticationTagLen) throws GeneralSecurityException {
		Cipher encryptCipher = Cipher.getInstance(SECRET_KEY_XFORM);
		// GCM takes the tag length together with the IV, while CBC needs only the IV.
		AlgorithmParameterSpec algParamsSpec = useGcm ? new GCMParameterSpec(authenticationTagLen, initVectBytes):
			new IvParameterSpec(initVectBytes);
		encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, algParamsSpec);
		if (useGcm) {
			// A single zero byte is authenticated as additional data, so decryption must supply
			// the same byte for the tag to verify.
			byte[] additionalAuthData = new byte[]{0};
			encryptCipher.updateAAD(additionalAuthData);
		}
		return encryptCipher;
	}
}
