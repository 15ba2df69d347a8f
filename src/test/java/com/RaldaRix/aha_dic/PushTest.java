/*
 * Robolectric tests for the push path: a GCM broadcast passes through the stub receiver to
 * GCMIntentService, whose handling is run to completion here. The tests check the registration
 * report sent to the site, the notification and popup for a message meant for this device, and
 * release of the wake lock. Plain HTTP is pointed at a local socket that plays the site, so
 * GCMHttpConnect's request line can be read and compared.
 */
package com.RaldaRix.aha_dic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String LINK = "http://wordbook.example/view.asp?id=7";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServerSocket site;

	@Before
	public void pointHttpAtSite() throws Exception {
		// Port 0 takes a free port; the 10 s timeout keeps accept from hanging when no request
		// arrives.
		site = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		site.setSoTimeout(10000);
		// With a proxy set, HttpURLConnection sends each http request to this socket with the
		// absolute URL in its request line, which is why the full URL can be compared.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.getLocalPort()));
	}

	@After
	public void close() throws Exception {
		// The wake lock field is static, so it is released here; otherwise the next test's acquire
		// would be skipped and getLatestWakeLock would return a stale lock.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		site.close();
		PushWakeLock.releaseCpuLock();
	}

	/** Sends a broadcast as GCM does and runs the service that the app's GCM receiver starts. */
	private void deliver(Intent broadcast) {
		app.sendBroadcast(broadcast.addCategory(app.getPackageName()));
		// Runs the receiver, which queues the start of GCMIntentService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent work = shadowOf(app).getNextStartedService();
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, work).create().startCommand(0, 1).get();
		// IntentService handles intents on its own looper; idling that private mServiceLooper
		// means onHandleIntent has run before deliver returns.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
	}

	private void register(String regId) {
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", regId));
	}

	private void push(String regId) {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "아하!").putExtra("ticker", "새 단어").putExtra("msg", "오늘의 단어|" + LINK + "|보기|" + regId));
	}

	@Test
	public void registrationIsSentToSiteAndKept() throws Exception {
		register("APA91-device");
		// accept waits, within the 10 s timeout, for GCMHttpConnect's thread to connect.
		try (Socket request = site.accept()) {
			String line = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
			assertEquals("GET http://wordbook.example/Update.asp?regID=APA91-device&regIdTmp=" + MainActivity.regIdTmp + " HTTP/1.1", line);
		}
		// The stub registrar keeps the delivered ID in shared preferences.
		assertEquals("APA91-device", GCMRegistrar.getRegistrationId(app));

		// A REGISTRATION broadcast with neither registration_id nor unregistered goes to onError,
		// which logs under tag GCM.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertTrue(ShadowLog.getLogsForTag("GCM").stream().anyMatch(log -> log.msg.equals("onError!! SERVICE_NOT_AVAILABLE")));
	}

	@Test
	public void messageForThisDeviceNotifiesAndOpensPopup() {
		register("APA91-device");
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// msg is split on | into text, link, button label and target ID; a target that differs
		// from the stored ID should produce no notification and no popup.
		push("APA91-other");
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());

		push("APA91-device");
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("새 단어", notification.tickerText);
		assertEquals("아하!", shadowOf(notification).getContentTitle());
		assertEquals("오늘의 단어", shadowOf(notification).getContentText());
		assertEquals(R.drawable.gcm, notification.icon);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(LINK, tap.getStringExtra("link"));

		// A matching message is also expected to open showMsg and hold the wake lock.
		assertEquals(showMsg.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private AlertDialog popup() {
		push("APA91-device");
		// Builds showMsg from the intent the push started; its dialog is the popup.
		Robolectric.buildActivity(showMsg.class, shadowOf(app).getNextStartedActivity()).setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Every button is expected to release the wake lock.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void popupClosesOrOpensLinkAndReleasesWakeLock() throws Exception {
		register("APA91-device");
		AlertDialog dialog = popup();
		assertEquals("아하!", shadowOf(dialog).getTitle());
		assertEquals("오늘의 단어", shadowOf(dialog).getMessage());
		assertEquals(R.drawable.gcm, shadowOf(dialog).getIconId());
		assertEquals("닫기", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("보기", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowOf(app).getNextStartedActivity());

		click(popup(), AlertDialog.BUTTON_NEGATIVE);
		Intent open = shadowOf(app).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		// The popup's link is opened with the stored registration ID, not regIdTmp.
		assertEquals(LINK + "&regId=APA91-device&version=1.6", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());

		popup();
		PowerManager.WakeLock untouched = ShadowPowerManager.getLatestWakeLock();
		assertTrue(untouched.isHeld());
		// With no button pressed, the lock is expected to be released by itself within about 17 s
		// (170 polls of 100 ms).
		for (int i = 0; i < 170 && untouched.isHeld(); i++) {
			Thread.sleep(100);
		}
		assertFalse(untouched.isHeld());
	}
}
