/*
 * Builds whatever activity the manifest marks as launcher from the package manager's launch
 * intent, so tests start the app the way the home screen would; MainActivityTest reuses launcher.
 * The start test runs it through setup and prints three facts read from Robolectric shadows.
 */
package com.RaldaRix.aha_dic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its launcher does (-Dlink=URL: as a notification does) and prints what the user gets. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	static ActivityController<? extends Activity> launcher(String link) throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// A null link, as when -Dlink is not given, leaves the intent exactly as the launcher
		// sends it.
		if (link != null) {
			intent.putExtra("link", link);
		}
		// The intent names only a component, so the class is loaded by name; asSubclass fails
		// early if it is not an Activity.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent);
	}

	@Test
	public void start() throws ClassNotFoundException {
		Activity activity = launcher(System.getProperty("link")).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("started: " + activity.getClass().getName());
		System.out.println("splash: " + (next == null ? "none" : next.getComponent().getClassName()));
		System.out.println("loads: " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
