/*
 * Checks AlertActivity end to end under Robolectric. The test starts the activity with a find name
 * and a package name, reads the message of the dialog it shows and clicks the positive button. It
 * then checks that a delete intent for that package was started, that notification 7 exists and
 * that the activity is finishing.
 */
package de.dorvevan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 6: the alert names the find and its button leads to uninstalling. */
@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {

	@Test
	public void buttonUninstallsAndPostsStatusIcon() {
		Context app = RuntimeEnvironment.getApplication();
		// showIcon is stored as true before the activity starts, and the test later expects
		// notification id 7 to exist.
		app.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("showIcon", true).commit();
		Intent intent = new Intent(app, AlertActivity.class).putExtra("malname", "EICAR.Testfile").putExtra("erasename", "com.fresh");
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, intent).setup().get();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("EICAR.Testfile"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Work from the click may be queued on the main looper, so the looper is idled before the
		// started activity and the notification are read.
		ShadowLooper.idleMainLooper();

		Intent delete = shadowOf(alert).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		// Uri.fromParts with the scheme package and com.fresh gives the string package:com.fresh.
		assertEquals("package:com.fresh", delete.getDataString());
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7));
		assertTrue(alert.isFinishing());
	}
}
