/*
 * Hosts the dictionary site in a WebView and wraps it with push registration, a banner ad, native
 * dialogs for JavaScript alerts and confirms, and custom back-key and offline handling. onCreate
 * shows the Intro splash unless the launch intent carries a "link" extra. It then loads either
 * that link, when it points at the site, or the registration page, and both requests carry the
 * registration id and app version. MyWebViewClient keeps site navigation inside the WebView and
 * hands other URLs to other apps. When the network drops, it hides the page behind a progress
 * dialog and polls for a connection. The page calls the AhaDic bridge to close the splash.
 */
package com.RaldaRix.aha_dic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.UUID;

@SuppressLint("DefaultLocale")
public class MainActivity extends BaseActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "GCM"; 
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 
	private String regId;
	/**
	 * A new random id, "AHA-" followed by 32 hex digits, is generated each time the process loads
	 * this class. It is sent to the site while no push registration id exists yet, and
	 * GCMIntentService later reports it alongside the real id.
	 */
	public static String regIdTmp = "AHA-" + UUID.randomUUID().toString().replace("-", "");

	/**
	 * This flag is set by the first back press at an exit point. It is cleared on resume and on
	 * every page finish, so the second press only exits if neither happens in between.
	 */
	private boolean doubleBackToExitPressedOnce = false; 
	WebView webview;
	/**
	 * This flag is shared by onReceivedError, the connectivity polling task and onPageFinished.
	 * While it is true, the hidden WebView stays hidden.
	 */
	public boolean connectederror = false;
	public ProgressDialog pd = null;
	private final Handler handler = new Handler();
	private AdView adView;
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	/**
	 * There are four outcomes for back. On the home page, or with no history (except a view.asp
	 * page whose URL contains "back"), two presses kill the process. If the previous entry is a
	 * login or join page, back loads the home page instead of returning there. Otherwise it goes
	 * back one entry in history.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		WebBackForwardList webBackForwardList = webview.copyBackForwardList();
		String nowUrl = webview.getUrl() == null ? "" : webview.getUrl().toLowerCase();
		String backUrl = "";

		if (webview.canGoBack()) { 
			// The previous history entry is read only when canGoBack is true, so the index minus 1
			// is never negative.
			backUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() -1).getUrl().toLowerCase();
		}

		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) { 
			// The home page matches default.asp anywhere in the URL, or the bare root with or
			// without a trailing slash.
			if (nowUrl.indexOf("wordbook.example/default.asp") > -1 || nowUrl.equals("http://wordbook.example/") || nowUrl.equals("http://wordbook.example")) {
				if (doubleBackToExitPressedOnce) { 
					// Killing the process, rather than calling finish, also ends every other
					// activity.
					android.os.Process.killProcess(android.os.Process.myPid()); 
				} else { 
					doubleBackToExitPressedOnce = true; 
					Toast.makeText(this, "뒤로 버튼을 한번 더 누르면 앱이 종료됩니다.", Toast.LENGTH_SHORT).show();
				} 
			} else {
				if (backUrl.indexOf("login_p.asp") > -1 || backUrl.indexOf("join_p.asp") > -1) {
					webview.loadUrl("http://wordbook.example/");
				} else {
					webview.goBack();
				}
			}
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && !webview.canGoBack()){
			if (nowUrl.indexOf("wordbook.example/view.asp") > -1 && nowUrl.indexOf("back") > -1) {
				webview.loadUrl("http://wordbook.example/");
			} else {
				if (doubleBackToExitPressedOnce) { 
					android.os.Process.killProcess(android.os.Process.myPid()); 
				} else { 
					doubleBackToExitPressedOnce = true; 
					Toast.makeText(this, "뒤로 버튼을 한번 더 누르면 앱이 종료됩니다.", Toast.LENGTH_SHORT).show();
				} 
			}
		} else {
			result = super.onKeyDown(keyCode, event); 
		}
		return result; 
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A window feature must be requested before content is set. This one backs the setProgress
		// calls in onProgressChanged.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);

		Intent _intent = null;

		if (getIntent() != null) {
			_intent = getIntent();
		} else {
			Log.e("TAG", "Intent was null");
		}

		// A normal launch has no link extra and shows the splash. Launches from a notification or
		// a push dialog carry a link and skip it.
		if (_intent.hasExtra("link") != true) {
			Intent intent = new Intent(this, Intro.class); 
			startActivity(intent); 
		}

		pd = new ProgressDialog(this);

		setContentView(R.layout.webview);

		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		regId = GCMRegistrar.getRegistrationId(this); 

		// An empty id means the device is not registered. register() completes asynchronously, so
		// the temporary id is sent to the site instead until onRegistered reports the real one.
		if (regId.equals("") || regId == null) {
			GCMRegistrar.register(this, SENDER_ID); 
			regId = regIdTmp;
		} else {
			Log.w(TAG, "Already Registered : " + regId);
		}

		// Create an ad.
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AD_UNIT_ID);

		// Add the AdView to the view hierarchy.
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.adContainer);   
		adContainer.addView(adView);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);

		CookieManager.getInstance().setAcceptCookie(true);

		webview = (WebView) findViewById(R.id.webView);
		WebSettings set = webview.getSettings();
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);
		set.setJavaScriptEnabled(true);
		set.setAppCacheEnabled(true);
		set.setJavaScriptCanOpenWindowsAutomatically(true);
		set.setSupportMultipleWindows(true);
		set.setUseWideViewPort(true);
		set.setBuiltInZoomControls(false);
		set.setSupportZoom(false);

		// This exposes AndroidBridge to page scripts as the global "AhaDic"; only its
		// @JavascriptInterface methods are callable.
		webview.addJavascriptInterface(new AndroidBridge(), "AhaDic");  

		String version = "1.6";
		String link = "";
		
		if (_intent.hasExtra("link")) {
			link = _intent.getExtras().getString("link");
		}

		// Only site links open in the WebView, with the id and version appended. A link already
		// holding "?x=1" gets "&regId=…&version=1.6", and a link with no query gets
		// "?regId=…&version=1.6".
		if (!"".equals(link) && isAppUrl(link)) {
			if (link.indexOf("?") > -1) {
				link += "&regId=" + regId + "&version=" + version;
			} else {
				link += "?regId=" + regId + "&version=" + version;
			}
			webview.loadUrl(link);
		} else {
			// Any other non-empty link goes to an external app, and the registration page still
			// loads behind it.
			if (link != null && !"".equals(link)) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No activity for link");
				}
			}
			webview.loadUrl("http://wordbook.example/Reg.asp?regId=" + regId + "&version=" + version);
		}

		final Activity activity = this;

		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView progress runs from 0 to 100 while window progress runs from 0 to 10000,
				// so 50 becomes 5000.
				activity.setProgress(progress * 100);
			}

			@SuppressLint("NewApi")
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.CustomDialog);
				alertDialog.setTitle("안내");
				alertDialog.setMessage(message);
				alertDialog.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int wicht) {
						result.confirm();
					}
				});
				alertDialog.setCancelable(false);
				alertDialog.create();
				alertDialog.show();
				// Returning true tells the WebView this dialog handles the alert; the page script
				// stays blocked until result.confirm() is called.
				return true;
			};

			@SuppressLint("NewApi")
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.CustomDialog);
				alertDialog.setTitle("안내");
				alertDialog.setMessage(message);
				// The positive button cancels, so the page's confirm() returns false, and the
				// negative button confirms, so it returns true.
				alertDialog.setPositiveButton("아니요",
						new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int wicht) {
						result.cancel();
					}
				});
				alertDialog.setNegativeButton("네",
						new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
				// Because the dialog cannot be cancelled, the JsResult is always settled by one of
				// the two buttons.
				alertDialog.setCancelable(false);
				alertDialog.create();
				alertDialog.show();
				return true;
			};
		});

		webview.setWebViewClient(new MyWebViewClient());
	}

	/**
	 * This accepts only http or https URLs whose host is the site or one of its subdomains.
	 * "m.wordbook.example" passes, but "xwordbook.example" fails because the suffix check includes
	 * the leading dot. A URL with no host, such as a mailto link, also fails.
	 */
	private boolean isAppUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
			return false;
		}
		host = host.toLowerCase();
		return host.equals("wordbook.example") || host.endsWith(".wordbook.example");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// Returning to the activity restarts the two-press exit confirmation.
		doubleBackToExitPressedOnce = false; 
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	private class MyWebViewClient extends WebViewClient {
		/**
		 * These two flags track an in-progress load so a redirect can be told apart from a
		 * completed page in onPageFinished.
		 */
		Boolean loadingFinished = true;
		Boolean redirect = false;

		/**
		 * The constants below split an "intent:" URL into three parts: the target URI, the
		 * "#Intent;" marker and a trailing part ending at ";end;".
		 */
		public static final String INTENT_PROTOCOL_START = "intent:";
		public static final String INTENT_PROTOCOL_INTENT = "#Intent;";
		public static final String INTENT_PROTOCOL_END = ";end;";
		public static final String GOOGLE_PLAY_STORE_PREFIX = "market://details?id=";

		public boolean isConnectedToInternet() {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo(); 
			boolean isConnected = activeNetwork != null && activeNetwork.isConnected(); 
			return isConnected; 

		}

			@Override 
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				boolean override = false;

				// For "intent:foo#Intent;pkg;end;", "foo" is opened first. If no app handles it,
				// "pkg", the text between "#Intent;" and ";end;", is opened as a Play Store
				// details page. When "#Intent;" is absent, false is returned and the WebView loads
				// the URL itself.
				if (url.startsWith(INTENT_PROTOCOL_START)) {
					final int customUrlStartIndex = INTENT_PROTOCOL_START.length();
					final int customUrlEndIndex = url.indexOf(INTENT_PROTOCOL_INTENT);
					if (customUrlEndIndex >= 0) {
						final String customUrl = url.substring(customUrlStartIndex, customUrlEndIndex);

						try { 
							view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(customUrl))); 
						} catch (ActivityNotFoundException e) { 
							final int packageStartIndex = customUrlEndIndex + INTENT_PROTOCOL_INTENT.length(); 
							final int packageEndIndex = url.indexOf(INTENT_PROTOCOL_END);

							final String packageName = url.substring(packageStartIndex, (packageEndIndex >= 0) ? packageEndIndex : url.length());

							try {
								view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_PREFIX + packageName)));
							} catch (ActivityNotFoundException e2) {
								Log.w(TAG, "No activity for link");
							}
						}
						override = true;
					}
				} else {
					//if redirect occured set this true
					if(!loadingFinished)
					{
						redirect = true;
					}
					loadingFinished = false; 

					// In this branch the WebView never navigates by itself. Site URLs are loaded
					// explicitly and everything else goes to an external app.
					if (url != null && isAppUrl(url)) { 
						view.loadUrl(url); 
					} else { 
						try {
							view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); 
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, "No activity for link");
						}
					}
					override = true;
				}
				return override;
			} 

			@Override 
			public void onPageStarted(WebView view, String url, Bitmap favicon) { 
				super.onPageStarted(view, url, favicon);
				loadingFinished = false; 
			}

			@Override 
			public void onPageFinished(WebView view, String url) {
				// Every finished page resets the back-to-exit confirmation.
				doubleBackToExitPressedOnce = false; 

				if(!redirect){
					loadingFinished = true;
				}
				
				// Only a real finish with no pending redirect can reveal a view that
				// onReceivedError hid, and only once the connection error is cleared. A redirect
				// finish just clears the flag, so the next finish counts.
				if(loadingFinished && !redirect){ 
					if (view.getVisibility() == View.GONE && connectederror == false) {
						view.setVisibility(View.VISIBLE);
						pd.dismiss();
					} 
				} else{ 
					redirect = false; 
				}
			}

			@Override 
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Offline mode starts only when there is no active network. Other load errors
				// return below without any handling.
				if (!isConnectedToInternet()) { 
					connectederror = true;
					view.setVisibility(View.GONE);
					pd.setTitle("안내");
					pd.setMessage("네트워크 상태가 좋지 않습니다. 잠시만 기다려 주세요.");
					pd.setCancelable(false);
					pd.setButton("종료", new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {  
							android.os.Process.killProcess(android.os.Process.myPid());
						}   
					});
					pd.show();
				} 

				if (!connectederror) {
					return;
				}

				// Wait up to about a minute for the network, then reload or quit
				new AsyncTask<String, Void, Integer>() { 
					@Override 
					protected Integer doInBackground(String... params) {
						// The task polls once a second. MaxCnt starts at 1 and the old value is
						// compared with 60, so it sleeps at most 59 times, about 59 seconds,
						// before returning -1.
						int MaxCnt = 1;
						while(!isConnectedToInternet()) { 
							if (MaxCnt++ < 60) { 
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									
								}
							} else {
								return -1;
							}
						}
						return 0;
					}

					@Override 
					protected void onPostExecute(Integer result) {
						// reload() only schedules the load, so connectederror is already false
						// when onPageFinished checks it and shows the view.
						WebView view = (WebView) findViewById(R.id.webView); 
						if (result == 0) { 
							view.reload();
							connectederror = false;
						} else {
							// If the network is still down after about a minute, the app ends.
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					} 
				}.execute(); 
			} 
			
			
	}
	
	/**
	 * closeLoading is called from the WebView's bridge thread, so the work is posted to the UI
	 * handler. finish() only schedules onDestroy, so no entry is removed from actList while the
	 * loop with its fixed size is running.
	 */
	private class AndroidBridge {
		@JavascriptInterface
		public void closeLoading() {
			handler.post(new Runnable() {
				public void run() {
					
					int intent_size = actList.size();
					
					for (int i = 0; i < intent_size; i++) {
						final String activity_nm = actList.get(i).getClass().getSimpleName();
						
						if( activity_nm.equals("Intro")){
							actList.get(i).finish();
						}
					}
				}
			});
		}
	}
	
}
