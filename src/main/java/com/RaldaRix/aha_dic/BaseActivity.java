/*
 * Keeps a shared static list of live activities so any screen can find others.
 */
package com.RaldaRix.aha_dic;

import android.app.Activity;

import java.util.ArrayList;

public class BaseActivity extends Activity { 
 	public static ArrayList<Activity> actList = new ArrayList<Activity>();
}
