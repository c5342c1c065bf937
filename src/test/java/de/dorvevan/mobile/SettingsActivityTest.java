/*
 * Tests SettingsActivity's round trip through the "Options" prefs. It checks the defaults on first
 * open, changes every control, saves, and checks the stored keys and the return to the menu. It
 * then opens a fresh instance to see the saved values loaded. A second test makes sure that cancel
 * writes nothing.
 */
package de.dorvevan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the settings load and save the "Options" prefs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void saveStoresOptionsReadBackOnNextOpenAndReturnsToMenu() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// With empty prefs the mode spinner is at 0, cb3 and cb_realtime are checked and cb_filter
		// is not.
		assertEquals(0, ((Spinner) settings.findViewById(R.id.spMode)).getSelectedItemPosition());
		assertTrue(((CheckBox) settings.findViewById(R.id.cb3)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.cb_realtime)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.cb_filter)).isChecked());

		((Spinner) settings.findViewById(R.id.spMode)).setSelection(1);
		((CheckBox) settings.findViewById(R.id.cb3)).setChecked(false);
		((CheckBox) settings.findViewById(R.id.cb_realtime)).setChecked(false);
		((CheckBox) settings.findViewById(R.id.cb_filter)).setChecked(true);
		// Saving maps the controls to keys: spinner position 1 gives fastScan true, cb3 gives
		// soundEnd, cb_realtime gives realtimeOn and cb_filter gives permissionFilter.
		settings.findViewById(R.id.speichern).performClick();

		SharedPreferences options = settings.getSharedPreferences("Options", Context.MODE_PRIVATE);
		// Each getBoolean default is the opposite of the expected value, so a key that was never
		// written fails the check.
		assertTrue(options.getBoolean("fastScan", false));
		assertFalse(options.getBoolean("soundEnd", true));
		assertFalse(options.getBoolean("realtimeOn", true));
		assertTrue(options.getBoolean("permissionFilter", false));
		Intent menu = shadowOf(settings).getNextStartedActivity();
		assertEquals(InActivatorActivity.class.getName(), menu.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP must be set on the menu intent, so activities above an existing
		// menu instance are cleared.
		assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(settings.isFinishing());

		// A fresh instance must show the saved values, which shows that the screen loads its
		// controls from Options.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(1, ((Spinner) again.findViewById(R.id.spMode)).getSelectedItemPosition());
		assertFalse(((CheckBox) again.findViewById(R.id.cb3)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.cb_realtime)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.cb_filter)).isChecked());
	}

	@Test
	public void cancelClosesWithoutSaving() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBox) settings.findViewById(R.id.cb3)).setChecked(false);
		settings.findViewById(R.id.abbruch).performClick();
		assertTrue(settings.isFinishing());
		assertNull(shadowOf(settings).getNextStartedActivity());
		// Cancel writes nothing: soundEnd is absent from Options, not merely false.
		assertFalse(settings.getSharedPreferences("Options", Context.MODE_PRIVATE).contains("soundEnd"));
	}
}
