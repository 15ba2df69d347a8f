/*
 * Robolectric tests that start MainActivity through the app's real launch intent and check what
 * the user would get: the splash and GCM registration on launch, the URL the web view loads with
 * regId and version appended, routing of site links versus outside links, the ad banner following
 * the lifecycle, back-key handling, page dialogs, progress, recovery after network loss, and
 * closing the splash. Most tests call launch, which stores the controller, activity and web view
 * in fields that the helpers loaded and back then read. A test that launches twice works on the
 * newest activity.
 */
package com.RaldaRix.aha_dic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The site root that the back-key tests expect the web view to return to; its host is the one
	 * these tests treat as the app's own site.
	 */
	private static final String HOME = "http://wordbook.example/";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;

	@SuppressWarnings("unchecked")
	private MainActivity launch(String link) throws Exception {
		controller = (ActivityController<MainActivity>) Launch.launcher(link);
		activity = controller.setup().get();
		webView = activity.findViewById(R.id.webView);
		return activity;
	}

	private String loaded() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/**
	 * Pops the next pending started-activity intent, so each call consumes one and returns null
	 * once none are left.
	 */
	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * A plain launch is expected to queue Intro as a splash, ask GCM for registration and load
	 * Reg.asp.
	 */
	@Test
	public void launchShowsSplashRegistersAndLoadsReg() throws Exception {
		launch(null);
		assertEquals(Intro.class.getName(), nextStarted().getComponent().getClassName());
		Intent register = shadowOf(activity).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		// regIdTmp is what the URL carries while no registration ID is stored; PushTest shows the
		// stored ID taking its place.
		assertTrue(MainActivity.regIdTmp.startsWith("AHA-"));
		assertEquals("http://wordbook.example/Reg.asp?regId=" + MainActivity.regIdTmp + "&version=1.6", loaded());
	}

	@Test
	public void linkLoadsSitePagesAndOpensOthersOutside() throws Exception {
		launch("http://wordbook.example/view.asp");
		// A link in the intent is expected to skip the splash, so nothing is queued.
		assertNull(nextStarted());
		// The query is joined with ? when the link has none and with & when it has one: view.asp
		// becomes view.asp?regId=…&version=1.6, view.asp?id=7 becomes
		// view.asp?id=7&regId=…&version=1.6.
		assertEquals("http://wordbook.example/view.asp?regId=" + MainActivity.regIdTmp + "&version=1.6", loaded());
		launch("http://wordbook.example/view.asp?id=7");
		assertEquals("http://wordbook.example/view.asp?id=7&regId=" + MainActivity.regIdTmp + "&version=1.6", loaded());
		launch("http://other.example/");
		Intent outside = nextStarted();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://other.example/", outside.getDataString());
		// An outside link goes to an ACTION_VIEW intent, and the web view is expected to fall back
		// to Reg.asp.
		assertTrue(loaded().startsWith("http://wordbook.example/Reg.asp?regId="));
	}

	@Test
	public void bannerFollowsActivity() throws Exception {
		@SuppressWarnings("unchecked")
		ActivityController<MainActivity> c = (ActivityController<MainActivity>) Launch.launcher(null);
		// Only create has run at this point, so the checks that follow show that onCreate alone
		// adds the banner as the first child and loads it.
		LinearLayout adContainer = c.create().get().findViewById(R.id.adContainer);
		AdView adView = (AdView) adContainer.getChildAt(0);
		assertSame(AdSize.BANNER, adView.getAdSize());
		assertEquals("YOUR_AD_UNIT_ID", adView.getAdUnitId());
		assertEquals("loaded", adView.getState());
		// Each later lifecycle step is expected to be mirrored on the banner, whose state records
		// the last call made on it.
		c.start().resume();
		assertEquals("resumed", adView.getState());
		c.pause();
		assertEquals("paused", adView.getState());
		c.stop().destroy();
		assertEquals("destroyed", adView.getState());
	}

	@Test
	public void siteUrlsStayAndOthersGoOutside() throws Exception {
		launch(null);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// True means the client handles the URL itself by loading site pages in the same web view.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://wordbook.example/list.asp"));
		assertEquals("http://wordbook.example/list.asp", loaded());
		// Drops the splash intent queued by launch, so the next nextStarted returns the outside
		// link's intent.
		nextStarted();
		client.shouldOverrideUrlLoading(webView, "http://other.example/");
		assertEquals("http://other.example/", nextStarted().getDataString());

		// Registers a store app for this exact market intent and makes starts that resolve to no
		// activity fail, so the intent: URL must turn into the market details page for
		// com.example.app.
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "intent:aha://open#Intent;com.example.app;end;"));
		assertEquals(market.getData(), nextStarted().getData());
		// Robolectric resolves only the market intent registered above, so these two URLs find no
		// activity; the client must still report them as handled.
		assertTrue(client.shouldOverrideUrlLoading(webView, "aha://open"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "intent:aha://open#Intent;com.example.other;end;"));
	}

	private void back() {
		// Calls onKeyDown directly, so only the activity's own key handling runs.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backKey() throws Exception {
		launch(null);
		ShadowWebView history = shadowOf(webView);
		history.pushEntryToHistory("http://wordbook.example/login_p.asp");
		history.pushEntryToHistory(HOME);
		// On HOME the first back only warns by toast, even with a page behind it in history; the
		// second back kills the process, which Robolectric only records.
		back();
		assertEquals("뒤로 버튼을 한번 더 누르면 앱이 종료됩니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		back();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		history.pushEntryToHistory("http://wordbook.example/list.asp");
		// From an ordinary page, back is expected to use the web view's history.
		back();
		assertEquals(HOME, webView.getUrl());
		history.pushEntryToHistory("http://wordbook.example/login_p.asp");
		history.pushEntryToHistory("http://wordbook.example/mypage.asp");
		// With login_p.asp just behind mypage.asp, back is expected to load HOME fresh; the goBack
		// count stays at the 1 from the list.asp step.
		back();
		assertEquals(HOME, loaded());
		assertEquals(1, history.getGoBackInvocations());

		// A link carrying back=1 is expected to send back to HOME.
		launch("http://wordbook.example/view.asp?id=7&back=1");
		back();
		assertEquals(HOME, loaded());
	}

	private void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("안내", shadowOf(dialog).getTitle());
		// Clicking posts the dialog's handling to the main looper, so idling it lets the result be
		// set before the test checks it.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pageDialogsAnswerThePage() throws Exception {
		launch(null);
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		JsResult alert = new JsResult(result -> { });
		JsResult yes = new JsResult(result -> { });
		JsResult no = new JsResult(result -> { });
		assertTrue(chrome.onJsAlert(webView, HOME, "저장되었습니다.", alert));
		answer(AlertDialog.BUTTON_POSITIVE);
		// The results show that a confirm dialog's negative-slot button confirms and its
		// positive-slot button cancels.
		chrome.onJsConfirm(webView, HOME, "삭제할까요?", yes);
		answer(AlertDialog.BUTTON_NEGATIVE);
		chrome.onJsConfirm(webView, HOME, "삭제할까요?", no);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(alert.getResult());
		assertTrue(yes.getResult());
		assertTrue(shadowOf(no).wasCancelled());
	}

	@Test
	public void progressReachesWindow() throws Exception {
		launch(null);
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
		// The window's horizontal progress bar is looked up by its framework name, as the id is
		// not public in android.R.
		int id = Resources.getSystem().getIdentifier("progress_horizontal", "id", "android");
		ProgressBar bar = activity.getWindow().getDecorView().findViewById(id);
		// The page's 0–100 progress is expected to be scaled by 100 into the window's 0–10000
		// range: 50 becomes 5000.
		assertEquals(50 * 100, bar.getProgress());
	}

	@Test
	public void networkLossWaitsThenReloads() throws Exception {
		launch(null);
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Robolectric reports a connected network by default, so this error should cause no reload
		// even after waiting and idling.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "server down", HOME);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(webView).getReloadInvocations());
		// With no active network, the error is expected to hide the web view and show the pd
		// dialog with an exit button.
		shadowOf(cm).setActiveNetworkInfo(null);
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
		assertEquals(View.GONE, webView.getVisibility());
		assertTrue(activity.pd.isShowing());
		assertEquals("안내", shadowOf(activity.pd).getTitle());
		assertEquals("종료", activity.pd.getButton(AlertDialog.BUTTON_POSITIVE).getText());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Polls up to 50 times at 100 ms, about 5 s, and stops at the first reload, so slow timing
		// does not fail the test while a second reload would still show in the count.
		for (int i = 0; i < 50 && shadowOf(webView).getReloadInvocations() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		// Finishing the page is what brings the web view back and closes pd.
		client.onPageFinished(webView, HOME);
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertFalse(activity.pd.isShowing());
	}

	@Test
	public void pageClosesSplash() throws Exception {
		launch(null);
		Intro intro = Robolectric.buildActivity(Intro.class, nextStarted()).setup().get();
		Object bridge = shadowOf(webView).getJavascriptInterface("AhaDic");
		// The bridge's class is reached by reflection, and setAccessible covers a class that is
		// not public.
		java.lang.reflect.Method closeLoading = bridge.getClass().getMethod("closeLoading");
		closeLoading.setAccessible(true);
		closeLoading.invoke(bridge);
		// Runs what the call posted to the main thread before checking that the splash is
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(intro.isFinishing());
	}

	@Test
	public void splashIgnoresBackAndClosesAfterThreeSeconds() throws Exception {
		launch(null);
		Intro intro = Robolectric.buildActivity(Intro.class, nextStarted()).setup().get();
		intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back is ignored, and the splash closes only once 3000 ms of main-looper time has passed:
		// 2900 is not enough, and 100 more is.
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		assertFalse(intro.isFinishing());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(intro.isFinishing());
	}
}
