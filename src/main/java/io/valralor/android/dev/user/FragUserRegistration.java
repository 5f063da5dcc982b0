/*
 * Runs an account registration dialog. onCreateView inflates the layout through the overridable
 * inflateDialog and wires the button to clickRegister, which checks the fields and calls
 * sendRegistration with a backend method name and form parameters. sendRegistration queues a POST
 * ProtectedRequest. A reply without a result lists the error messages in the dialog; a successful
 * one shows a toast and closes the dialog. Subclasses change only these two hooks and reuse the
 * field references and the sending path.
 */
package io.valralor.android.dev.user;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.valralor.android.dev.App;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.ProtectedRequest;
import io.valralor.android.mwDev.R;

import java.util.HashMap;
import java.util.List;

/**
 * Dialog that registers a new account with an email and a password.
 */
public class FragUserRegistration extends DialogFragment {

    private static final String TAG = "FragUserRegistration";

    /**
     * These fields are package-private so the access-code subclass can read them. They stay null
     * until onCreateView sets them.
     */
    EditText editEmail;
    EditText editPassword;
    TextView registrationError;

    public FragUserRegistration() {
    }

    public static FragUserRegistration newInstance() {

        FragUserRegistration fragment = new FragUserRegistration();
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The hook runs first so that a subclass's layout is used. The lookups below then expect
        // every such layout to include edit_email, edit_password, registration_error and
        // button_register.
        View view = inflateDialog(inflater, container);

        editEmail = (EditText) view.findViewById(R.id.edit_email);
        editPassword = (EditText) view.findViewById(R.id.edit_password);
        registrationError = (TextView) view.findViewById(R.id.registration_error);

        Button buttonRegister = (Button) view.findViewById(R.id.button_register);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickRegister();
            }
        });

        return view;
    }

    /**
     * Sets the title and inflates the layout; the access-code dialog shows its own.
     */
    protected View inflateDialog(LayoutInflater inflater, ViewGroup container) {
        getDialog().setTitle(getString(R.string.button_register));
        return inflater.inflate(R.layout.fragment_user_registration, container, false);
    }

    /**
     * Posts the params to the backend method; on a reply without result the codes of error.data
     * are shown, on success a toast and the dialog closes.
     */
    protected void sendRegistration(String method, HashMap<String, String> params) {

        // The method name is appended directly to the backend base URL, so "registration" or
        // "accessCode" chooses the endpoint.
        String url = getResources().getString(R.string.url_backend)+method;

        // Headers are null here, but ProtectedRequest still adds the stored auth token and sends
        // params as the POST form body. If the token is rejected, it logs in again and repeats the
        // request once before the error listener runs.
        ProtectedRequest sReq = new ProtectedRequest<>(url, Request.Method.POST, null, params,
            // Success listener
            new Response.Listener<EntityJsonRpcResponse>() {
                @Override
                public void onResponse(EntityJsonRpcResponse response) {
                    if (response.error != null) {
                        Log.e(TAG, "error exists!!!");
                    }
                    // On failure, error.data is a list of numeric codes (Double from Gson), one
                    // message each.
                    if (response.result == null)  {
                        // error.data arrives untyped, and Gson turns JSON numbers into Double, so
                        // each code is narrowed with intValue. For example, [3.0, 7.0] becomes
                        // codes 3 and 7, and each code's message is followed by a space.
                        List<Double> errorCodeList = (List<Double>) response.error.data;
                        StringBuilder errorString = new StringBuilder();
                        for (int i = 0; i < errorCodeList.size(); i++) {
                            int errorCode = errorCodeList.get(i).intValue();
                            errorString.append(CommError.errorCodeToString(errorCode));
                            errorString.append(" ");
                        }
                        registrationError.setText(errorString.toString());
                    } else {
                        Toast.makeText(App.getContext(), App.getContext().getString(R.string.user_registration_success), Toast.LENGTH_LONG).show();
                        // dismissAllowingStateLoss is used because the reply may arrive after the
                        // activity has saved its state, when a plain dismiss would throw.
                        dismissAllowingStateLoss();
                    }
                }
            },
            // Error listener
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    // Transport or parse failures, including a failed re-login, only show a toast;
                    // the dialog stays open and its error text is unchanged.
                    Toast.makeText(App.getContext(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                }
            }
        );
        // The request runs later through Downloader's queue. This method returns at once, and only
        // the listeners above handle the outcome.
        Downloader downloader = Downloader.getInstance(getActivity());
        downloader.add(sReq);
    }

    protected void clickRegister() {

        String email = editEmail.getText().toString();
        String password = editPassword.getText().toString();

        // Validate email and password
        if (email.length() == 0 || password.length() == 0) {
            registrationError.setText(getString(R.string.error_enter_email_and_password));
        } else {
            registrationError.setText("");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("email", email);
            params.put("password", password);
            sendRegistration("registration", params);
        }
    }

}
