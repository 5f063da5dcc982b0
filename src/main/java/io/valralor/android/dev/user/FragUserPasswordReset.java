/*
 * A dialog for a lost password. clickSend shows an inline message for an empty email. Otherwise
 * sendEmail POSTs the address as "email" to the backend path "passwordReset" through
 * ProtectedRequest. A response with a null result shows the error code's text as a toast and keeps
 * the dialog open; a successful result closes it. Network failures also only show a toast.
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

public class FragUserPasswordReset extends DialogFragment {

    private static final String TAG = "FragUserPasswordReset";

    /**
     * Both fields are bound in onCreateView; the click handler reads them later.
     */
    EditText editEmail;
    TextView registrationError;

    /**
     * The framework recreates this fragment through this public no-argument constructor.
     */
    public FragUserPasswordReset() {
    }

    public static FragUserPasswordReset newInstance() {

        FragUserPasswordReset fragment = new FragUserPasswordReset();
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getDialog refers to the dialog created when FragUser calls show().
        getDialog().setTitle(getString(R.string.lost_password));
        View view = inflater.inflate(R.layout.fragment_user_password_reset, container, false);

        editEmail = (EditText) view.findViewById(R.id.edit_email);
        registrationError = (TextView) view.findViewById(R.id.registration_error);

        // The send button uses the id button_register in this layout; its click runs clickSend.
        Button buttonRegister = (Button) view.findViewById(R.id.button_register);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSend();
            }
        });

        return view;
    }


    /**
     * Apart from the path and the parameter name, this follows the same request pattern as the
     * access-code dialog. Here, though, a backend error uses only error.code and shows it as a
     * toast instead of inline.
     */
    private void sendEmail(String email) {

        String url = getResources().getString(R.string.url_backend)+"passwordReset";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", email);

        ProtectedRequest sReq = new ProtectedRequest<>(url, Request.Method.POST, null, params,
                // Success listener
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        Log.e(TAG, "response GSON: " + response.jsonrpc + " " + response.id );
                        if (response.error != null) {
                            Log.e(TAG, "error exists!!!");
                        }
                        if (response.result == null) {
                            Toast.makeText(App.getContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                        } else {
                            Log.e(TAG, "no error");
                            // dismissAllowingStateLoss avoids an exception when the response
                            // arrives after the host's state has been saved.
                            dismissAllowingStateLoss();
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
     * Only an empty string is rejected; any other text is sent as is, and the backend decides
     * whether it is a valid address.
     */
    private void clickSend() {

        // Send request to backend
        String email = editEmail.getText().toString();

        // Validate email
        if (email.length() == 0) {
            registrationError.setText(getString(R.string.error_login_824));
        } else {
            registrationError.setText("");
            sendEmail(email);
        }
    }


}
