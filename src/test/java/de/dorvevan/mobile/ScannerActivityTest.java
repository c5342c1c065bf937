package de.dorvevan.mobile;

import static de.dorvevan.mobile.TestApps.DEX;
import static de.dorvevan.mobile.TestApps.EICAR;
import static de.dorvevan.mobile.TestApps.apk;
import static de.dorvevan.mobile.TestApps.await;
import static de.dorvevan.mobile.TestApps.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 2 (full scan) and job 7 (on-screen scan of one APK). The activity is never paused (onPause
 * exits the VM).
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent fullScan() throws InterruptedException {
		// The activity is only created, never resumed or paused, and the scan it starts is then
		// waited on until ReportActivity is started.
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).create().get();
		// peekNextStartedActivity leaves the intent in place, so the following
		// getNextStartedActivity can still return it.
		await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
		return shadowOf(scanner).getNextStartedActivity();
	}

	private ScannerActivity scanOne(File apk) {
		Intent job = new Intent(app, ScannerActivity.class).putExtra("job", apk.getPath()).putExtra("name", "New App").putExtra("erasename", "com.fresh");
		return Robolectric.buildActivity(ScannerActivity.class, job).create().get();
	}

	@Test
	public void fullScanFindsSignaturesAndBlacklistAndStartsReport() throws Exception {
		// There are three apps: a zip with EICAR as an asset, a zip holding only the clean DEX,
		// and a plain file of EICAR bytes. Together they exercise both the entry signature scan
		// and the whole-file MD5 check.
		install("com.bad", "Bad App", apk("bad.apk", "classes.dex", DEX, "assets/eicar.com", EICAR));
		install("com.good", "Good App", apk("good.apk", "classes.dex", DEX));
		install("com.raw", "Raw App", TestApps.file("raw.apk", EICAR));

		Intent report = fullScan();
		assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
		// com.bad and com.raw are the two finds, and com.good adds none.
		assertEquals(2, report.getIntExtra("anzFunde", -1));
		String todo = report.getStringExtra("todo");
		assertTrue(todo.contains("com.bad,") && todo.contains("com.raw,"));
		assertFalse(todo.contains("com.good"));
		// A signature find is written as the malware name, then <br>, then the out_fund2 text and
		// the quoted app label.
		assertTrue(report.getStringExtra("output").contains("EICAR.Testfile  ---<br>" + app.getString(R.string.out_fund2) + " \"Bad App\""));
		assertTrue(report.getBooleanExtra("soundEnd", false));
		// A full scan writes lastscan, which InActivatorActivity shows as its last-scan line.
		assertNotNull(app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("lastscan", null));
		assertFalse(new File(app.getFilesDir(), "defipa.dat").exists());
	}

	@Test
	public void fastScanChecksOnlyMd5() throws Exception {
		// With fastScan on, the zip that holds EICAR only inside an asset is not found, while the
		// raw EICAR file still is, through its MD5.
		app.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("fastScan", true).commit();
		install("com.bad", "Bad App", apk("bad.apk", "assets/eicar.com", EICAR));
		install("com.raw", "Raw App", TestApps.file("raw.apk", EICAR));

		Intent report = fullScan();
		assertEquals(1, report.getIntExtra("anzFunde", -1));
		assertEquals("com.raw,", report.getStringExtra("todo"));
	}

	@Test
	public void nestedApkIsScannedAndItsTempFileDeleted() throws Exception {
		File inner = apk("inner.apk", "assets/eicar.com", EICAR);
		// The outer APK carries a second zip as an asset, and the find inside it is reported under
		// the outer package.
		install("com.nest", "Nest App", apk("outer.apk", "classes.dex", DEX, "assets/inner.apk", Files.readAllBytes(inner.toPath())));

		Intent report = fullScan();
		assertEquals("com.nest,", report.getStringExtra("todo"));
		// 1.dat is the file name the nested APK is expected to have been written to, and it must
		// be gone after the scan.
		assertFalse(new File(app.getFilesDir(), "1.dat").exists());
	}

	@Test
	public void adPushServiceGivesWarningNotFind() throws Exception {
		ServiceInfo push = new ServiceInfo();
		push.name = "com.appenda.Push";
		// A service named com.appenda.Push is listed for the app. It must produce a warning in the
		// output and in the warnings counter, not a find.
		install("com.ads", "Ad App", apk("ads.apk", "classes.dex", DEX), push);

		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).create().get();
		await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
		Intent report = shadowOf(scanner).getNextStartedActivity();
		assertEquals(0, report.getIntExtra("anzFunde", -1));
		assertTrue(report.getStringExtra("output").contains("\"Ad App\" " + app.getString(R.string.warn_ad2)));
		// tf_warnungen counts warnings separately from finds: here there is 1 warning and 0 finds.
		assertEquals("1", ((TextView) scanner.findViewById(R.id.tf_warnungen)).getText().toString());
	}

	@Test
	public void backKeyAsksAndTheScanGoesOn() throws Exception {
		// setup also resumes the activity so that it handles key events.
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
		scanner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		scanner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.warntext1), shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The back key shows warntext1 and leaves the activity open, and the report is still
		// started afterwards, so the scan was not stopped.
		assertFalse(scanner.isFinishing());
		await(() -> shadowOf(scanner).peekNextStartedActivity() != null);
	}

	@Test
	public void matchDataFindsConsecutiveBytesAndRestartsOnMismatch() {
		// In every pattern here the leading byte equals the number of pattern bytes after it (2
		// for a, b and 3 for a, a, b). Those bytes must appear consecutively in the data.
		byte[] ab = { 2, 'a', 'b' };
		// xaab contains ab at offsets 2 and 3, after an a at offset 1 that is followed by another
		// a, so the partial match must be dropped and tried again.
		assertTrue(ScannerActivity.matchData("xaab".getBytes(), ab));
		// axb has an a and a b, but they are not next to each other.
		assertFalse(ScannerActivity.matchData("axb".getBytes(), ab));
		// xxa ends right after a, so a partial match at the end of the data is not a hit.
		assertFalse(ScannerActivity.matchData("xxa".getBytes(), ab));
		// aaab holds aab only from offset 1. Matching from offset 0 takes a, a and then fails on
		// the third a, so the search must try again from offset 1 rather than carry on from offset
		// 2 or 3.
		assertTrue(ScannerActivity.matchData("aaab".getBytes(), new byte[] { 3, 'a', 'a', 'b' }));
	}

	@Test
	public void onScreenScanOfInfectedApkOffersUninstall() throws Exception {
		ScannerActivity scanner = scanOne(apk("fresh.apk", "assets/eicar.com", EICAR));
		// The single-APK scan also reports through the main looper, so the test waits until the
		// dialog has been shown.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("EICAR.Testfile"));
		// As with the AlertActivity button, the positive button starts ACTION_DELETE for the
		// erasename and finishes the screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent delete = shadowOf(scanner).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.fresh", delete.getDataString());
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void onScreenScanOfCleanApkCloses() throws Exception {
		ScannerActivity scanner = scanOne(apk("fresh.apk", "classes.dex", DEX));
		// A clean single APK brings up no dialog, and the scanner just finishes.
		await(scanner::isFinishing);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void onScreenScanWithRealtimeOffPostsNoticeAndCloses() throws Exception {
		// With realtimeOn false, the on-screen scan posts notification 7 and finishes without a
		// dialog, even though this APK holds EICAR.
		app.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("realtimeOn", false).commit();
		ScannerActivity scanner = scanOne(apk("fresh.apk", "assets/eicar.com", EICAR));
		await(scanner::isFinishing);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(7));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
