/*
 * Scans Android packages for malware, either every installed app or one freshly downloaded APK
 * passed in through the launching intent. Encrypted definition assets are decrypted into private
 * files, parsed into pattern and MD5-blacklist arrays by initScanner, and then deleted again by
 * resteWeg. Each APK is opened as a ZIP by unpackApk; pruefeDatei byte-matches every entry against
 * the patterns and saves nested archives so they can be unpacked in turn, while blCheck compares
 * whole-file MD5 sums. Scanning runs on a background thread and touches views only through
 * handler1, while counters and the HTML log in output are fields shared with the posted runnables.
 */
package de.dorvevan.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ScannerActivity extends Activity {

	private Bundle				extras;
	private Drawable			icon;
	private Handler				handler1;
	private TextView			da;
	private TextView			fu;
	private TextView			wa;
	private TextView			label, label2, label3, label4, label5, label6, label7, label8;
	private MediaPlayer			mediaplayer;
	private SharedPreferences	settings;
	private SharedPreferences	options;
	private Context				c;
	private Intent				reportIntent;
	private ImageView			led1;
	private ImageView			led2;
	private ImageView			led3;
	private ScrollView			sv;
	private TextView			tf_status, tf_bericht, tf_ausgabe;
	/**
	 * Loaded by readSettings; when true only the MD5 blacklist is checked and no archive contents
	 * are unpacked.
	 */
	private boolean				fastScan	= false;
	private boolean				realtimeOn	= true;
	private boolean				soundEnd	= true;
	private String				defiLine;

	// Arrays fuer DB
	private String[]			malName, malName_bl;
	private byte[][]			malPattern1, malPattern2, malPattern3, malPattern4;
	private String[]			malPattern_bl;
	private int[]				malType, malTokens, malVariant;
	/**
	 * funde counts all finds, dateien the files examined, warnungen the advisory warnings, and fpa
	 * the finds for the package currently being scanned, so callers can test fpa to decide whether
	 * one app was hit.
	 */
	private int					defiLines, defiLines_bl, funde, dateien, warnungen, fpa = 0, fileLength;
	private int					match, patLen, patByte;
	private String[]			pkg_path;
	/**
	 * Holds the private-file paths of nested ZIP archives found by pruefeDatei; gotGeschenk is the
	 * number of valid entries, and the array length of 100 caps how many are saved per scan run.
	 */
	private String[]			listGeschenke;
	//
	private static final byte[]	secretKey	= { 0, 0, 0, 0, 0, 0, 0, 0 };			// 8
	private static Cipher		ecipher, dcipher;
	/**
	 * CBC initialisation vector shared by both ciphers in decryptDefinitions; decryption only
	 * succeeds when it matches the one used to encrypt the assets.
	 */
	private static byte[]		iv			= { (byte) 0xB2, 0x12, (byte) 0xD5, (byte) 0xB2, 0x44, 0x21, (byte) 0xC3, (byte) 0xC3 };
	private byte[]				fileBuffer;
	private String				checksum, apkPath, erasename;
	//
	private String				en_gesamt	= "";
	private int					appsInfected = 0, gotGeschenk;
	private float				appsgesamt, progress;
	//
	// Calendar für Zeitanzeige
	//
	private Calendar			calend;
	private Date				time;
	private DateFormat			format		= new SimpleDateFormat("E - dd. MMM yyyy - HH:mm:ss");
	/**
	 * output accumulates the whole scan log as HTML fragments; every update re-renders all of it
	 * with Html.fromHtml, and it is finally handed to ReportActivity.
	 */
	private String				zeitzeil, appname, output = "";
	//
	private boolean				blfund		= false;
	private String				filena, fileEndung, actMalName;
	/**
	 * Per-entry and per-package flags: isDEX and isELF restrict which definition types apply to
	 * the current buffer, while the other two choose the wording of the advertising warning.
	 */
	private boolean				isDEX = false, isELF = false, isIconMaker = false, isPushNotification = false;
	//
	private String				en;

	/**
	 * Not final in content: onCreate and initScanner overwrite single bytes before
	 * decryptDefinitions builds the DES key from it, so that order of calls is required for the
	 * assets to decrypt.
	 */
	private static final byte[]	keyBytes	= { 0, 0, 0, 0, 0, 0, 0, 0 };

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the whole process as soon as the activity leaves the foreground, so a scan never
		// continues unseen.
		System.exit(0);
	}

	/*
	 * Get notified about configuration changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = getResources();
		// Must run before anything below reads fastScan or realtimeOn, because those fields only
		// hold their declared defaults until the stored options are loaded.
		readSettings();
		boolean tablet = res.getBoolean(R.bool.screen_xlarge);
		if (tablet) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.scanner);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		c = this;
		// Intent-Daten wenn von BroadcastReceiver geschickt
		extras = getIntent().getExtras();
		// Launched with extras but real-time scanning switched off: only a notification pointing
		// to SettingsActivity is posted, and the worker thread below then just finishes. Reusing
		// id 7 replaces any earlier notification instead of stacking them.
		if (realtimeOn == false && extras != null) {
			NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			int icon = R.drawable.logo_free8;
			CharSequence tickerText = getString(R.string.titel);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			Intent i = new Intent(this, SettingsActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
			CharSequence contentTitle = getString(R.string.titel);
			CharSequence contentText = getString(R.string.noRealNote);
			notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// so wird die notification Instanz mit derselben Id wie zuvor
			// ueberschrieben:
			notifier.notify(7, notification);
		}
		// Toast mit eigenem Layout
		if (extras != null && realtimeOn == true) {
			LayoutInflater inflater = (LayoutInflater) c.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.toast_layout, null);
			TextView text = (TextView) layout.findViewById(R.id.text);
			Toast toast = new Toast(c);
			text.setText(c.getString(R.string.dl_message));
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
		}
		// The full scan buffers up to 1 MiB per ZIP entry, so a larger minimum heap is requested;
		// the MD5-only fast scan streams in 8 KiB chunks and skips this.
		if (!fastScan) VMRuntime.getRuntime().setMinimumHeapSize((long) (12.0 * 1024 * 1024));
		listGeschenke = new String[100]; // Max Anzahl Elternteile toll verpackt.
		label = (TextView) findViewById(R.id.label);
		label.setText(R.string.titel);
		label2 = (TextView) findViewById(R.id.label2);
		label2.setText(R.string.titel2);
		tf_status = (TextView) findViewById(R.id.tf_status);
		tf_bericht = (TextView) findViewById(R.id.tf_bericht);
		tf_bericht.setText(R.string.bericht);
		tf_ausgabe = (TextView) findViewById(R.id.tf_ausgabe);
		label3 = (TextView) findViewById(R.id.label3);
		label3.setText(R.string.label3);
		label4 = (TextView) findViewById(R.id.label4);
		label4.setText(R.string.label4);
		label5 = (TextView) findViewById(R.id.label5);
		label5.setText(R.string.label5);
		label6 = (TextView) findViewById(R.id.label6);
		if (fastScan)
			label6.setText(R.string.label6a);
		else
			label6.setText(R.string.label6);
		label7 = (TextView) findViewById(R.id.label7);
		label7.setText(R.string.label7);
		label8 = (TextView) findViewById(R.id.label8);
		label8.setText(R.string.label8);
		da = (TextView) findViewById(R.id.tf_dateien);
		da.setText("0"); // Anfangswert, wird später neu gesetzt.
		fu = (TextView) findViewById(R.id.tf_funde);
		fu.setText("0"); // Anfangswert, wird später neu gesetzt.
		wa = (TextView) findViewById(R.id.tf_warnungen);
		wa.setText("0"); // Anfangswert, wird später neu gesetzt.
		// Handler wird spaeter fuer TextViewAusgabe gebraucht
		handler1 = new Handler();
		// Chiffre Schlüssel anpassen
		keyBytes[2] = 'y';
		getFilesDir();
		// als nächstes Ergebnis-Intent erzeugen
		reportIntent = new Intent(this, ReportActivity.class);
		// activity function
		new Thread(new Runnable() {

			// Three paths: no extras means a full scan of all installed packages; extras with
			// real-time on scan just the APK named in "job"; otherwise the activity closes. All
			// view changes are posted through handler1 because this code runs off the UI thread.
			public void run() {
				if (extras == null) {
					handler1.post(new Runnable() {

						public void run() {
							if (fastScan == false)
								tf_status.setText(R.string.status1);
							else
								tf_status.setText(R.string.status10);
						}
					});
					initScanner(); // Scanner vorbereiten
					// Hauptaufgabe: Jobs ausführen
					getInstalledApps(); // Job: alle installierten Programme
										// laden
				}
				else if (realtimeOn) { // wenn activity von
										// BroadcastReceiver geladen
					apkPath = extras.getString("job"); // Path to new Downloaded
														// APK
					appname = extras.getString("name"); // AppName
					erasename = extras.getString("erasename"); // erasename
					handler1.post(new Runnable() {

						public void run() {
							tf_status.setText(R.string.status2);
							led1 = (ImageView) findViewById(R.id.logo);
							led1.setImageResource(R.drawable.install);
						}
					});
					initScanner(); // Scanner vorbereiten
					// Reuses the same flow as the full scan with a one-element path array, so
					// blCheck and the nested-archive loop work unchanged.
					pkg_path = new String[1];
					pkg_path[0] = apkPath;
					gotGeschenk = 0;
					if (fastScan == false)
						unpackApk(apkPath);
					else
						fpa = 0;
					// The MD5 blacklist is consulted only if the pattern scan found nothing; in
					// fast-scan mode fpa is forced to 0 so the hash check always runs.
					if (fpa < 1 && pkg_path[0] != null) blCheck(pkg_path[0]);
					if (gotGeschenk > 0 && fastScan == false) {
						for (int g = 0; g < gotGeschenk; g++) {
							unpackApk(listGeschenke[g]);
							deleteTemp(listGeschenke[g]);
						}
					}
					resteWeg(); // Lösche Definitionsdateien
					// A clean download closes silently; otherwise a non-cancelable dialog names
					// the last find and offers uninstalling the package passed as "erasename".
					if (funde < 1) {
						finish();
					}
					else {
						handler1.post(new Runnable() {

							public void run() {
								final AlertDialog ad;
								ad = new AlertDialog.Builder(c).create();
								ad.setIcon(android.R.drawable.ic_dialog_alert);
								ad.setTitle(getString(R.string.fundbox));
								ad.setCancelable(false);
								ad.setMessage(getString(R.string.fundboxtext1) + actMalName + getString(R.string.fundboxtext2));
								ad.setButton(getString(R.string.weiter), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										Uri packageURI = Uri.fromParts("package", erasename, null);
										Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
										startActivity(uninstallIntent);
										finish();
									}
								});
								ad.show();
							}
						});
					}
				}
				else { // Nachfrage war: nicht scannen...
					finish();
				}
			}
		}).start(); // Thread
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and replaced by a confirm dialog: quitting deletes the decrypted
		// definitions and kills the process, while continuing does nothing so the worker thread
		// keeps scanning.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setIcon(android.R.drawable.ic_dialog_info);
			ad.setCancelable(false);
			ad.setTitle(R.string.warnung);
			ad.setMessage(getString(R.string.warntext1));
			ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.beenden), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					resteWeg(); // Lösche Definitionsdateien
					System.exit(0);
				}
			});
			ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.fortsetzen), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {}
			});
			ad.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Deleting both decrypted files limits their plaintext copies to the time between initScanner
	 * and the end of a scan; any failure is ignored so callers can always proceed.
	 */
	public void resteWeg() { // löscht definitionen nach Gebrauch
		try {
			File wr_file = getFilesDir();
			String s = wr_file.getCanonicalPath();
			s += "/defipa.dat";
			File wr_file1 = new File(s);
			if (wr_file1.exists()) wr_file1.delete();
			File bl_file = getFilesDir();
			String ss = bl_file.getCanonicalPath();
			ss += "/defibl.dat";
			File bl_file1 = new File(ss);
			if (bl_file1.exists()) bl_file1.delete();
		} catch (Exception ed) {}
	}

	/**
	 * Hashes the whole file in 8 KiB chunks and compares the digest with every blacklist entry;
	 * the LED updates show progress only in fast mode, where this is the only check.
	 */
	public void blCheck(String pathto) {
		byte[] buffer;
		try {
			if (fastScan) { // Progress status ausgeben
				handler1.post(new Runnable() {

					public void run() {
						da = (TextView) findViewById(R.id.tf_dateien);
						da.setText("" + dateien);
						led2 = (ImageView) findViewById(R.id.led2);
						led2.setImageResource(R.drawable.ledon);
						led3 = (ImageView) findViewById(R.id.led3);
						led3.setImageResource(R.drawable.ledoff);
					}
				});
			}
			MessageDigest md = MessageDigest.getInstance("MD5");
			File f = new File(pathto);
			InputStream is = new FileInputStream(f);
			buffer = new byte[8192]; // wer viel hat, nimmt mehr: Byte-Buffer
			int read;
			while ((read = is.read(buffer)) > 0) {
				md.update(buffer, 0, read);
			}
			is.close();
			byte[] md5 = md.digest();
			BigInteger bi = new BigInteger(1, md5);
			// The signed-magnitude BigInteger drops leading zero bytes, so padding to 32 hex
			// digits is needed: a digest starting 0x0a must give "0a…" rather than "a…" to equal
			// the stored hash.
			checksum = String.format("%032x", bi); // mit fuehrenden Nullen, wie in der Blacklist
			if (fastScan) { // Progress status ausgeben
				handler1.post(new Runnable() {

					public void run() {
						da = (TextView) findViewById(R.id.tf_dateien);
						da.setText("" + dateien);
						led2 = (ImageView) findViewById(R.id.led2);
						led2.setImageResource(R.drawable.ledoff);
						led3 = (ImageView) findViewById(R.id.led3);
						led3.setImageResource(R.drawable.ledon);
					}
				});
			}
			// The loop does not stop at the first hit, so a hash listed twice counts as two finds;
			// blfund makes make_fund take the name from the blacklist array instead of the pattern
			// array.
			for (int bl = 0; bl < defiLines_bl; ++bl) {
				if (checksum.equalsIgnoreCase(malPattern_bl[bl])) {
					blfund = true;
					make_fund(bl);
					blfund = false;
				}
			}
		} catch (Exception fnfex) {
			fnfex.printStackTrace();
		}
	}

	/**
	 * Walks every installed package, flags push-advertising components, scans it according to
	 * fastScan, and collects infected package names; afterwards it stores the scan time, removes
	 * the decrypted definitions and opens ReportActivity with the results.
	 */
	public void getInstalledApps() {
		int x, g;
		calend = Calendar.getInstance(); // Zeitanzeige OK
		time = calend.getTime();
		zeitzeil = format.format(time);
		output += "<font color='#d48ddf'>" + zeitzeil + "<br>" + getString(R.string.suchbeginn) + "<br>" + "</font>";
		handler1.post(new Runnable() {

			public void run() {
				sv = (ScrollView) findViewById(R.id.scroll);
				da = (TextView) findViewById(R.id.tf_ausgabe);
				da.setText(Html.fromHtml(output));
				sv.post(new Runnable() {

					public void run() {
						sv.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		});
		final PackageManager pm = getPackageManager();
		List<PackageInfo> pkginfo_list = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
		appsgesamt = pkginfo_list.size(); // gibt Wert für Status-Anzeige
		pkg_path = new String[pkginfo_list.size()];
		for (x = 0; x < pkginfo_list.size(); x++) {
			try {
				fpa = 0;
				// The cast truncates before storing into the float, e.g. package 37 of 200 gives
				// 18.5, stored as 18.0 and shown as "18.0 %".
				progress = (int) (x / appsgesamt * 100);
				handler1.post(new Runnable() {

					public void run() {
						tf_status = (TextView) findViewById(R.id.tf_status);
						if (fastScan == false)
							tf_status.setText(getString(R.string.status1) + "  " + progress + " %");
						else
							tf_status.setText(getString(R.string.status10) + "  " + progress + " %");
					}
				});
				PackageInfo pkginfo = pkginfo_list.get(x);
				pkg_path[x] = pkginfo.applicationInfo.publicSourceDir;
				icon = pm.getApplicationIcon(pkginfo.applicationInfo);
				appname = (String) pm.getApplicationLabel(pkginfo.applicationInfo);
				en = pkginfo.packageName;
				handler1.post(new Runnable() {

					public void run() {
						led1 = (ImageView) findViewById(R.id.logo);
						led1.setImageDrawable(icon);
					}
				});
				// Only affects the wording of a later advertising warning, which adds an extra
				// sentence when the app may place shortcuts.
				if (pm.checkPermission("android.permission.INSTALL_SHORTCUT", en) == PackageManager.PERMISSION_GRANTED)
					isIconMaker = true;
				else
					isIconMaker = false;
				isPushNotification = false;
				try {
					// Start Services
					PackageItemInfo[] items;
					PackageItemInfo item;
					items = pkginfo.services;
					if (items != null) {
						for (int i = 0; i < items.length; i++) {
							item = items[i];
							if (item.toString().contains("com.appenda.")) isPushNotification = true;
							if (item.toString().contains("com.iac.notification.")) isPushNotification = true;
							if (item.toString().contains("com.moolah.NotificationService")) isPushNotification = true;
							if (item.toString().contains("com.adnotify.")) isPushNotification = true;
							// The length test keeps every substring below inside bounds; the two
							// branches test the same fixed-offset pattern shifted by one
							// character, ending in ".PushService".
							if (item.toString().length() > 58)
								if (item.toString().substring(21, 25).equals("com.") && item.toString().substring(33, 34).equals(".") && item.toString().substring(47, 59).equals(".PushService")) {
									isPushNotification = true;
								}
								else {
									if (item.toString().substring(21, 25).equals("com.") && item.toString().substring(32, 33).equals(".") && item.toString().substring(46, 58).equals(".PushService")) isPushNotification = true;
								}
						}
					}
					// Start Activities
					items = pkginfo.activities;
					if (items != null) {
						for (int i = 0; i < items.length; i++) {
							item = items[i];
							if (item.toString().contains("com.airpush.")) isPushNotification = true;
							if (item.toString().contains("com.appenda.")) isPushNotification = true;
							if (item.toString().contains("com.iac.notification.")) isPushNotification = true;
							if (item.toString().contains("com.tapit.adview.notif.")) isPushNotification = true;
							if (item.toString().contains("com.adnotify.")) isPushNotification = true;
						}
					}
					// Start Broadcast Receivers
					items = pkginfo.receivers;
					if (items != null) {
						for (int i = 0; i < items.length; i++) {
							item = items[i];
							if (item.toString().contains("com.LeadBolt.AdNotification")) isPushNotification = true;
							if (item.toString().contains("com.appenda.")) isPushNotification = true;
							if (item.toString().contains("com.iac.notification.")) isPushNotification = true;
							if (item.toString().contains("com.adnotify.")) isPushNotification = true;
						}
					}
					if (isPushNotification) {
						makeWarnAdvertising();
					}
				} catch (Exception sax) {}
				// Full scan order per package: reset the nested-archive count, unpack the APK,
				// then for each saved inner archive check its hash, unpack it and delete it, and
				// finally hash the APK itself if no pattern matched.
				if (fastScan == false) {
					gotGeschenk = 0;
					unpackApk(pkg_path[x]);
					if (gotGeschenk > 0) {
						// The condition rereads gotGeschenk on every pass, so archives found while
						// unpacking an inner archive are appended and handled by this same loop,
						// up to the 100-slot limit.
						for (g = 0; g < gotGeschenk; g++) {
							blCheck(listGeschenke[g]);
							unpackApk(listGeschenke[g]);
							deleteTemp(listGeschenke[g]);
						}
					}
					if (fpa < 1 && pkg_path[x] != null) {
						blCheck(pkg_path[x]);
					}
				}
				else {
					// Bei FastScan nur MD5 überprüfen
					blCheck(pkg_path[x]);
					dateien++;
				}
				// Any find during this package, from patterns or hashes, marks the whole app as
				// infected and appends its package name to the comma-separated list sent to the
				// report.
				if (fpa > 0) {
					en_gesamt += en + ",";
					appsInfected++;
				}
			} catch (Exception ee) {
				continue;
			}
		}
		if (appsInfected < 1) output += "<font color='#d48ddf'>" + getString(R.string.sucheOK) + "<br></font>";
		output += "<font color='#d48ddf'>" + getString(R.string.suchende) + "<br></font>";
		// Records when this full scan started, under "lastscan" in the "Settings" preferences;
		// commit writes synchronously on this worker thread.
		settings = getSharedPreferences("Settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("lastscan", zeitzeil);
		editor.commit();
		handler1.post(new Runnable() {

			public void run() {
				sv = (ScrollView) findViewById(R.id.scroll);
				da = (TextView) findViewById(R.id.tf_ausgabe);
				da.setText(Html.fromHtml(output));
				sv.post(new Runnable() {

					public void run() {
						sv.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		});
		//
		resteWeg(); // lösche Definitionsdateien
		reportIntent.putExtra("anzFunde", appsInfected);
		reportIntent.putExtra("output", output);
		reportIntent.putExtra("todo", en_gesamt);
		reportIntent.putExtra("soundEnd", soundEnd);
		startActivity(reportIntent);
	}

	/**
	 * Removes one extracted nested archive after it was scanned; failures are ignored since the
	 * next app overwrites the same numbered files anyway.
	 */
	public void deleteTemp(String tempFile) { // löscht eingepackte Temp-Dateien frisch aus Main
		File tf = new File(tempFile);
		try {
			tf.delete();
		} catch (Exception e) {

		}
	}

	/**
	 * Examines the entry now held in fileBuffer: saves it as a numbered private file if it starts
	 * with the ZIP local-header signature, then tests it against every definition applicable to
	 * its detected file type.
	 */
	public void pruefeDatei() {
		int i;
		// The free-slot test keeps listGeschenke from overflowing; the buffer is at least 5 bytes
		// long, so indexes 0 to 3 always exist.
		if (gotGeschenk < listGeschenke.length && fileBuffer[0] == 80 && fileBuffer[1] == 75 && fileBuffer[2] == 3 && fileBuffer[3] == 4) {
			gotGeschenk++; // nutze APK's ab 1
			File f = getFilesDir();
			try {
				String s = f.getCanonicalPath(); // als /data/data/...
				// Files are named 1.dat, 2.dat and so on; numbering restarts whenever a caller
				// resets gotGeschenk, so each package reuses the same names. Only the bytes read
				// into fileBuffer are written, at most its 1 MiB cap.
				listGeschenke[gotGeschenk - 1] = s + "/" + gotGeschenk + ".dat";
				File f1 = new File(s + "/" + gotGeschenk + ".dat");
				OutputStream os;
				os = new FileOutputStream(f1);
				os.write(this.fileBuffer);
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		isDEX = false;
		isELF = false;
		// The "dex" prefix marks Dalvik bytecode and "ELF" at offsets 1 to 3 marks native
		// binaries; both flags are reset first so a previous entry never carries over.
		if (fileBuffer[0] == 100 && fileBuffer[1] == 101 && fileBuffer[2] == 120) isDEX = true;
		if (fileBuffer[1] == 69 && fileBuffer[2] == 76 && fileBuffer[3] == 70) isELF = true;
		for (i = 0; i < defiLines; ++i) {
			// Type 3 definitions apply only to DEX data and type 2 only to ELF data; every other
			// type is tried against any entry.
			if ((isDEX && malType[i] == 3) || (isELF && malType[i] == 2) || (malType[i] != 2 && malType[i] != 3)) {
				match = 0;
				if (matchData(fileBuffer, malPattern1[i])) {
					match++;
				}
				// Further patterns count only once the first one matched, and malVariant sets how
				// many hits suffice: with 3 tokens and variant 2, pattern 1 plus either pattern 2
				// or 3 is a find.
				if (match == 1) {
					if (malTokens[i] > 1) {
						if (matchData(fileBuffer, malPattern2[i])) {
							match++;
						}
					}
					if (malTokens[i] > 2) {
						if (matchData(fileBuffer, malPattern3[i])) {
							match++;
						}
					}
					if (malTokens[i] > 3) {
						if (matchData(fileBuffer, malPattern4[i])) {
							match++;
						}
					}
				}
				if (match >= malVariant[i]) {
					if (malType[i] == 9 && (fileEndung.equalsIgnoreCase(".png") || fileEndung.equalsIgnoreCase(".jpg") || fileEndung.equalsIgnoreCase(".gif"))) // FunkFenster
						makeWarnObfus();
					if (malType[i] != 9) { // Funk Ende
						// That definition is only reported for entries of at most 128 bytes;
						// larger files containing the same bytes are skipped.
						if (malName[i].equals("EICAR.Testfile") && fileLength > 128) continue;
						make_fund(i);
					}
				}
			}
		}
	}

	/**
	 * Adds one warning for the current app to the counter and the HTML log, naming appname and
	 * appending the shortcut sentence when isIconMaker is set.
	 */
	public void makeWarnAdvertising() { // Funk Start
		try {
			warnungen++;
			output += "<font color='#d48ddf'>" + getString(R.string.warn_ad1) + " \"" + appname + "\" " + getString(R.string.warn_ad2);
			if (isIconMaker) output += " " + getString(R.string.warn_ad3);
			else output += ".";
			output += "<br></font>";
			handler1.post(new Runnable() {

				public void run() {
					da = (TextView) findViewById(R.id.tf_warnungen);
					sv = (ScrollView) findViewById(R.id.scroll);
					da.setText("" + warnungen);
					da = (TextView) findViewById(R.id.tf_ausgabe);
					da.setText(Html.fromHtml(output));
					sv.post(new Runnable() {

						public void run() {
							sv.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
			});
		} catch (Exception ff) {}
	}

	/**
	 * Same log and counter path as the advertising warning, but also names the entry in filena
	 * that triggered a type 9 definition.
	 */
	public void makeWarnObfus() { // Funk Start
		warnungen++;
		output += "<font color='#d48ddf'>" + getString(R.string.warn_obfus1) + " \"" + appname + "\" " + getString(R.string.warn_obfus2) + "\nFile: " + filena + "<br></font>";
		handler1.post(new Runnable() {

			public void run() {
				da = (TextView) findViewById(R.id.tf_warnungen);
				sv = (ScrollView) findViewById(R.id.scroll);
				da.setText("" + warnungen);
				da = (TextView) findViewById(R.id.tf_ausgabe);
				da.setText(Html.fromHtml(output));
				sv.post(new Runnable() {

					public void run() {
						sv.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		});
	}

	/**
	 * Records one find: nr indexes malName_bl when blfund is set, otherwise malName, and the name
	 * is kept in actMalName for the real-time dialog.
	 */
	public void make_fund(int nr) { // Funk Start
		funde++;
		fpa++;
		if (blfund) {
			actMalName = malName_bl[nr];
		}
		else {
			actMalName = malName[nr];
		}
		// The alert sound plays only for the first find of each package, because fpa is reset per
		// package and counts every further hit.
		if (fpa == 1) {
			try {
				mediaplayer = MediaPlayer.create(getApplicationContext(), R.raw.alert);
				mediaplayer.start();
			} catch (Exception e) {}
		}
		output += getString(R.string.out_fund1) + "  " + actMalName + "  ---<br>" + getString(R.string.out_fund2) + " \"" + appname + "\".<br>";
		handler1.post(new Runnable() {

			public void run() {
				da = (TextView) findViewById(R.id.tf_funde);
				sv = (ScrollView) findViewById(R.id.scroll);
				da.setText("" + funde);
				da = (TextView) findViewById(R.id.tf_ausgabe);
				da.setText(Html.fromHtml(output));
				sv.post(new Runnable() {

					public void run() {
						sv.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		});
	}

	/**
	 * Decrypts the definition assets, then fills the pattern arrays from defipa.dat and the
	 * blacklist arrays from defibl.dat. A missing file is ignored silently, leaving that count at
	 * 0 so the matching loops simply run no iterations.
	 */
	public void initScanner() { // Vorbereitung: definitionen in Array -> RAM
		int i, j, c;
		dateien = 0;
		funde = 0;
		warnungen = 0;
		try {
			// Sets the last key byte just before decryptDefinitions; together with the change made
			// in onCreate this completes keyBytes.
			keyBytes[6] = 50;
			decryptDefinitions();
			File wr_file = getFilesDir();
			String s = wr_file.getCanonicalPath();
			s += "/defipa.dat";
			InputStream is = new FileInputStream(s);
			Scanner defi = new Scanner(is);
			// The header line holds two comma-separated fields; the first is skipped and the
			// second gives the number of definition lines that follow.
			defiLine = defi.nextLine();
			StringTokenizer st = new StringTokenizer(defiLine, ",");
			st.nextToken();
			defiLines = Integer.parseInt(st.nextToken());
			//
			malName = new String[defiLines];
			malType = new int[defiLines];
			malTokens = new int[defiLines];
			malVariant = new int[defiLines];
			malPattern1 = new byte[defiLines][20];
			malPattern2 = new byte[defiLines][20];
			malPattern3 = new byte[defiLines][20];
			malPattern4 = new byte[defiLines][20];
			// Line layout: name, type, token count, variant, then per token a length followed by
			// that many byte values. For "Foo,1,2,1,3,10,20,30,2,5,6" pattern 1 becomes
			// {3,10,20,30} and pattern 2 becomes {2,5,6}, with element 0 holding the length as
			// matchData expects.
			for (i = 0; i < defiLines; ++i) {
				defiLine = defi.nextLine();
				StringTokenizer st1 = new StringTokenizer(defiLine, ",");
				malName[i] = st1.nextToken();
				malType[i] = Integer.parseInt(st1.nextToken());
				malTokens[i] = Integer.parseInt(st1.nextToken());
				malVariant[i] = Integer.parseInt(st1.nextToken());
				for (j = 0; j < malTokens[i]; ++j) {
					patLen = Integer.parseInt(st1.nextToken());
					if (j == 0) {
						malPattern1[i][0] = (byte) patLen;
					}
					if (j == 1) {
						malPattern2[i][0] = (byte) patLen;
					}
					if (j == 2) {
						malPattern3[i][0] = (byte) patLen;
					}
					if (j == 3) {
						malPattern4[i][0] = (byte) patLen;
					}
					for (c = 1; c < patLen + 1; c++) {
						patByte = Integer.parseInt(st1.nextToken());
						if (j == 0) {
							malPattern1[i][c] = (byte) patByte;
						}
						if (j == 1) {
							malPattern2[i][c] = (byte) patByte;
						}
						if (j == 2) {
							malPattern3[i][c] = (byte) patByte;
						}
						if (j == 3) {
							malPattern4[i][c] = (byte) patByte;
						}
					}
				}
			}
			defi.close();
		} catch (FileNotFoundException f) {

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Blacklist lines hold only a name and a hex MD5 string, after a header of the same shape
		// as above.
		try {
			File wr_file = getFilesDir();
			String s = wr_file.getCanonicalPath();
			s += "/defibl.dat";
			InputStream is = new FileInputStream(s);
			Scanner defi = new Scanner(is);
			defiLine = defi.nextLine();
			StringTokenizer st = new StringTokenizer(defiLine, ",");
			st.nextToken();
			defiLines_bl = Integer.parseInt(st.nextToken());
			//
			malName_bl = new String[defiLines_bl];
			malPattern_bl = new String[defiLines_bl];
			for (i = 0; i < defiLines_bl; ++i) {
				defiLine = defi.nextLine();
				StringTokenizer st1 = new StringTokenizer(defiLine, ",");
				malName_bl[i] = st1.nextToken();
				malPattern_bl[i] = st1.nextToken();
			}
			defi.close();
		} catch (FileNotFoundException f) {

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads every non-directory entry of the ZIP at zf into fileBuffer and passes it to
	 * pruefeDatei; any error with the archive itself is only printed, so the caller continues with
	 * its remaining checks.
	 */
	public void unpackApk(String zf) {
		handler1.post(new Runnable() {

			public void run() {
				led1 = (ImageView) findViewById(R.id.led1);
				led1.setImageResource(R.drawable.ledon);
			}
		});
		try {
			ZipFile zipFile = new ZipFile(zf);
			for (ZipEntry entry : Collections.list(zipFile.entries())) {
				if (entry.isDirectory()) {} else {
					// getSize returns -1 for an unknown size, which falls into the smaller-than-5
					// branch below; larger entries are read only up to their first 1 MiB.
					fileLength = (int) entry.getSize(); // Long zu Int durch
														// cast
					// wer viel hat, nimmt mehr: Byte-Buffer
					if (fileLength > 1048576) {
						fileBuffer = new byte[1048576]; // max 1 mb drauf
					}
					else {
						// A zero-filled 5-byte minimum keeps pruefeDatei's fixed signature indexes
						// within bounds for tiny or unknown-size entries.
						if (fileLength < 5) {
							fileBuffer = new byte[5];
							for (int w = 0; w < 5; w++)
								fileBuffer[w] = 0;
						}
						else
							fileBuffer = new byte[fileLength];
					}
					try {
						InputStream is = zipFile.getInputStream(entry);
						filena = entry.getName();
						// The last four characters of the name give the extension used for type 9
						// definitions, e.g. "res/a.png" yields ".png".
						fileEndung = filena.substring(filena.length() - 4, filena.length());
						dateien++;
						int offset = 0;
						int numRead = 0;
						// A single read may return fewer bytes, so the loop keeps filling until
						// the buffer is full or the stream ends.
						while (offset < fileBuffer.length && (numRead = is.read(fileBuffer, offset, fileBuffer.length - offset)) >= 0) {
							offset += numRead;
						}
						is.close();
					} catch (Exception e) {

					}
						handler1.post(new Runnable() {

							public void run() {
								da = (TextView) findViewById(R.id.tf_dateien);
								da.setText("" + dateien);
								led2 = (ImageView) findViewById(R.id.led2);
								led2.setImageResource(R.drawable.ledoff);
								led1 = (ImageView) findViewById(R.id.led1);
								led1.setImageResource(R.drawable.ledoff);
								led3 = (ImageView) findViewById(R.id.led3);
								led3.setImageResource(R.drawable.ledon);
							}
						});
						// Runs for every entry even when reading failed, in which case it sees
						// whatever the freshly allocated buffer holds.
						pruefeDatei();
						handler1.post(new Runnable() {

							public void run() {
								led3 = (ImageView) findViewById(R.id.led3);
								led3.setImageResource(R.drawable.ledoff);
								led2 = (ImageView) findViewById(R.id.led2);
								led2.setImageResource(R.drawable.ledon);
							}
						});
				}
			}
			handler1.post(new Runnable() {

				public void run() {
					led2 = (ImageView) findViewById(R.id.led2);
					led2.setImageResource(R.drawable.ledoff);
				}
			});
			zipFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Searches srcData for the pattern in dataToFind[1..n], where n is dataToFind[0]. For source
	 * "aab" and pattern {2,'a','b'}: the second 'a' fails against 'b', i steps back to the start,
	 * the loop increment resumes at index 1, and "ab" then matches.
	 */
	static boolean matchData(byte[] srcData, byte dataToFind[]) {
		int iDataLen = srcData.length;
		int iDataToFindLen = dataToFind[0];
		int iMatchDataCntr = 0;
		for (int i = 0; i < iDataLen; i++) {
			if (srcData[i] == dataToFind[iMatchDataCntr + 1]) {
				iMatchDataCntr++;
			}
			else {
				// Stepping back by the matched count, followed by the loop increment, restarts one
				// byte after the failed attempt began, so overlapping candidates are not missed.
				i -= iMatchDataCntr; // naechster Versuch ein Byte nach dem letzten Anfang
				iMatchDataCntr = 0;
			}
			if (iMatchDataCntr == iDataToFindLen) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a DES/CBC/PKCS5 cipher from keyBytes and iv, then rewrites both private definition
	 * files from the encrypted assets; any failure is swallowed, leaving initScanner to read empty
	 * or partial files.
	 */
	public void decryptDefinitions() {
		try {
			SecretKey key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "DES");
			AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
			ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding"); // CBC-Modus
			ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
			File sdcard = Environment.getExternalStorageDirectory();
			String dbfile = sdcard.getAbsolutePath() + File.separator + "defi.dat"; // Neue DB
			File fdb = new File(dbfile);
			String dafile = sdcard.getAbsolutePath() + File.separator + "defi2.dat";
			File fda = new File(dafile);
			File wr_file = getFilesDir();
			String s = wr_file.getCanonicalPath();
			s += "/defipa.dat";
			File wr_file1 = new File(s);
			// Deleting before creating guarantees the file starts empty, so nothing from an
			// earlier run is left behind.
			if (wr_file1.exists()) wr_file1.delete();
			wr_file1.createNewFile();
			File bl_file = getFilesDir();
			String ss = bl_file.getCanonicalPath();
			ss += "/defibl.dat";
			File bl_file1 = new File(ss);
			if (bl_file1.exists()) bl_file1.delete();
			bl_file1.createNewFile();
			// verschluesselte Definitionen aus den Assets entschluesseln
			InputStream fist = this.getAssets().open("definitions-pa.dat");
			OutputStream fos = new FileOutputStream(wr_file1);
			decryptStream(fist, fos);
			InputStream fistbl = this.getAssets().open("definitions-bl.dat");
			OutputStream fosbl = new FileOutputStream(bl_file1);
			decryptStream(fistbl, fosbl);
		} catch (Exception g) {
		}
	}

	/**
	 * Reads the "Options" preferences once in onCreate; fastScan, soundEnd and realtimeOn keep
	 * their defaults if reading fails.
	 */
	private void readSettings() { // einige Prefs muessen hier geladen werden bevor
		// sie verwendet werden duerfen
		options = getSharedPreferences("Options", MODE_PRIVATE);
		try {
			fastScan = options.getBoolean("fastScan", false);
			soundEnd = options.getBoolean("soundEnd", true);
			options.getBoolean("permissionFilter", false);
			realtimeOn = options.getBoolean("realtimeOn", true);
		} catch (Exception e) {}
	}

	/**
	 * Copies the decrypted bytes in 1 KiB chunks until end of stream and closes both streams; an
	 * IOException ends the copy silently, possibly leaving a partial file.
	 */
	private static void decryptStream(InputStream is, OutputStream os) {
		try {
			byte[] buf = new byte[1024];
			// Cipher-Ausgabe einrichten
			int numRead = 0;
			CipherInputStream cis = new CipherInputStream(is, dcipher);
			while ((numRead = cis.read(buf)) >= 0) {
				os.write(buf, 0, numRead);
			}
			cis.close();
			is.close();
			os.close();
		}
		catch (java.io.IOException e) {}
	}
}
