/*
 * Reuses the registration dialog to redeem an access code. It overrides the layout hook to add an
 * access-code field and the click hook to check three fields. It then posts email, password and
 * access_code through the inherited sendRegistration to the accessCode method, so replies, errors
 * and the closing toast behave exactly as in registration.
 */
package io.valralor.android.dev.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.valralor.android.mwDev.R;

import java.util.HashMap;

/**
 * Dialog for redeeming an access code while logged out: the email and password name the account.
 * It sends to accessCode and shows the reply the way the registration dialog does.
 */
public class FragUserAccessCode extends FragUserRegistration {

    private static final String TAG = "FragUserAccessCode";

    EditText editAccessCode;

    public FragUserAccessCode() {
    }

    public static FragUserAccessCode newInstance() {

        FragUserAccessCode fragment = new FragUserAccessCode();
        return fragment;
    }

    @Override
    protected View inflateDialog(LayoutInflater inflater, ViewGroup container) {
        // The parent's onCreateView calls this before it looks up its own views. This layout must
        // therefore also contain the email, password, error and register-button ids.
        getDialog().setTitle(getString(R.string.have_access_code));
        View view = inflater.inflate(R.layout.fragment_user_access_code, container, false);
        editAccessCode = (EditText) view.findViewById(R.id.edit_access_code);
        return view;
    }

    @Override
    protected void clickRegister() {

        String email = editEmail.getText().toString();
        String password = editPassword.getText().toString();
        String accessCode = editAccessCode.getText().toString();

        // Validate email, password and access code
        if (email.length() == 0 || password.length() == 0) {
            registrationError.setText(getString(R.string.error_enter_email_and_password));
        } else if (accessCode.length() == 0) {
            registrationError.setText(getString(R.string.error_access_code_empty));
        } else {
            // Any earlier message is cleared before sending; a reply with errors writes a new one.
            registrationError.setText("");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("email", email);
            params.put("password", password);
            params.put("access_code", accessCode);
            sendRegistration("accessCode", params);
        }
    }

}
