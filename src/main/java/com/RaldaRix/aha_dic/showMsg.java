/*
 * Shows a pushed message as a non-cancelable dialog while keeping the screen on. The close button
 * just finishes, and the second button, labelled from the message, opens MainActivity with the
 * message's link. Both buttons release the CPU wake lock taken by GCMIntentService before
 * finishing. A timer also releases it after 15 seconds if no button is pressed.
 */
package com.RaldaRix.aha_dic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class showMsg extends Activity {
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		final Bundle bun = getIntent().getExtras();

		final String title = bun.getString("title");
		final String msg = bun.getString("msg");
		bun.getString("link");
		final String btnName = bun.getString("btnName");
						
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.CustomDialog);
		alertDialog.setPositiveButton("닫기", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				PushWakeLock.releaseCpuLock();
				finish(); 
			} 
		});
		alertDialog.setNegativeButton(btnName, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				// MainActivity is named by a string. NEW_TASK and CLEAR_TOP let it start from this
				// screen, and its onCreate opens the link extra.
				Intent _intent = new Intent().setClassName(getPackageName(), getPackageName() + ".MainActivity");
				_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				_intent.putExtra("link", getIntent().getExtras().getString("link"));
				startActivity(_intent); 
				PushWakeLock.releaseCpuLock();
				finish();
			} 
		});
		alertDialog.setCancelable(false);
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setIcon(R.drawable.gcm);
		alertDialog.show(); 
 
		
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() { 
		    public void run() { 
		    	PushWakeLock.releaseCpuLock();
		    	timer.cancel();
		    } 
		};
		
		// 15*1000 is 15000 ms. The timer cancels itself after releasing the lock, and the dialog
		// stays open.
		timer.schedule(task, 15*1000);
		
	}
}
