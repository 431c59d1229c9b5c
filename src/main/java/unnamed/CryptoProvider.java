/*
 * Returns a Cipher from CipherFactory.create(); both branches make the same call, so the version
 * argument never changes the result.
 */
package unnamed;

/**
 * provide correct crypto algorithm as per versions.
 */
public final class CryptoProvider {
	public static String version = "1";
	
	public static Cipher cipherFor(String version) {
		String v = (null == version) ? CryptoProvider.version: version;
		if(CryptoProvider.version.equals(v)) {
			return CipherFactory.create();
		}
		
		return CipherFactory.create();
	}
}
