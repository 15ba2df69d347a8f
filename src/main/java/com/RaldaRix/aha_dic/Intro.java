/*
 * Splash screen that adds itself to the shared activity list, swallows the back key and finishes
 * itself after three seconds. MainActivity can close it earlier by finding it in that list through
 * its JavaScript bridge.
 */
package com.RaldaRix.aha_dic;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

public class Intro extends BaseActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		actList.add(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.intro);
		
		call();
	}
	
	@Override
	protected void onDestroy() {
		actList.remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the splash cannot be dismissed by hand.
		return (keyCode == KeyEvent.KEYCODE_BACK) ? true : super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint("HandlerLeak")
	public void call() {
		new Handler() {
		   @Override
		   public void handleMessage(Message msg) {
		        finish();
		   }
		}.sendEmptyMessageDelayed(0, 3000); // 3000=3초
	}
}
