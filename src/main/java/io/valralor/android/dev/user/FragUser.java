/*
 * Builds the user account screen: email and password login, Facebook login, logout, and buttons
 * that open password-reset, registration and access-code dialogs. Login state comes from the token
 * stored by UserAuth; an empty token hides the logout overlay, and any other value shows it. A
 * classic login encrypts the password and saves it with the email in default shared preferences,
 * then doLogin queues a LoginRequest. A Facebook login sends the SDK access token to the backend
 * in a header. Request callbacks report failures as toasts; on success they call userLoggedClose,
 * which reloads the storefront in ActMain.
 */
package io.valralor.android.dev.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.LoginRequest;
import io.valralor.android.dev.workers.ProtectedRequest;
import io.valralor.android.mwDev.R;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class FragUser extends Fragment {

    public static final String ENCRYPTION_SALT = "ENCRYPTION_SALT_PLACEHOLDER";
    private static final String TAG = "FragUser";

    /**
     * Set only by checkIsLogged, to whether a non-empty token is stored.
     */
    private boolean isLogged;

    /**
     * Host activity, set in onAttach and cleared in onDetach; onButtonPressed forwards only while
     * it is set.
     */
    private OnFragmentInteractionListener listener;

    private Button buttonLogin;
    private Button buttonLogout;
    private Button buttonPasswordReset;
    private Button buttonRegister;
    private Button buttonAccessCode;
    private Button buttonAccessCodeLogged;

    private EditText editEmail;
    private EditText editPassword;

    /**
     * Shown while a token is stored; checkIsLogged toggles it after startup and after logout.
     */
    private View logoutOverlay;
    /**
     * Covers the form while a classic login request is pending; both doLogin callbacks hide it
     * again.
     */
    private View progressOverlay;

    // FB
    private CallbackManager cm;

    /**
     * Factory method to create a new instance of this fragment.
     * The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragUser.
     */
    public static FragUser newInstance(String param1, String param2) {
        // The bundle attached here is empty, so the fragment reads no arguments.
        FragUser fragment = new FragUser();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * UserAuth.getToken returns "" both when no token was ever saved and after deleteToken, so
     * both cases count as logged out. It needs logoutOverlay, so it can only run after
     * onCreateView has bound the views; this is why it is first called from onActivityCreated.
     */
    private void checkIsLogged() {
        if (UserAuth.getToken(App.getContext()).equals(""))
        {
            isLogged = false;
            logoutOverlay.setVisibility(View.GONE);
        } else {
            isLogged = true;
            logoutOverlay.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The framework recreates fragments through this public no-argument constructor, so it must
     * stay.
     */
    public FragUser() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_user, container, false);

        buttonLogin = (Button)view.findViewById(R.id.button_login);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginClicked();
            }
        });

        buttonLogout = (Button)view.findViewById(R.id.button_logout);
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutClicked();
            }
        });

        buttonPasswordReset = (Button)view.findViewById(R.id.button_password_reset);
        buttonPasswordReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickPasswordReset();
            }
        });

        buttonRegister = (Button)view.findViewById(R.id.button_register);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickRegister();
            }
        });

        // The two access-code buttons share one handler: false opens the dialog for logged-out
        // users, and true opens the logged-in variant.
        buttonAccessCode = (Button)view.findViewById(R.id.button_access_code);
        buttonAccessCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAccessCode(false);
            }
        });

        buttonAccessCodeLogged = (Button)view.findViewById(R.id.button_access_code_logged);
        buttonAccessCodeLogged.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAccessCode(true);
            }
        });

        editEmail = (EditText) view.findViewById(R.id.edit_email);
        editPassword = (EditText) view.findViewById(R.id.edit_password);

        logoutOverlay = view.findViewById(R.id.logout_overlay);
        progressOverlay = view.findViewById(R.id.progress_overlay);

        // FB
        cm = CallbackManager.Factory.create();

        LoginButton loginBtnFB = (LoginButton) view.findViewById(R.id.auth_button_fb);
        // These permissions are set on the button; facebookLogin asks LoginManager for its own
        // permission list when the button is clicked.
        loginBtnFB.setReadPermissions(Arrays.asList("public_profile, email"));

        // The callback is registered with cm, so it fires only after onActivityResult forwards the
        // login activity's result. A cancel is ignored, and an error is only logged, so the user
        // sees no message in either case.
        LoginManager.getInstance().registerCallback(cm, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Submit the access token to the backend
                String fbToken = loginResult.getAccessToken().getToken();
                sendFbTokenToBackend(fbToken);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("LoginActivity", "ERROR: " + error.getMessage());
            }
        });

        // A click goes through facebookLogin, which passes this fragment to LoginManager, so the
        // result comes back to this fragment's onActivityResult.
        loginBtnFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLogin();
            }
        });
        // End FB

        return view;
    }

    /**
     * Both login paths call this on success. The toast uses the application context, so it still
     * shows when the activity is gone.
     */
    public void userLoggedClose() {
        ActMain activity = (ActMain) getActivity();
        // null once the user has left this screen: the login stands, the screen the user chose stays
        if (activity != null) {
            activity.loadStorefront();
        }
        Toast.makeText(App.getContext(), App.getContext().getString(R.string.user_you_are_logged_in), Toast.LENGTH_LONG).show();
    }

    /**
     * Posts to the backend base URL plus "SNRegistration" with the Facebook token in the X-FBTOKEN
     * header and the type TYPE_FACEBOOK. Unlike doLogin, it does not show the progress overlay.
     */
    public void sendFbTokenToBackend(String fbToken) {

        String url = getResources().getString(R.string.url_backend)+"SNRegistration";

        // Headers
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-FBTOKEN", fbToken);

        LoginRequest sReq = new LoginRequest<>(url, UserAuth.TYPE_FACEBOOK, headers,
                // Success listener
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        Log.e(TAG, "response GSON: " + response.jsonrpc + " " + response.id);
                        // A null result is treated as a backend failure, and its error code is
                        // turned into text by CommError.
                        if (response.result == null) {
                            Log.e(TAG, "error" + response.error.code + " " + response.error.message);
                            Toast.makeText(App.getContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                        } else {
                            userLoggedClose();
                        }
                    }
                },
                // Error listener
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Toast.makeText(App.getContext(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                    }
                }
        );
        // Queued on the Downloader instance; the listeners run when the response arrives, possibly
        // after the user has left this screen.
        Downloader downloader = Downloader.getInstance(getActivity());
        downloader.add(sReq);
    }

    public void facebookLogin() {
        Log.e(TAG, "fb login");
        // Passing the fragment rather than the activity routes the login result into this
        // fragment's onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, cm never sees the result and the FacebookCallback registered in
        // onCreateView never runs.
        cm.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // By this point the views exist, so the overlay state can be set and the email field
        // filled in. The email comes from the "email" preference that loginClicked writes.
        super.onActivityCreated(savedInstanceState);
        checkIsLogged();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editEmail.setText(settings.getString("email", ""));
    }

    /**
     * Any exception from the Facebook logout is swallowed, so the stored token is cleared even if
     * that logout fails. UserAuth.deleteToken leaves an empty token and type 0.
     */
    private void deleteToken() {
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {}
        UserAuth.deleteToken(App.getContext());
    }

    /**
     * Input is rejected only when both fields are empty; for example, "a@b" with an empty password
     * passes and is encrypted and sent. encryptPassword returns its input unchanged if encryption
     * throws, so whatever it returns is what gets stored.
     */
    private void loginClicked() {

        String email = editEmail.getText().toString();
        String password = editPassword.getText().toString();

        if (email.equals("") && password.equals("")) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.error_enter_email_and_password), Toast.LENGTH_LONG).show();
        } else {
            // Hidden again in both doLogin callbacks, whichever way the request ends.
            progressOverlay.setVisibility(View.VISIBLE);

            // Encrypt the password
            password = UserPasswordEncryption.encryptPassword(getActivity(), password);

            // Store in application preferences
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("email", email);
            editor.putString("password", password);
            // commit writes synchronously, so the email and encrypted password are saved before
            // doLogin queues its request. That request carries no credentials or headers of its
            // own.
            editor.commit();

            doLogin();

        }
    }

    /**
     * Sends a GET to the backend plus "logout" with no headers or parameters. The local token is
     * cleared after a successful response, and also after error code 801, which is handled as
     * already being unauthorized. Any other error code, or a network failure, only shows a toast
     * and leaves the token in place.
     */
    private void logoutClicked() {
        String url = getResources().getString(R.string.url_backend)+"logout";
        ProtectedRequest sReq = new ProtectedRequest<>(url, Request.Method.GET, null,null,
                // Success listener
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        Log.e(TAG, "logout response GSON: " + response.jsonrpc + " " + response.id );
                        if (response.result == null) {
                            Log.e(TAG, "error" + response.error.code + " " + response.error.message);
                            if (response.error.code == 801) {
                                Log.e(TAG, "unauthorized, logout");
                                deleteToken();
                                checkIsLogged();
                            } else {
                                Toast.makeText(App.getContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Log.e(TAG, "logout no error");
                            deleteToken();
                            checkIsLogged();
                        }
                    }
                },
                // Error listener
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Toast.makeText(App.getContext(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                    }
                }
        );
        Downloader downloader = Downloader.getInstance(getActivity());
        downloader.add(sReq);
    }

    /**
     * Uses TYPE_CLASSIC with no headers. The overlay is hidden in every outcome; on success this
     * happens after userLoggedClose has asked ActMain to load the storefront.
     */
    private void doLogin() {
        String url = getResources().getString(R.string.url_backend)+"login";
        LoginRequest sReq = new LoginRequest<>(url, UserAuth.TYPE_CLASSIC, null,
            // Success listener
            new Response.Listener<EntityJsonRpcResponse>() {
                @Override
                public void onResponse(EntityJsonRpcResponse response) {
                    Log.e(TAG, "response GSON: " + response.jsonrpc + " " + response.id );
                    if (response.result == null) {
                        Log.e(TAG, "error" + response.error.code + " " + response.error.message);
                        Toast.makeText(App.getContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                    } else {
                        userLoggedClose();
                    }
                    progressOverlay.setVisibility(View.GONE);
                }
            },
                    // Error listener
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    Toast.makeText(App.getContext(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                    progressOverlay.setVisibility(View.GONE);
                }
            }
        );
        Downloader downloader = Downloader.getInstance(getActivity());
        downloader.add(sReq);
    }

    /**
     * Does nothing before attach or after detach, when listener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails for any host that does not implement the interface; the exception is
        // rethrown with a message naming that host.
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the field keeps the fragment from holding the activity after it detaches.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * All three dialog openers follow the same steps. They remove any fragment tagged "dialog" so
     * only one is shown, and add the transaction to the back stack so Back pops it and closes the
     * dialog. DialogFragment.show then adds the dialog to the same transaction and commits it.
     */
    private void clickPasswordReset() {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        FragUserPasswordReset dialogFragment = FragUserPasswordReset.newInstance();
        dialogFragment.show(ft, "dialog");

    }


    private void clickRegister() {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        FragUserRegistration dialogFragment = FragUserRegistration.newInstance();
        dialogFragment.show(ft, "dialog");

    }

    /**
     * logged picks which of the two access-code dialogs is shown; both use the shared "dialog"
     * tag.
     */
    private void clickAccessCode(boolean logged) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        if (logged) {
            FragUserAccessCodeLoggedIn dialogFragment = FragUserAccessCodeLoggedIn.newInstance();
            dialogFragment.show(ft, "dialog");
        } else {
            FragUserAccessCode dialogFragment = FragUserAccessCode.newInstance();
            dialogFragment.show(ft, "dialog");
        }

    }

    ////////////////////
    // Google Analytics
    ////////////////////

    private void sendScreenView() {
        // The tracker comes from the App instance, so getActivity must be non-null here; that
        // holds while onStart runs.
        Tracker appTracker = ((App) getActivity().getApplication())
                .getTracker(App.TrackerName.APP_TRACKER);  // Get tracker instance
        appTracker.setScreenName("User");                  // Set view name
        appTracker.send(new HitBuilders.ScreenViewBuilder().build()); // Send the screen view
    }

    @Override
    public void onStart() {
        super.onStart();
        // A screen view is sent on every start, so returning to this screen counts again.
        sendScreenView();
    }
    // End Google Analytics
}
