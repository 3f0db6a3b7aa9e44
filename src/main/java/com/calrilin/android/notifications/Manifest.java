/*
 * Holds the fully qualified name of this package's C2D_MESSAGE permission as a constant.
 */
package com.calrilin.android.notifications;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calrilin.android.notifications.permission.C2D_MESSAGE";
    }
}
