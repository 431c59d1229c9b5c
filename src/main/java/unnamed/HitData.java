package unnamed;

/**
 * One tracker hit; every text field starts as "" so signing never meets a null.
 */
final class HitData {
	String installId = "";
	String encryptedKey = "";
	String action = "";
	String appName = "";
	String channel = "";
	String channel1 = "";
	int timestamp = 0;
	String ir = "";
}
