/*
 * Holds the permission name used for push (C2D) messages.
 */
package com.RaldaRix.aha_dic;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.RaldaRix.aha_dic.permission.C2D_MESSAGE";
    }
}
