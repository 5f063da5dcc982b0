/*
 * A dialog where a logged-in user submits an access code. clickRegister shows an inline message
 * for an empty code. Otherwise it clears the message and sendRegistration POSTs the code as
 * "access_code" to the backend path "accessCode" through ProtectedRequest. A failed response lists
 * numeric error codes in error.data; these are turned into text and shown inline. A success shows
 * a toast and closes the dialog, while a network failure only shows a toast.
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

public class FragUserAccessCodeLoggedIn extends DialogFragment {

    private static final String TAG = "FragUserAccCodeLoggedIn";

    /**
     * Both fields are bound in onCreateView; the click and response handlers use them afterwards.
     */
    EditText editAccessCode;
    TextView registrationError;

    /**
     * The framework recreates dialog fragments through this public no-argument constructor.
     */
    public FragUserAccessCodeLoggedIn() {
    }

    public static FragUserAccessCodeLoggedIn newInstance() {

        FragUserAccessCodeLoggedIn fragment = new FragUserAccessCodeLoggedIn();
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getDialog returns the dialog that show() created, which is how FragUser opens this
        // fragment.
        getDialog().setTitle(getString(R.string.have_access_code));
        View view = inflater.inflate(R.layout.fragment_user_access_code_logged_in, container, false);

        editAccessCode = (EditText) view.findViewById(R.id.edit_access_code);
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

    private void sendRegistration(String accessCode) {

        String url = getResources().getString(R.string.url_backend)+"accessCode";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_code", accessCode);

        // Headers are null; the code travels only in the POST parameter map.
        ProtectedRequest sReq = new ProtectedRequest<>(url, Request.Method.POST, null, params,
            // Success listener
            new Response.Listener<EntityJsonRpcResponse>() {
                @Override
                public void onResponse(EntityJsonRpcResponse response) {
                    if (response.error != null) {
                        Log.e(TAG, "error exists!!!");
                    }
                    if (response.result == null)  {
                        // Numbers in error.data are read as Double and narrowed with intValue
                        // before lookup. For example, data [12.0, 7.0] shows the texts for codes
                        // 12 and 7, each followed by a space.
                        List<Double> errorCodeList = (List<Double>) response.error.data;
                        StringBuilder errorString = new StringBuilder();
                        for (int i = 0; i < errorCodeList.size(); i++) {
                            int errorCode = errorCodeList.get(i).intValue();
                            errorString.append(CommError.errorCodeToString(errorCode));
                            errorString.append(" ");

                        }
                        if (errorString != null) {
                            registrationError.setText(errorString.toString());
                        } else {
                            registrationError.setText(getString(R.string.error));
                        }
                    } else {
                        Toast.makeText(App.getContext(), App.getContext().getString(R.string.user_registration_success), Toast.LENGTH_LONG).show();
                        // dismissAllowingStateLoss still closes the dialog if the response arrives
                        // after the activity has saved its state, where dismiss would throw.
                        dismissAllowingStateLoss();
                    }
                }
            },
            // Error listener
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    // A transport failure leaves the dialog open with the entered code, so the
                    // user can tap again.
                    Toast.makeText(App.getContext(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                }
            }
        );
        Downloader downloader = Downloader.getInstance(getActivity());
        downloader.add(sReq);
    }

    /**
     * The previous inline error is cleared before sending, so only errors from this attempt remain
     * visible.
     */
    private void clickRegister() {

        // Send request to backend
        String accessCode = editAccessCode.getText().toString();

        // Validate access code
        if (accessCode.length() == 0) {
            registrationError.setText(getString(R.string.error_access_code_empty));
        } else {
            registrationError.setText("");
            sendRegistration(accessCode);
        }
    }

}
