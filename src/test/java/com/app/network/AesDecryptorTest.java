/*
 * Checks AesDecryptor.decrypt against input built here with the standard AES/CBC/PKCS5Padding
 * cipher. A round trip with the right key must give back the text, and a wrong key must give null
 * plain text.
 */
package com.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AesDecryptorTest {
	/**
	 * 32 characters give a 32-byte UTF-8 key, so SecretKeySpec yields an AES-256 key.
	 */
	private static final String KEY = "0123456789abcdef0123456789abcdef";

	private static String encrypt(String key, String text) throws Exception {
		// The IV must be exactly 16 bytes, the AES block size. It is fixed here so the output of
		// each test run is repeatable.
		byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// The layout is the IV followed by the ciphertext. For the 20-byte URL, PKCS5 pads the
		// body to 32 bytes, so the buffer is 48 bytes and encodes to 64 Base64 characters.
		byte[] all = new byte[16 + body.length];
		System.arraycopy(iv, 0, all, 0, 16);
		System.arraycopy(body, 0, all, 16, body.length);
		return Base64.encodeToString(all, Base64.DEFAULT);
	}

	@Test
	public void decryptsWhatTheKeyEncrypted() throws Exception {
		assertEquals("http://example.test/", AesDecryptor.decrypt(KEY, encrypt(KEY, "http://example.test/")).getPlainText());
	}

	@Test
	public void keyOfWrongLengthGivesNoPlainText() throws Exception {
		String cipherText = encrypt(KEY, "secret");
		// "short key" is 9 bytes, not a valid AES key length. The next line keeps the length at 32
		// but changes the key, so one case covers each way a key can be wrong.
		assertNull(AesDecryptor.decrypt("short key", cipherText).getPlainText());
		assertNull(AesDecryptor.decrypt(KEY.replace('0', '1'), cipherText).getPlainText());
	}
}
