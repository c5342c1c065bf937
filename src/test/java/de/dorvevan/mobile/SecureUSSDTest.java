/*
 * Checks that SecureUSSD is the activity the package manager picks for ACTION_VIEW on a tel: URI,
 * and that it tells USSD codes from plain numbers. A code gets the alert sign, and its button only
 * closes the screen. A plain number gets the ok sign, and its button opens the dialer with the
 * same URI.
 */
package de.dorvevan.mobile;

import static de.dorvevan.mobile.TestApps.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: tel: links are shown first; a USSD code is never dialled. */
@RunWith(RobolectricTestRunner.class)
public class SecureUSSDTest {

	private SecureUSSD open(String data) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
		ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		// resolveActivity must return SecureUSSD, so the manifest's tel: filter is checked before
		// the activity is built.
		assertEquals(SecureUSSD.class.getName(), handler.activityInfo.name);
		return Robolectric.buildActivity(SecureUSSD.class, view).setup().get();
	}

	@Test
	public void ussdCodeIsShownAndNotDialledAlsoWhenPercentEncoded() {
		// The second form is the first with * and # percent-encoded (%2A and %23), so the code
		// must be detected after decoding.
		for (String data : new String[] { "tel:*#06#", "tel:%2A%2306%23" }) {
			SecureUSSD ussd = open(data);
			assertEquals(R.drawable.statusalert, sign(ussd));
			ussd.findViewById(R.id.bu1).performClick();
			// No activity at all is started for a code.
			assertNull(shadowOf(ussd).getNextStartedActivity());
			assertTrue(ussd.isFinishing());
		}
	}

	@Test
	public void plainNumberOpensTheDialer() {
		SecureUSSD ussd = open("tel:12345");
		assertEquals(R.drawable.statusok, sign(ussd));
		ussd.findViewById(R.id.bu1).performClick();
		Intent dial = shadowOf(ussd).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:12345", dial.getDataString());
	}
}
