/*
 * Shows the result of a scan handed over in the starting Intent: the number of findings, an HTML
 * report, a comma-separated list of package names and whether to beep. onCreate picks the clean or
 * alert look from the count and may start a beep, which onDestroy releases. When findings exist,
 * the button opens the system uninstall screen for each listed package, and Back is held up by a
 * warning dialog.
 */
package de.dorvevan.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.StringTokenizer;

public class ReportActivity extends Activity {

	/**
	 * Overwritten in onCreate from the "soundEnd" extra; a missing key yields false from
	 * Bundle.getBoolean, so no beep.
	 */
	private Boolean soundEnd = true;

	private TextView label, label2, tf_status, tf_ausgabe, tf_bericht, label3;
	private String output, todo;
	private String todosingle;
	/**
	 * Drives every branch: below 1 counts as clean, 1 or more enables uninstalling and the Back
	 * warning.
	 */
	private int appsInfected;
	/**
	 * Stays null unless the beep was created, which is why onDestroy checks it.
	 */
	private MediaPlayer mediaplayer;
	private Button button;
	private ImageView statussign;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Starten der Activity
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Ein-/Ausschalten der Header und Anpassung an
		// unterschiedliche Geräteauflösungen
		boolean tablet = getResources().getBoolean(R.bool.screen_xlarge);
		// Large screens drop the title bar and go fullscreen; all others are locked to portrait.
		if (tablet) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.report);
		// Keeps the display on while the report is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Daten aus dem Intent holen
		Bundle extras = this.getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so a caller that omits "anzFunde" gets the
		// clean branch.
		appsInfected = extras.getInt("anzFunde");
		output = extras.getString("output");
		todo = extras.getString("todo");
		soundEnd = extras.getBoolean("soundEnd");

		label = (TextView) findViewById(R.id.label);
		label.setText(R.string.titel);
		label2 = (TextView) findViewById(R.id.label2);
		label2.setText(R.string.titel2);
		tf_status = (TextView) findViewById(R.id.tf_status);
		tf_status.setText(R.string.zusammen);
		tf_bericht = (TextView) findViewById(R.id.tf_bericht);
		tf_bericht.setText(R.string.bericht);

		tf_ausgabe = (TextView) findViewById(R.id.tf_ausgabe);
		// The report is parsed as HTML, so markup from the caller renders as formatting.
		tf_ausgabe.setText(Html.fromHtml(output));

		statussign = (ImageView) findViewById(R.id.statussign);
		label3 = (TextView) findViewById(R.id.label3);

		UninstallListener auswertListener = new UninstallListener();
		button = (Button) findViewById(R.id.bu1);
		button.setOnClickListener(auswertListener);

		// Ausfuehren, wenn kein Schadcode gefunden wurde
		if (appsInfected < 1) {
			statussign.setImageResource(R.drawable.statusok);
			label3.setText(R.string.allesok);
			// In the clean case the listener only calls finish, so the label reads as ending.
			button.setText(R.string.beenden);
		}
		// Ausfuehren, wenn Schadcode gefunden wurde
		else {
			statussign.setImageResource(R.drawable.statusalert);
			label3.setText(R.string.nixok);
			button.setText(R.string.entfernen);
		}
		if (soundEnd){
			// Abspielen des Sounds, sobald alle Apps untersucht wurden
			try {
			// MediaPlayer.create returns null when it cannot prepare the sound, hence the null
			// check; any exception is swallowed so the report still shows.
			mediaplayer = MediaPlayer.create(getApplicationContext(),
					R.raw.beep);
			if (mediaplayer != null) {
				mediaplayer.start();
			}
			} catch (Exception e){
				
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Frees the player's native resources before the activity goes away.
		if (mediaplayer != null) mediaplayer.release();
		super.onDestroy();
	}

	// Ueberschreiben der Zurueck-Taste in der Report-Activity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is only intercepted while findings exist; otherwise the default handling closes the
		// activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (appsInfected > 0)) {

			// Hinweis, dass Schadcodes erst geloescht werden muessen
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setIcon(android.R.drawable.ic_dialog_info);
			// Not cancelable, so the user has to pick one of the two buttons.
			ad.setCancelable(false);
			ad.setTitle(R.string.warnung);
			ad.setMessage(getString(R.string.warntext2));
			ad.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.beenden),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Ends the whole process, not just this activity.
							System.exit(0);
						}
					});
			ad.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.entfernen2),
					new DialogInterface.OnClickListener() {
						// Empty handler: the dialog just closes and the user stays on the report
						// to use the remove button.
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			ad.show();
			// Returning true consumes the key so the default Back handling does not run.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// Listener fuer den Button
	class UninstallListener implements View.OnClickListener {
		
		public void onClick(View v) {
			if (appsInfected >= 1) {
				// Loeschierung der Schadanwendungen
				StringTokenizer st = new StringTokenizer(todo, ",");
				for (int i = 0; i < appsInfected; i++) {
					todosingle = st.nextToken();
					Uri uninstallUri = Uri.fromParts("package", todosingle,
							null);

					Intent intent = new Intent(Intent.ACTION_DELETE, uninstallUri);
					startActivity(intent);
				}
				// The uninstall screens started above remain open after this activity finishes.
				finish();
			} else {
				finish();
			}
		}
	}
}
