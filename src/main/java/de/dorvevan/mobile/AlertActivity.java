/*
 * Shows a full-screen alert for a detected threat. onCreate loads the "showIcon" preference, reads
 * the "malname" and "erasename" extras from its starting intent, starts an alert sound and opens a
 * dialog that can only be left through its positive button, which is handled by
 * AlertContinueListener. showNotification separately posts a persistent status entry under id 7
 * that opens InActivatorActivity. It does so only when showIcon is true, and showIcon is set in
 * onCreate. The sound player is created in onCreate and released in onDestroy.
 */
package de.dorvevan.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class AlertActivity extends Activity{
    /**
     * Stays false until onCreate reads it from the "Options" preferences, so showNotification
     * posts nothing before then.
     */
    private Boolean showIcon = false;
	private SharedPreferences options;
	private Notification notification;
	private MediaPlayer alertPlayer;
	private String malwareName;
	/**
	 * Copied from the "erasename" extra and kept package-visible rather than private.
	 */
	String eraseName;

    public final void showNotification() {
        try {
        if (showIcon) {
	    	NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    	notification = new Notification(R.drawable.test7, getString(R.string.titel), 0);
	    	PendingIntent nIntent = PendingIntent.getActivity(this, 0, new Intent(this, InActivatorActivity.class), 0);		    
	    	notification.setLatestEventInfo(this, getString(R.string.titel), getString(R.string.RealNote), nIntent);
	    	// FLAG_NO_CLEAR keeps the entry from being removed by a clear-all. Id 7 is also the id
	    	// StatusReceiver posts and cancels, so each replaces the other's entry.
	    	notification.flags |= Notification.FLAG_NO_CLEAR;
	    	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	    	notification.when = 0;
	    	nm.notify(7, notification);
	    }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		options = this.getSharedPreferences("Options", MODE_PRIVATE);

	    try {
	    	// A missing key yields the default false. The catch keeps a stored value of the wrong
	    	// type from aborting onCreate.
	    	showIcon = options.getBoolean("showIcon",false);    
	    }
	    catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.realtime);
		
		Intent intent = getIntent();
		// getExtras returns null for an intent without extras, so the next line then throws and
		// onCreate fails.
		Bundle bundle = intent.getExtras();
		malwareName = bundle.getString("malname");
        eraseName = bundle.getString("erasename");
		
		try {
			alertPlayer.release();
		}
		catch (Exception e) {
		}
		try {
			// create returns null if the sound cannot be prepared. start then throws, which is
			// caught, and the dialog still appears.
			alertPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.alert);
			alertPlayer.start();

		}
		catch(Exception e) {
			e.printStackTrace();
		}

		AlertDialog alert = new AlertDialog.Builder(this).create();
		// Not cancelable, so the back key does not dismiss it and only the positive button closes
		// it.
		alert.setCancelable(false);
		alert.setTitle(R.string.fundbox);
		alert.setIcon(R.drawable.logo_free8);
		// A missing "malname" extra puts the text "null" into the message.
		alert.setMessage(getString(R.string.fundboxtext1) + malwareName + getString(R.string.fundboxtext2));
		alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.weiter), new AlertContinueListener(this));
		alert.show();
	}

	@Override
	protected void onDestroy() {
		// The null check covers the case where MediaPlayer.create returned null.
		if (alertPlayer != null) alertPlayer.release();
		super.onDestroy();
	}


}
