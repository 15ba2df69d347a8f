/*
 * Receives push messages, posts a status-bar notification and opens a dialog screen for each
 * message addressed to this device. The "msg" extra is one pipe-separated string: field 0 is the
 * text, 1 a link, 2 a button label and 3 the registration id the message is meant for. A message
 * is only shown when field 3 equals this device's current registration id. When registration
 * succeeds, the new id is sent to the server together with MainActivity.regIdTmp, the random id
 * the site was given before a real one existed.
 */
package com.RaldaRix.aha_dic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
 
	@SuppressWarnings("unused")
	private static final String TAG = "GCM";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private GCMHttpConnect httpConnect = null;
	
    /**
     * The sender id is handed to the base service, which uses it for registration.
     */
    public GCMIntentService() { 
        super(SENDER_ID); 
    } 
 
    @Override
    protected void onMessage(Context context, Intent intent) { 
    	if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
    		// Field 3 is the target id, so "Hi|L|Open|abc" yields "abc"; a message for any other
    		// registration is dropped without notice.
    		String regId = (intent.getStringExtra("msg").split("\\|"))[3];
        	if(GCMRegistrar.getRegistrationId(this).equals(regId)) {
        		// Each accepted message produces both a notification and a dialog screen.
        		showMessage(context, intent);
        		handleMessage(context, intent);
        	}
        }
    }
    
    public void showToast() {
    	Toast.makeText(this, "test", Toast.LENGTH_LONG).show();
    }
 
    private void handleMessage(Context context, Intent intent) {
    	String title = intent.getStringExtra("title");
    	String _msg = intent.getStringExtra("msg");

    	String msg = (_msg.split("\\|"))[0];
    	String link = (_msg.split("\\|"))[1];
    	String btnName = (_msg.split("\\|"))[2];
    	
		// The wake lock taken here is released by showMsg, either on a button press or by its
		// 15-second timer.
		PushWakeLock.acquireCpuWakeLock(context);
	
    	Intent i = new Intent(context, showMsg.class); 
    	Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("msg", msg);
		b.putString("link", link);
		b.putString("btnName", btnName);
		i.putExtras(b);
		// NEW_TASK is required because the activity is started from a service context rather than
		// an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
    }
    
    @Override 
    protected void onError(Context context, String msg) { 
        Log.w("GCM", "onError!! " + msg);
    } 
 
    @Override 
    protected void onRegistered(Context context, String regID) { 
    	// A null or empty id is never reported to the server.
    	if (regID != null && !regID.equals("")) {
    		insertRegistrationID(regID);
    	}
    } 
 
    @Override 
    protected void onUnregistered(Context context, String regID) { 
         Log.w("GCM", "onUnregistered!! " + regID);
    } 
       
    private void showMessage(Context context, Intent intent) {
		String title = intent.getStringExtra("title");
		String _msg = intent.getStringExtra("msg");
		String ticker = intent.getStringExtra("ticker");
		
    	String msg = (_msg.split("\\|"))[0];
    	String link = (_msg.split("\\|"))[1];
    	
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  

		/* 알림 클릭시 실행될 이벤트 Intent 생성 */
		Intent _intent = new Intent(context, MainActivity.class); 
		_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		_intent.putExtra("link", link);
		// FLAG_CANCEL_CURRENT drops any earlier pending intent, so the newest link extra is used.
		// Request code 0 and notification id 0 are fixed, so each push replaces the previous
		// notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, _intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		    
		/* Notification 생성 */
		Notification notification = new Notification(); 
		notification.icon = R.drawable.gcm;
		notification.tickerText = ticker;
		notification.when = System.currentTimeMillis();
		// DEFAULT_ALL turns on the default sound, vibration and lights; the LED fields below add a
		// green light blinking 300 ms on and 1000 ms off.
		notification.defaults = Notification.DEFAULT_ALL;
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, title, msg, pendingIntent);

		/* Notification 동작시킴 */
		notificationManager.notify(0, notification);   
    }
    
    /**
     * The completion callback is empty, so the server's reply to the registration update is
     * ignored.
     */
    private GCMHttpConnect.Request httpRequest = new GCMHttpConnect.Request() {
    	@Override
    	public void OnComplete() {
    	}
    };
    
	/**
	 * The request is started immediately after GCMHttpConnect is built, with the empty callback
	 * above.
	 */
	public void insertRegistrationID(String regId) {
		String regIdTmp = MainActivity.regIdTmp;

		String strURL = "http://wordbook.example/Update.asp?regID=" + regId + "&regIdTmp=" + regIdTmp;
		this.httpConnect = new GCMHttpConnect(strURL, this.httpRequest);
		this.httpConnect .start();  
	}	
}
