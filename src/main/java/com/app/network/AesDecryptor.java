/*
 * Decrypts Base64 AES/CBC/PKCS5Padding text whose first 16 decoded bytes are the IV, and wraps the
 * result in an AesDecryptor. decrypt is the only way to get an instance, because the constructor
 * is private. Any failure, from the key check to the cipher, is caught and still yields an
 * instance whose plain text is null.
 */
package com.app.network;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	protected String plainText;

	private AesDecryptor(String iv, String plainText, String message){
		this.plainText = plainText;
	}

	/**
	 * Writes each byte as two uppercase hex digits, high nibble first. Masking with 0xFF turns a
	 * negative byte such as -1 into 255, which gives "FF"; 0x3A gives "3A". An empty array gives
	 * an empty string.
	 */
	public static String toHex(byte[] input) {
		char[] result = new char[input.length * 2];

		for (int i = 0; i < input.length; i++) {
			int value = 0xFF & input[i];

			result[2 * i] = HEX_DIGITS[value >>> 4];
			result[2 * i + 1] = HEX_DIGITS[value & 0x0F];
		}

		return new String(result);
	}
	
	public static AesDecryptor decrypt(String secretKey, String ciphertext) {
		try {
			if (!isValidKeyLength(secretKey)) {
				throw new Exception("Secret key's length must be 128, 192 or 256 bits");
			}

			// the first 16 bytes are the IV, the rest is the encrypted text
			byte[] encryptedIVAndText = Base64.decode(ciphertext, Base64.DEFAULT);
			IvParameterSpec ivSpec = new IvParameterSpec(encryptedIVAndText, 0, 16);
			SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES");
			Cipher cipherInstance = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipherInstance.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

			// new String without a charset decodes the plaintext bytes with the platform default
			// charset.
			String decryptedText = new String(cipherInstance.doFinal(encryptedIVAndText, 16, encryptedIVAndText.length - 16));

			return new AesDecryptor(
				toHex(ivSpec.getIV()),
				decryptedText,
				null
			);
		} catch (Throwable th) {
			th.printStackTrace();
			return new AesDecryptor(null, null, th.getMessage());
		}
	}

	/**
	 * Compares the character count with 16, 24 or 32. A null key throws NullPointerException,
	 * which decrypt catches.
	 */
	public static boolean isValidKeyLength(String secretKey) {
		return secretKey.length() == 16 || secretKey.length() == 24 || secretKey.length() == 32;
	}

	public String getPlainText(){
		return plainText;
	}

	@Override
	public String toString() {
		return getPlainText();
	}
}
