/*
 * Chinese texts for the loading, connecting and no-connection messages.
 */
package unnamed;

public class CnStrings {
	public String loading = "正在加载...";
	public String connectingLorroTro = "正在连接 LorroTro...";
	public String requireInternet = "需要连接互联网。";
}
