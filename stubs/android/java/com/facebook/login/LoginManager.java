// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (a sign-in service, not rebuilt): logging in
// always succeeds with a fresh access token, handed back through the fragment's onActivityResult as the real
// login activity's result would be; logOut forgets the token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final String TAG = "LoginManager";
    private static final int LOGIN_REQUEST_CODE = 0xface;
    private static final String EXTRA_TOKEN = "com.facebook.token";
    private static LoginManager instance;
    private AccessToken currentAccessToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    currentAccessToken = new AccessToken(data.getStringExtra(EXTRA_TOKEN));
                    callback.onSuccess(new LoginResult(currentAccessToken));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * The permissions are only logged and no login screen opens. The Facebook SDK instead shows
     * its login, asks the user for these permissions, and may end canceled or in error. Through
     * this call, onCancel and onError are never reached.
     */
    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        Log.i(TAG, "log in with " + permissions);
        final Intent data = new Intent().putExtra(EXTRA_TOKEN, "fb-" + UUID.randomUUID());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, data);
            }
        });
    }

    public void logOut() {
        currentAccessToken = null;
    }
}
