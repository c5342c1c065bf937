package de.dorvevan.mobile;

import static de.dorvevan.mobile.TestApps.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: the report of a full scan. */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

	private static ReportActivity report(int found, String todo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("anzFunde", found)
				.putExtra("output", "scan output").putExtra("todo", todo).putExtra("soundEnd", true);
		return Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
	}

	@Test
	public void infectedShowsAlertAndUninstallsEachPackage() {
		ReportActivity report = report(2, "com.bad,com.raw,");
		assertEquals(R.drawable.statusalert, sign(report));
		report.findViewById(R.id.bu1).performClick();
		Intent last = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, last.getAction());
		assertEquals("package:com.raw", last.getDataString());
		assertEquals("package:com.bad", shadowOf(report).getNextStartedActivity().getDataString());
		assertTrue(report.isFinishing());
	}

	@Test
	public void cleanShowsOkAndButtonCloses() {
		ReportActivity report = report(0, "");
		assertEquals(R.drawable.statusok, sign(report));
		report.findViewById(R.id.bu1).performClick();
		// With no finds the button starts nothing and only closes the report.
		assertNull(shadowOf(report).getNextStartedActivity());
		assertTrue(report.isFinishing());
	}

	private static void pressBack(ReportActivity report) {
		// Both key down and key up are sent, as a real key press would be.
		report.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		report.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backKeyWarnsAndStaysOnlyWhenInfected() {
		ReportActivity clean = report(0, "");
		pressBack(clean);
		// With no finds, back simply finishes and no warning dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(clean.isFinishing());
		ReportActivity report = report(1, "com.bad,");
		pressBack(report);
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(report.getString(R.string.warntext2), shadowOf(warning).getMessage().toString());
		// With a find, back shows the warntext2 dialog and the report stays open.
		assertFalse(report.isFinishing());
	}
}
