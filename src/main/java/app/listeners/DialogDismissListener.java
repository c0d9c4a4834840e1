/*
 * Closes the dialog it was built with when the bound view is clicked.
 */
package app.listeners;

import android.app.Dialog;
import android.view.View;

import com.solrenex.valrt.activities.SettingsActivity;

public class DialogDismissListener implements View.OnClickListener {
	public final Dialog dialog;

	public DialogDismissListener(SettingsActivity settingsActivity, Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
