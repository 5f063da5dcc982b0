package io.valralor.android.mwDev;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.valralor.android.jaKupujem";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "jaKupujem";
    public static final int VERSION_CODE = 47;
    public static final String VERSION_NAME = "1.3.17";
}
