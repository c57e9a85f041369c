/*
 * Derives an AES key from any byte seed, then encrypts or decrypts with a new Cipher on each call.
 * The transformation is just "AES", so mode and padding are the provider's defaults, and data
 * decrypts only with the same key under those same defaults.
 */
package jp.selmelio.lib;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AESによる暗号化・復号
 */
public class Encryptor {
	private static final String ALGORITHM = "AES";

	/**
	 * 元になる値から鍵を作る。同じ値からは常に同じ鍵になる
	 */
	public static Key getKey(byte[] seed) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed);
			// SHA-256 yields 32 bytes; taking the first 16 makes a 128-bit key.
			return new SecretKeySpec(digest, 0, 16, ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	public static byte[] encrypt(byte[] data, Key key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	public static byte[] decrypt(byte[] data, Key key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
