/*
 * Contract for turning a key and plain text into an encrypted string.
 */
package unnamed;

/**
 * Cipher interface.
 */
public interface Cipher {
	String encrypt(String key, String plainText);
}
