/*
 * Edits four boolean scan options kept in the private SharedPreferences file "Options". onCreate
 * loads them into fields and shows them on three checkboxes and a two-entry mode spinner. Saving
 * reads the widgets back, writes all four keys with commit, then returns to InActivatorActivity;
 * cancel finishes without writing.
 */
package de.dorvevan.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingsActivity extends Activity implements View.OnClickListener {
	
	private Button abbruchButton, speicherButton;
	private CheckBox cb3, cb_realtime, cb_filter;
	private TextView label,label1, label2, tf_status, tf_info, permText;
	private Spinner sp1;
	private SharedPreferences options;
	/**
	 * Spinner position at save time: 1 means fast scan, 0 the normal scan.
	 */
	private int scanMode;
	
	// Option, ob der Fast-Scan gestartet werden soll
	private boolean fastScan = false;
	/**
	 * Initial values match the defaults passed to getBoolean and the ones restored in the catch
	 * block.
	 */
	private boolean soundEnd = true;
	private boolean realtimeOn = true;
	private boolean permissionFilter = false; 
	
	// String fuer den Spinner
	private String[] modeAuswahl = new String[2];


	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Ein-/Ausschalten der Header und Anpassung an
		// unterschiedliche Geräteauflösungen
		boolean tablet = getResources().getBoolean(R.bool.screen_xlarge);
		if (tablet) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.settings);
		
		try {
			// The same file name and keys are used when saving in onClick, so load and save stay
			// in step.
			options = getSharedPreferences("Options", MODE_PRIVATE);
			fastScan = options.getBoolean("fastScan", false);
			soundEnd = options.getBoolean("soundEnd", true);
			realtimeOn = options.getBoolean("realtimeOn", true);
			permissionFilter = options.getBoolean("permissionFilter", false);
			// Wert wird gelesen, aber nicht verwendet
			options.getBoolean("screenOn", true);
		} catch (Exception e) {
			// Bei Fehlerabfrage -> Standard setzen
			fastScan = false;
			// On any read failure all options fall back to the same defaults getBoolean would use.
			soundEnd = true;
			realtimeOn = true;
			permissionFilter = false;
		}

		permText = (TextView) findViewById(R.id.permText);
		// Leading spaces indent the label text inside the layout.
		permText.setText("   " + getText(R.string.permText));

		label1 = (TextView) findViewById(R.id.modeText);
		label1.setText("   " + getText(R.string.option1));

		label = (TextView) findViewById(R.id.label);
		label.setText(R.string.titel);

		label2 = (TextView) findViewById(R.id.label2);
		label2.setText(R.string.titel2);

		tf_status = (TextView) findViewById(R.id.tf_status);
		tf_status.setText(R.string.settings);

		tf_info = (TextView) findViewById(R.id.tf_info);
		tf_info.setText(R.string.setInfo);

		cb3 = (CheckBox) findViewById(R.id.cb3);
		cb3.setText("    " + getText(R.string.optSound));

		cb_realtime = (CheckBox) findViewById(R.id.cb_realtime);
		cb_realtime.setText("    " + getText(R.string.optRealtime));
		
		cb_filter = (CheckBox) findViewById(R.id.cb_filter);
		cb_filter.setText("    " + getText(R.string.optFilter));
		
		// Each checkbox starts in the state of its loaded option.
		if (soundEnd) {
			cb3.setChecked(true);
		} else {
			cb3.setChecked(false);
		}
		if (permissionFilter) {
			cb_filter.setChecked(true);
		} else {
			cb_filter.setChecked(false);
		}
		if (realtimeOn) {
			cb_realtime.setChecked(true);
		} else {
			cb_realtime.setChecked(false);
		}

		sp1 = (Spinner) findViewById(R.id.spMode);
		
	    modeAuswahl[0]=this.getString(R.string.scMode1);
	    modeAuswahl[1]=this.getString(R.string.scMode2);
		
		// android.R.layout.simple_spinner_item ist ein fertiges Standard TextView
		ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,modeAuswahl);
		sp1.setAdapter(adapter);
		// fastScan true selects index 1, the second entry scMode2; false selects scMode1.
		if (fastScan) {
			sp1.setSelection(1);
		} else {
			sp1.setSelection(0);
		}
		// android.R.layout.simple_spinner_dropdown_item ist ebenfalls ein
		// fertiges Standard TextView
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		abbruchButton = (Button) findViewById(R.id.abbruch);
		abbruchButton.setOnClickListener(this);

		speicherButton = (Button) findViewById(R.id.speichern);
		speicherButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		// Both checks run, but a view can only match one button.
		if (v == abbruchButton) {
			finish();
		}

		if (v == speicherButton) {
			// Maps the spinner back to the flag: position 1 gives fastScan true, anything else
			// false.
			scanMode = sp1.getSelectedItemPosition();
			if (scanMode == 1) {
				fastScan = true;
			} else {
				fastScan = false;
			}
			soundEnd = cb3.isChecked();
			permissionFilter = cb_filter.isChecked();
			realtimeOn = cb_realtime.isChecked();
			options = getSharedPreferences("Options", MODE_PRIVATE);
			SharedPreferences.Editor editor = options.edit();
			editor.putBoolean("fastScan", fastScan);
			editor.putBoolean("soundEnd", soundEnd);
			editor.putBoolean("realtimeOn", realtimeOn);
			editor.putBoolean("permissionFilter", permissionFilter);
			// commit writes synchronously, so the values are stored before InActivatorActivity is
			// started.
			editor.commit();
			Intent intent = new Intent(this, InActivatorActivity.class);
			// CLEAR_TOP removes activities above an existing InActivatorActivity in the task,
			// including this one, instead of stacking a new copy on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Ends this screen in case it was not cleared by the flag above.
			finish();
		}

	}

}
