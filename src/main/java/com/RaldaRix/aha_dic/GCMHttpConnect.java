/*
 * Sends one HTTP GET to the given URL on its own thread once started; getResponseCode is what
 * sends it. The code or the IOException is logged under tag GCM, and the callback runs after
 * either outcome.
 */
package com.RaldaRix.aha_dic;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GCMHttpConnect extends Thread {
	public interface Request {
		void OnComplete();
	}

	private final String url;
	private final Request request;

	public GCMHttpConnect(String url, Request request) {
		this.url = url;
		this.request = request;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			Log.i("GCM", "Update : " + conn.getResponseCode());
			conn.disconnect();
		} catch (IOException e) {
			Log.w("GCM", "Update failed : " + e);
		}
		request.OnComplete();
	}
}
