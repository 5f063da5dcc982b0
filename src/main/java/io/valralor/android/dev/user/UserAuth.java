/*
 * Stores the login token and its auth type in default shared preferences under "auth_token" and
 * "auth_type". An empty token with type 0 stands for no login.
 */
package io.valralor.android.dev.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This class is used to store the auth token received by the API in response to a successful login.
 */
public class UserAuth {

    /**
     * Auth type codes stored with the token; getType and deleteToken use 0 to mean none.
     */
    public static final int TYPE_CLASSIC = 1;
    public static final int TYPE_FACEBOOK = 2;

    private static final String TAG = "UserAuth";
    private static final String TOKEN = "auth_token";
    private static final String TYPE = "auth_type";

    /**
     * Returns "" when no token was saved or after deleteToken; FragUser treats that as logged out.
     */
    public static String getToken(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String token = settings.getString(TOKEN, "");
        return token;
    }

    public static int getType(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int type = settings.getInt(TYPE, 0);
        return type;
    }

    /**
     * Token and type go into one editor and are written together, so they never disagree. commit
     * writes them before returning.
     */
    public static void saveToken(Context context, String value, int authType) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TOKEN, value);
        editor.putInt(TYPE, authType);
        editor.commit();
    }

    /**
     * Writes the default values instead of removing the keys, so callers see the same state as
     * before any login.
     */
    public static void deleteToken(Context context) {
        UserAuth.saveToken(context, "", 0);
    }
}
