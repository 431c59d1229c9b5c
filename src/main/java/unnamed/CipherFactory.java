package unnamed;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC cipher; the key is the first 16 bytes of the key string's SHA-256, the output is
 * Base64 of the random IV followed by the cipher text.
 */
final class CipherFactory {

	static Cipher create() {
		return new Cipher() {
			public String encrypt(String key, String plainText) {
				try {
					byte[] keyBytes = new byte[16];
					System.arraycopy(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 0, keyBytes, 0, 16);
					byte[] iv = new byte[16];
					new SecureRandom().nextBytes(iv);
					javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
					aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
					byte[] encrypted = aes.doFinal(plainText.getBytes("UTF-8"));
					byte[] out = new byte[iv.length + encrypted.length];
					System.arraycopy(iv, 0, out, 0, iv.length);
					System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
					return Base64.encodeToString(out, Base64.NO_WRAP);
				} catch (Exception e) {
					throw new IllegalStateException("encrypt failed", e);
				}
			}
		};
	}
}
