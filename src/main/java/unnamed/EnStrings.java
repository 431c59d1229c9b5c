/*
 * English texts for the loading, connecting and no-connection messages.
 */
package unnamed;

public class EnStrings {
	public String loading = "Loading...";
	public String connectingLorroTro = "Connecting to LorroTro...";
	public String requireInternet = "An Internet connection is required.";
}
