/*
 * Forwards a click on its view to the given dialog's close method.
 */
package unnamed;

import android.view.View;

final class CloseListener implements View.OnClickListener {
	CloseListener(WebViewDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		this.dialog.close();
	}

	final WebViewDialog dialog;
}
