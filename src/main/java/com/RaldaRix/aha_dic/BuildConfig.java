package com.RaldaRix.aha_dic;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
