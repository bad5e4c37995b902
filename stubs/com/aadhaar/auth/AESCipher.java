/*
 * Encrypts with AES-GCM and a 128-bit tag under a given key, which generateSessionKey makes as 256
 * random bits; encrypt takes the IV and AAD from the last 12 and 16 UTF-8 bytes of the timestamp
 * and puts the timestamp bytes in front of the cipher text.
 */
package com.aadhaar.auth;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.KeyGenerator;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Replacement for the auth client's AES cipher: AES-256-GCM session encryption of the PID block,
 * with the IV and AAD taken from the timestamp that is sent in front of the cipher text.
 */
public class AESCipher {

	private static final int AUTH_TAG_SIZE_BITS = 128;

	public byte[] generateSessionKey() throws NoSuchAlgorithmException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256, new SecureRandom());
		return generator.generateKey().getEncoded();
	}

	public String getCurrentISOTimeInUTF8() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	public byte[] generateIv(String ts) throws UnsupportedEncodingException {
		return lastBytes(ts, 12);
	}

	public byte[] generateAad(String ts) throws UnsupportedEncodingException {
		return lastBytes(ts, 16);
	}

	public byte[] generateHash(byte[] message) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(message);
	}

	public byte[] encryptDecryptUsingSessionKey(boolean encrypt, byte[] key, byte[] iv, byte[] aad, byte[] data)
			throws IllegalStateException, InvalidCipherTextException {
		GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
		cipher.init(encrypt, new AEADParameters(new KeyParameter(key), AUTH_TAG_SIZE_BITS, iv, aad));
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int length = cipher.processBytes(data, 0, data.length, out, 0);
		length += cipher.doFinal(out, length);
		return Arrays.copyOf(out, length);
	}

	public byte[] encrypt(byte[] data, byte[] key, String ts)
			throws UnsupportedEncodingException, IllegalStateException, InvalidCipherTextException {
		byte[] tsBytes = ts.getBytes("UTF-8");
		byte[] cipherText = encryptDecryptUsingSessionKey(true, key, generateIv(ts), generateAad(ts), data);
		byte[] packed = Arrays.copyOf(tsBytes, tsBytes.length + cipherText.length);
		System.arraycopy(cipherText, 0, packed, tsBytes.length, cipherText.length);
		return packed;
	}

	private static byte[] lastBytes(String ts, int count) throws UnsupportedEncodingException {
		byte[] bytes = ts.getBytes("UTF-8");
		return Arrays.copyOfRange(bytes, bytes.length - count, bytes.length);
	}
}
