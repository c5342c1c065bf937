/*
 * Sends BOOT_COMPLETED with different "Options" values and inspects notification 7. Its content
 * intent must open the main menu when realtime is on and the settings when it is off. With
 * showIcon false there must be no notification 7 at all.
 */
package de.dorvevan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: on BOOT_COMPLETED the status icon (id 7) follows the "Options" prefs. */
@RunWith(RobolectricTestRunner.class)
public class StatusReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private Notification boot(boolean showIcon, boolean realtimeOn) {
		app.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putBoolean("showIcon", showIcon).putBoolean("realtimeOn", realtimeOn).commit();
		// The broadcast names no component, so it reaches the receivers the manifest registers for
		// BOOT_COMPLETED. Idling the main looper delivers it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(nm).getNotification(7);
	}

	private static String target(Notification n) {
		// The PendingIntent's saved intent gives the component that a tap on the icon opens.
		return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void postsIconLeadingToMenuOrSettingsAndCancelsItWhenOff() {
		assertEquals(InActivatorActivity.class.getName(), target(boot(true, true)));
		assertEquals(SettingsActivity.class.getName(), target(boot(true, false)));
		// This runs after two boots that posted the icon, so it also checks that showIcon false
		// removes an icon that is already shown.
		assertNull(boot(false, true));
	}
}
