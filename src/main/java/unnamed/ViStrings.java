/*
 * Vietnamese texts for the loading, connecting and no-connection messages.
 */
package unnamed;

public class ViStrings {
	public String loading = "Đang tải...";
	public String connectingLorroTro = "Đang kết nối LorroTro...";
	public String requireInternet = "Cần có kết nối Internet.";
}
