/*
 * On any broadcast it receives, it keeps the persistent status notification under id 7 in line
 * with the "realtimeOn" and "showIcon" preferences. When the icon is enabled, it posts an entry
 * the user cannot clear. That entry opens InActivatorActivity when protection is on, or
 * SettingsActivity when it is off. When the icon is disabled, it cancels id 7.
 * AlertActivity.showNotification uses the same id, so either one replaces the other's entry.
 */
package de.dorvevan.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StatusReceiver extends BroadcastReceiver {
	
    /**
     * Reloaded on every onReceive, so nothing carries over from earlier broadcasts.
     */
    private SharedPreferences prefs;
	private boolean realtimeOn = true;
	private boolean showIcon = false;
	private Notification notification;
	
	@Override
	public void onReceive(Context context, Intent intent) {

        try {
	        prefs = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
	        
	        // Defaults match ScanService: protection on, icon off.
	        realtimeOn = prefs.getBoolean("realtimeOn",true);
	        showIcon = prefs.getBoolean("showIcon",false);	
	    	
	        if (showIcon) {
		    	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    	if (realtimeOn) {
		    		notification = new Notification(R.drawable.test7, context.getString(R.string.titel), 0);
			    	PendingIntent nIntent = PendingIntent.getActivity(context, 0, new Intent(context, InActivatorActivity.class), 0);		    	
		    		notification.setLatestEventInfo(context, context.getString(R.string.titel), context.getString(R.string.RealNote), nIntent);	    		
		    	} else {
		    		notification = new Notification(R.drawable.logo_free6, context.getString(R.string.titel), 0);
					PendingIntent nIntent = PendingIntent.getActivity(context, 0, new Intent(context, SettingsActivity.class), 0);		    
			    	notification.setLatestEventInfo(context, context.getString(R.string.titel), context.getString(R.string.noRealNote), nIntent);
		    	}		    	
		    	notification.flags |= Notification.FLAG_NO_CLEAR;
		    	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		    	// when = 0 is used here, as in AlertActivity.showNotification, for this persistent
		    	// entry.
		    	notification.when = 0;
		    	nm.notify(7, notification);
		    } else {
		    	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    	// Cancelling an id with no posted notification does nothing, so this is harmless
		    	// when the icon was never shown.
		    	nm.cancel(7);
		    }

        }
        catch(Exception e) {
        }

	}

}
