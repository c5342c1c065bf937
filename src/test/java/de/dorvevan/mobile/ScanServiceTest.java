/*
 * Drives the install-time scan. packageAdded installs a built APK, sends ACTION_PACKAGE_ADDED to
 * InstallReceiver and returns the ScanService job it started. scan runs ScanService on that job
 * and returns any activity it started. A find leads to AlertActivity, a clean app to notification
 * 9 with the app's label, and with realtime off nothing is scanned.
 */
package de.dorvevan.mobile;

import static de.dorvevan.mobile.TestApps.DEX;
import static de.dorvevan.mobile.TestApps.EICAR;
import static de.dorvevan.mobile.TestApps.apk;
import static de.dorvevan.mobile.TestApps.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: a newly installed app is scanned in the background. */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private Intent packageAdded(String packageName, File apk) {
		install(packageName, "New App", apk);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
		// setComponent addresses the broadcast to InstallReceiver alone.
		app.sendBroadcast(added.setComponent(new ComponentName(app, InstallReceiver.class)));
		// Broadcast delivery happens on the main looper, so it is idled before the started service
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	private Intent scan(Intent job) {
		// startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
		ScanService service = Robolectric.buildService(ScanService.class, job).create().startCommand(0, 1).get();
		// The files defipa.dat and defibl.dat must not be left in the app's files dir after any
		// scan, whatever the outcome.
		assertFalse(new File(app.getFilesDir(), "defipa.dat").exists());
		assertFalse(new File(app.getFilesDir(), "defibl.dat").exists());
		return shadowOf(app).getNextStartedActivity();
	}

	private String notice9() {
		return shadowOf(nm).getNotification(9).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void installedAppWithSignatureLeadsToAlert() throws Exception {
		File apk = apk("fresh.apk", "classes.dex", DEX, "assets/eicar.com", EICAR);
		Intent job = packageAdded("com.fresh", apk);
		assertEquals(ScanService.class.getName(), job.getComponent().getClassName());
		assertEquals(apk.getPath(), job.getStringExtra("job"));
		assertEquals("New App", job.getStringExtra("name"));
		assertEquals("com.fresh", job.getStringExtra("erasename"));

		Intent alert = scan(job);
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals("EICAR.Testfile", alert.getStringExtra("malname"));
		assertEquals("com.fresh", alert.getStringExtra("erasename"));
		// When there is a find, no notification 9 is posted and the alert is started instead.
		assertNull(shadowOf(nm).getNotification(9));
	}

	@Test
	public void cleanAppGetsOkNotice() throws Exception {
		assertNull(scan(packageAdded("com.fresh", apk("fresh.apk", "classes.dex", DEX))));
		assertTrue(notice9().contains("New App " + app.getString(R.string.okmeld)));
		// A clean result also posts notification 8, besides the text in notification 9.
		assertNotNull(shadowOf(nm).getNotification(8));
	}

	@Test
	public void blacklistedFileIsFoundByMd5() throws Exception {
		// raw.apk holds the EICAR bytes with no zip around them. fastScanChecksOnlyMd5 shows that
		// such a file is found by its MD5 alone.
		Intent alert = scan(packageAdded("com.raw", TestApps.file("raw.apk", EICAR)));
		assertEquals("EICAR.Testfile", alert.getStringExtra("malname"));
	}

	@Test
	public void realtimeOffScansNothingAndSaysSo() throws Exception {
		// realtimeOn is stored as false before the install. The service then posts the noRealNote
		// text as notification 9 and starts no alert, even though the APK holds EICAR.
		app.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("realtimeOn", false).commit();
		assertNull(scan(packageAdded("com.fresh", apk("fresh.apk", "assets/eicar.com", EICAR))));
		assertEquals(app.getString(R.string.noRealNote), notice9());
	}
}
