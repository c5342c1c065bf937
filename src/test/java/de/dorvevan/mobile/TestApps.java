/*
 * Shared test fixtures. apk and file write throwaway APKs into the app's cache dir, and install
 * registers one with Robolectric's package manager under a given package name and label. sign
 * reads a screen's status image, and await waits for work posted from scan threads. Tests usually
 * call apk or file first and pass the result to install.
 */
package de.dorvevan.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: APKs made on the spot, installed through Robolectric's package manager. */
final class TestApps {

	/** The public 68-byte EICAR test file. */
	static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes(StandardCharsets.US_ASCII);

	/**
	 * These bytes only begin like a DEX header and otherwise hold plain text. Tests use them as
	 * the content of an app that should scan clean.
	 */
	static final byte[] DEX = "dex\n035\0 clean classes".getBytes(StandardCharsets.US_ASCII);

	private TestApps() {}

	/** Writes a zip whose entries are given as name, bytes, name, bytes... */
	static File apk(String fileName, Object... entries) throws IOException {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			// entries alternate name and content: apk("x.apk", "classes.dex", DEX,
			// "assets/eicar.com", EICAR) writes two entries. An odd count fails with an index
			// error on the last name.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				zip.write((byte[]) entries[i + 1]);
				zip.closeEntry();
			}
		}
		return f;
	}

	static File file(String fileName, byte[] content) throws IOException {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
		try (OutputStream os = new FileOutputStream(f)) {
			os.write(content);
		}
		return f;
	}

	static void install(String packageName, String label, File apk, ServiceInfo... services) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = packageName;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = packageName;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.sourceDir = apk.getPath();
		// sourceDir and publicSourceDir both point at the file, and InstallReceiver passes
		// publicSourceDir on as the scan job.
		pi.applicationInfo.publicSourceDir = apk.getPath();
		// Each given service is tied to this package and its ApplicationInfo, so it is listed as
		// one of the app's services, as adPushServiceGivesWarningNotFind needs.
		for (ServiceInfo si : services) {
			si.packageName = packageName;
			si.applicationInfo = pi.applicationInfo;
		}
		pi.services = services;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	/** The drawable resource that a screen's status sign shows. */
	static int sign(Activity screen) {
		// getCreatedFromResId gives the resource id the drawable was loaded from, so tests can
		// compare it with R.drawable.statusok or R.drawable.statusalert.
		return shadowOf(((ImageView) screen.findViewById(R.id.statussign)).getDrawable()).getCreatedFromResId();
	}

	/** Runs the main looper until done holds, for work that a scan thread posts. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// The wait gives up with a failure after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep lets the scan thread run between looper idles.
			Thread.sleep(10);
		}
		// One final idle runs anything posted between the last check and the return.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
