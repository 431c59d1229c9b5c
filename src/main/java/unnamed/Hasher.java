/*
 * hash returns "" when hashing fails, for example on null input, rather than throwing.
 */
package unnamed;

import java.security.MessageDigest;

/**
 * MD5 digest of a text, in lower-case hex.
 */
final class Hasher {

	static String hash(String data) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8")));
		} catch (Exception e) {
			return "";
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff keeps negative bytes from sign-extending, so byte -1 gives "ff"
			// and 10 gives "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
