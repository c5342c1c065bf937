/*
 * Tests the launcher activity as the package manager reports it, rather than naming
 * InActivatorActivity directly. The test launches once with no stored scan time, then stores one
 * and launches again. Finally it clicks both menu rows and checks which activity each one starts.
 */
package de.dorvevan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher, as the host starts it. Run alone it is the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@SuppressWarnings("unchecked")
	static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage returns the activity the manifest marks as launcher, and
		// Class.forName loads it by name, so the test follows whatever the manifest declares.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void showsLastScanAndStartsScannerAndSettings() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Activity menu = launch();
		TextView last = menu.findViewById(R.id.tf_last);
		assertTrue(last.getText().toString().endsWith(context.getString(R.string.noscan)));

		// The stored text is shown as it is after the last label, so any string works here.
		context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putString("lastscan", "Mo - 01. Jan 2024 - 10:00:00").commit();
		// A second launch is needed because the activity reads the prefs when it is created.
		menu = launch();
		last = menu.findViewById(R.id.tf_last);
		assertEquals(context.getString(R.string.last) + " Mo - 01. Jan 2024 - 10:00:00", last.getText().toString());

		ListView list = menu.findViewById(R.id.ListViewMenu);
		assertEquals(2, list.getCount());
		// performItemClick with position 0 reaches onItemClick, whose position test picks
		// ScannerActivity.
		list.performItemClick(null, 0, 0);
		Intent scan = shadowOf(menu).getNextStartedActivity();
		assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
		// A full scan is started with no extras. Started with job, name and erasename extras,
		// ScannerActivity scans one APK instead, as ScannerActivityTest shows.
		assertNull(scan.getExtras());
		list.performItemClick(null, 1, 1);
		assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
