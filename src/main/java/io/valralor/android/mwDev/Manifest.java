/*
 * Exposes one custom permission name as a constant under a nested permission class.
 */
package io.valralor.android.mwDev;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
