/*
 * Checks that an image saved while encryption is on can be read back with the private key. The
 * test writes a new RSA public key in DER form where CipherManager reads it and turns the setting
 * on. It then saves a JPEG through ImageSaver to a .zip path and opens the archive. key_info.bin
 * is RSA-decrypted to get the IV, the AES key and the file name, and data.bin is then
 * AES-decrypted and compared byte for byte with the original JPEG.
 */
package openlight.co.camera.utils;

import android.graphics.ImageFormat;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ltpb.ViewPreferences;
import openlight.co.camera.TestApp;
import openlight.co.lib.content.CamPrefsFactory;
import openlight.co.lib.exif.ExifInformation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * CipherManager reads the public key once per process, when first used: this class gets a sandbox
 * of its own (the instrumented package sets it apart), so the key it writes is the one read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "openlight.co.camera.utils.CipherManager")
public class ImageEncipherTest {

    @Test
    public void encryptedImageDecryptsWithThePrivateKey() throws Exception {
        TestApp.restart();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        File keyFile = new File(Environment.getExternalStorageDirectory(), "keys/light_pub.der");
        keyFile.getParentFile().mkdirs();
        // getEncoded gives the X.509 SubjectPublicKeyInfo bytes of the RSA key.
        Files.write(keyFile.toPath(), keys.getPublic().getEncoded());
        CamPrefsFactory.get().putValue("image_encryption_setting", "on");
        // Here the key file and the setting are checked before any image is saved.
        assertTrue(CipherManager.get().hasKey());

        byte[] jpeg = ImageSaverTest.jpeg();
        // The target keeps the .zip suffix; its two entries are read back below.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/L16_00001.jpg.zip");
        file.getParentFile().mkdirs();
        new ImageUtil.ImageSaver.ImageSaverBuilder(org.robolectric.RuntimeEnvironment.getApplication()).setFile(file)
                .setImage(ImageSaverTest.image(ImageFormat.JPEG, jpeg))
                .setViewPrefs(new ViewPreferences.Builder().build())
                .setExifInfo(new ExifInformation(0f, 28)).buildIfComplete().run();

        try (ZipFile zip = new ZipFile(file)) {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            // key_info.bin holds little-endian fields in order: an IV length and the IV, a key
            // length and the key, one int that is skipped, then a length and the metadata.
            ByteBuffer keyInfo = ByteBuffer.wrap(rsa.doFinal(zip.getInputStream(zip.getEntry("key_info.bin")).readAllBytes()))
                    .order(ByteOrder.LITTLE_ENDIAN);
            byte[] iv = new byte[keyInfo.getInt()];
            keyInfo.get(iv);
            byte[] secret = new byte[keyInfo.getInt()];
            keyInfo.get(secret);
            // This int is read only to step past it; its value is not checked.
            keyInfo.getInt();
            byte[] metaData = new byte[keyInfo.getInt()];
            keyInfo.get(metaData);
            // The metadata is the plain image name, without the .zip suffix.
            assertEquals("L16_00001.jpg", new String(metaData, StandardCharsets.UTF_8));

            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(iv));
            // data.bin must decrypt with AES/CBC/PKCS5Padding to exactly the JPEG that went in.
            assertArrayEquals(jpeg, aes.doFinal(zip.getInputStream(zip.getEntry("data.bin")).readAllBytes()));
        }
    }
}
