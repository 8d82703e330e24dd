package cn.milalia.framework.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * Body encryption for the SDK's server (AES/CBC/PKCS5Padding, key from SHA-256 of a seed, a
 * random 16-byte IV before the cipher text) and MD5 hex digests. Nothing here declares a checked
 * exception; failures are rethrown as they are.
 */
public class CryptoUtil {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();

	/** A 16-byte AES key: the first half of the SHA-256 of the seed's UTF-8 bytes. */
	@SneakyThrows
	public static byte[] deriveKey(String seed) {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		// A null seed hashes the text "null".
		byte[] digest = sha.digest(String.valueOf(seed).getBytes(StandardCharsets.UTF_8));
		// 16 bytes, so the cipher is AES-128.
		return Arrays.copyOf(digest, 16);
	}

	@SneakyThrows
	public static byte[] encrypt(byte[] key, String plainJson) {
		byte[] iv = new byte[IV_LENGTH];
		// A new random IV each call, so the same key and text encrypt differently every time.
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(plainJson.getBytes(StandardCharsets.UTF_8));
		// Layout is IV then cipher text. A 5-byte text pads to 16, giving 32 bytes in all; a
		// 16-byte text gives 48.
		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return out;
	}

	/** Returns the UTF-8 bytes that {@link #encrypt} was given. */
	@SneakyThrows
	public static byte[] decrypt(byte[] key, byte[] data) {
		// Anything shorter cannot hold an IV. Checked exceptions from the cipher escape
		// undeclared.
		if (data.length < IV_LENGTH) {
			throw new GeneralSecurityException("Encrypted data too short");
		}
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}

	/** Lowercase hex MD5 of the bytes. */
	public static String hash(byte[] data) {
		return toHex(md5().digest(data));
	}

	/** Lowercase hex MD5 of the string's UTF-8 bytes. */
	public static String hash(String text) {
		return hash(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Lowercase hex MD5 of the file's content. */
	@SneakyThrows
	public static String computeChecksum(File file) {
		MessageDigest md5 = md5();
		InputStream is = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int len;
			// read returns -1 at the end of the file.
			while ((len = is.read(buf)) > 0) {
				md5.update(buf, 0, len);
			}
		} finally {
			is.close();
		}
		return toHex(md5.digest());
	}

	@SneakyThrows
	private static MessageDigest md5() {
		// A new instance each call, so concurrent hashes share no state.
		return MessageDigest.getInstance("MD5");
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Two lowercase digits per byte, leading zero kept: 0x0a gives "0a". The masks handle
			// negative bytes.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

}
