/*
 * Builds the launcher's main menu. onCreate sets the window mode, the title labels, a last-scan
 * line read from the "Settings" prefs and a two-row list. onItemClick then turns a row tap into a
 * start of ScannerActivity or SettingsActivity. The row order in menuAuswahl and the position test
 * in onItemClick must stay in step.
 */
package de.dorvevan.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Main menu: shows the time of the last full scan and starts the full scan or the settings.
 */
public class InActivatorActivity extends Activity implements AdapterView.OnItemClickListener {

	private TextView label, label2, tf_status, tf_last;
	private ListView menu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On screens flagged xlarge the window drops its title and goes fullscreen, and elsewhere
		// the orientation is locked to portrait. requestWindowFeature has to run before
		// setContentView, so this block comes first.
		boolean tablet = getResources().getBoolean(R.bool.screen_xlarge);
		if (tablet) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.main);

		label = (TextView) findViewById(R.id.label);
		label.setText(R.string.titel);
		label2 = (TextView) findViewById(R.id.label2);
		label2.setText(R.string.titel2);
		tf_status = (TextView) findViewById(R.id.tf_status);
		tf_status.setText(R.string.mainmenue);

		// ScannerActivity speichert die Zeit des letzten vollen Scans
		String lastscan = getSharedPreferences("Settings", MODE_PRIVATE).getString("lastscan", getString(R.string.noscan));
		tf_last = (TextView) findViewById(R.id.tf_last);
		// With no stored scan time the line reads the last label followed by the noscan string,
		// which MainMenuTest checks with endsWith.
		tf_last.setText(getString(R.string.last) + " " + lastscan);

		String[] menuAuswahl = { getString(R.string.mp1), getString(R.string.mp2) };
		menu = (ListView) findViewById(R.id.ListViewMenu);
		menu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menuAuswahl));
		menu.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0, the mp1 row, starts a full scan with no extras. Any other position, which
		// with this two-item list means row 1 (mp2), opens the settings.
		if (position == 0) {
			startActivity(new Intent(this, ScannerActivity.class));
		} else {
			startActivity(new Intent(this, SettingsActivity.class));
		}
	}
}
