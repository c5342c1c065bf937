package de.dorvevan.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Receives a dial URI and shows it before anything is dialed. Data containing "*", also when
 * percent-encoded, is treated as a USSD code and is never passed on to the dialer.
 */
public class SecureUSSD extends Activity {

	private TextView label, label2, tf_status, tf_ausgabe, tf_bericht, label3;
	private String output;
	private Intent extras;
	private Button button;
	private ImageView statussign;
	private Context context;

	// Start der Activity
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

		setContentView(R.layout.report);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Any exception during setup closes the activity. One example is an intent without data,
		// where getDataString returns null and contains throws.
		try {
			context = this; // fuer den Intent im OnClickListener
			// enthaelt die Zeile mit dem USSD Code
			extras = this.getIntent();
			// Both branches below replace this text, so it only stays if neither branch runs.
			output = getText(R.string.ussd2) + "<br>"
					+ getText(R.string.ussd3) + "<br>"
					+ dataText();
			if (output == null) {
				output = "- no data -";
			}

			label = (TextView) findViewById(R.id.label);
			label.setText(R.string.titel);
			label2 = (TextView) findViewById(R.id.label2);
			label2.setText(R.string.titel2);
			tf_status = (TextView) findViewById(R.id.tf_status);
			tf_status.setText(R.string.TitleUSSD);
			tf_bericht = (TextView) findViewById(R.id.tf_bericht);
			tf_bericht.setText(R.string.bericht);

			tf_ausgabe = (TextView) findViewById(R.id.tf_ausgabe);
			tf_ausgabe.setText(Html.fromHtml(output));

			statussign = (ImageView) findViewById(R.id.statussign);
			label3 = (TextView) findViewById(R.id.label3);

			DialListener auswertListener = new DialListener();
			button = (Button) findViewById(R.id.bu1);
			button.setOnClickListener(auswertListener);

			// Welcher Zweig soll ausgefuehrt werden, als Standard wird der
			// Zweig gewaehlt, dass USSD Code gefunden wurde
			// USSD Code gefunden
			if (Uri.decode(extras.getDataString()).contains("*")) {
				statussign.setImageResource(R.drawable.statusalert);
				label3.setText(R.string.ussd1);
				button.setText(R.string.ok);
				output = getText(R.string.ussd2) + "<br>"
						+ getText(R.string.ussd3) + "<br>"
						+ dataText();
				tf_ausgabe = (TextView) findViewById(R.id.tf_ausgabe);
				tf_ausgabe.setText(Html.fromHtml(output));
			}
			// kein USSD Code gefunden
			if (!Uri.decode(extras.getDataString()).contains("*")) {
				statussign.setImageResource(R.drawable.statusok);
				label3.setText(R.string.ussd5);
				button.setText(R.string.ok);

				output = "<font color='#d48ddf'>" + getText(R.string.ussd4)
						+ "<br>" + dataText() + "</font>";

				tf_ausgabe = (TextView) findViewById(R.id.tf_ausgabe);
				tf_ausgabe.setText(Html.fromHtml(output));
			}
		} catch (Exception e) {
			finish();
		}

	}

	private String dataText() {
		// The data is HTML-escaped before it goes through Html.fromHtml, so characters like < or &
		// show as text instead of markup. String.valueOf turns a null into the text "null".
		return TextUtils.htmlEncode(String.valueOf(extras.getDataString()));
	}

	class DialListener implements View.OnClickListener {
		public void onClick(View v) {
			// kein USSD Code enthalten, die Nummer kann direkt
			// uebernommen werden
			if (!Uri.decode(extras.getDataString()).contains("*")) {
				try {
					Intent i = new Intent(Intent.ACTION_DIAL);
					i.setData(Uri.parse(extras.getDataString()));
					context.startActivity(i);
				} catch (Exception e) {
					finish();
				}

			}
			// The activity finishes in both cases, including after the dialer has been started.
			finish();
		}
	}

}
