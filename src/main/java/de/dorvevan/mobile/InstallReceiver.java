/*
 * Runs on a package-added broadcast: it looks up the new package's ApplicationInfo and starts
 * ScanService with it, so each install is scanned in the background.
 */
package de.dorvevan.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Hands each newly installed package on to ScanService as a scan job: "job" is the APK path,
 * "name" the app's label and "erasename" the package name.
 */
public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The intent data is a package: URI, so its scheme-specific part is the bare package
			// name, for example package:com.fresh gives com.fresh.
			String packageName = intent.getData().getSchemeSpecificPart();
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);

			Intent job = new Intent(context, ScanService.class);
			job.putExtra("job", appInfo.publicSourceDir);
			job.putExtra("name", pm.getApplicationLabel(appInfo).toString());
			job.putExtra("erasename", packageName);
			context.startService(job);
		}
		catch (Exception e) {
			// Any failure, such as a null data URI or a NameNotFoundException for a package that
			// is no longer known, is only printed, and no scan is started.
			e.printStackTrace();
		}
	}

}
