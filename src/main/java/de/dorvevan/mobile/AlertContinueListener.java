/*
 * Handles the alert dialog's button by building a package: URI from the activity's eraseName,
 * starting the system uninstall screen for it, posting the status notification and finishing
 * AlertActivity.
 */
package de.dorvevan.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Button of AlertActivity's dialog: asks the system to uninstall the found package, puts up the
 * status icon and closes the alert.
 */
public class AlertContinueListener implements DialogInterface.OnClickListener {

	private final AlertActivity activity;

	public AlertContinueListener(AlertActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		Uri packageURI = Uri.fromParts("package", activity.eraseName, null);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		// The delete intent is started before finish, so it is launched while the activity still
		// exists. AlertActivityTest reads it with getNextStartedActivity.
		activity.startActivity(uninstallIntent);
		activity.showNotification();
		activity.finish();
	}
}
