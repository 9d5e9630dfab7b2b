/*
 * Validates the email and password fields and sends the login request through the mobile service.
 * On a SUCCESS code it installs the signed-in HTTP client, stores the login state and credentials,
 * and starts the settings sync and the subscriber check. Guest mode writes the opposite flags and
 * restarts MainActivity in a new task, while create account swaps in CreateAccountFragment through
 * the hosting MainActivity. An optional message in the arguments is shown as an error once the
 * view exists. The login call is kept so onDestroy can cancel it, and callbacks return early once
 * the fragment has no activity.
 */
package com.selnevia.crma.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.ErrorManager;
import com.selnevia.crma.R;
import com.selnevia.crma.ui.MainActivity;
import com.selnevia.crma.util.ApiResponse;
import com.selnevia.crma.util.CodeRED;
import com.selnevia.crma.util.Crypto;
import com.selnevia.crma.util.FireForgetRequests;
import com.selnevia.crma.util.RetrofitAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The sign-in screen: sign in, create an account, or skip signing in as a guest.
 */
public class LoginFragment extends Fragment {
    /**
     * Shares CreateAccountFragment's key, so a message put under either constant is read here.
     */
    public static final String EXTRA_NOT_LOGGED_IN_MESSAGE = CreateAccountFragment.EXTRA_NOT_LOGGED_IN_MESSAGE;

    private EditText mEmailView;
    private EditText mPasswordView;
    private LinearLayout mLoginIssueLayout;
    /**
     * Pending sign-in request, held so onDestroy can cancel it.
     */
    private Call<ApiResponse> loginCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmailView = view.findViewById(R.id.email);
        mPasswordView = view.findViewById(R.id.password);
        mLoginIssueLayout = view.findViewById(R.id.login_issue);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL covers the Enter key; R.id.login is the custom action id the password
                // field can declare.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.sign_in_button).setOnClickListener(v -> attemptLogin());
        view.findViewById(R.id.create_account_button).setOnClickListener(
                v -> ((MainActivity) getActivity()).switchContent(new CreateAccountFragment()));
        view.findViewById(R.id.skip_button).setOnClickListener(v -> skipLogin());

        if (getArguments() != null && getArguments().getString(EXTRA_NOT_LOGGED_IN_MESSAGE) != null) {
            ErrorManager.showCustomMessageError(getActivity(), getString(R.string.error_message_title),
                    getArguments().getString(EXTRA_NOT_LOGGED_IN_MESSAGE), null);
        }
    }

    @Override
    public void onDestroy() {
        if (loginCall != null) {
            loginCall.cancel();
        }
        super.onDestroy();
    }

    /**
     * Checks the form, then signs in; an empty field gets its error and no request is made.
     */
    public void attemptLogin() {
        mEmailView.setError(null);
        mPasswordView.setError(null);
        // Only the email is trimmed; the password is sent exactly as typed, spaces included.
        final String email = mEmailView.getText().toString().trim();
        final String password = mPasswordView.getText().toString();
        // Email is checked first, so with both fields empty only the email shows an error.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            mEmailView.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
            return;
        }

        final CodeRED codeRED = CodeRED.getInstance();
        // The signed-in client is cleared before the request and set again only on success, so a
        // failed attempt leaves none set.
        codeRED.setOkClient(null);
        // On success this dialog is left open for the follow-up calls; only the error paths below
        // hide it.
        ErrorManager.showLoginDialog(getActivity(), getString(R.string.one_moment_please), getString(R.string.signing_in));
        loginCall = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI)
                .login(CodeOneConstants.getTimestamp(), CodeOneConstants.APPLICATION, email, password);
        loginCall.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // The fragment may have been detached while the request ran; without an activity
                // there is nothing to update.
                if (getActivity() == null) {
                    return;
                }
                if (response.body() != null && response.body().code == CodeOneConstants.SUCCESS) {
                    codeRED.setOkClient(RetrofitAdapter.getOkClient());
                    saveLogin(email, password);
                    FireForgetRequests.syncSettings(getActivity());
                    FireForgetRequests.checkSubscriberAfterLogin(getActivity(), mLoginIssueLayout);
                } else {
                    ErrorManager.hideLoginDialog();
                    // The body's own code is used when there is a body, otherwise the HTTP status;
                    // a 401 either way shows the credentials error, and any other code, such as an
                    // HTTP 500 with no body, shows the connection error.
                    int code = response.body() != null ? response.body().code : response.code();
                    if (code == 401) {
                        ErrorManager.showInvalidCredentialsError(getActivity());
                    } else {
                        ErrorManager.showConnectionError(getActivity());
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // A canceled call came from onDestroy and needs no error.
                if (!call.isCanceled() && getActivity() != null) {
                    ErrorManager.hideLoginDialog();
                    ErrorManager.showGeneralError(getActivity());
                }
            }
        });
    }

    /**
     * Stores the active login and the credentials, encrypted, for a later relogin.
     */
    private void saveLogin(String email, String password) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, true);
        // Signing in clears guest mode and the buy-subscription flag, the reverse of what
        // skipLogin writes.
        editor.putBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, false);
        editor.putBoolean(CodeOneConstants.SP_KEY_BUY_SUBSCRIPTION, false);
        try {
            editor.putString(CodeOneConstants.PREFS_USERNAME, Crypto.encrypt("YOUR_CREDENTIALS_KEY", email));
            editor.putString(CodeOneConstants.PREFS_PASSWORD, Crypto.encrypt("YOUR_CREDENTIALS_KEY", password));
        } catch (Exception e) {
            if (CodeOneConstants.DEVELOPER_MODE) {
                e.printStackTrace();
            }
        }
        // commit writes synchronously, so these values are stored before the sync and the
        // subscriber check start.
        editor.commit();
    }

    private void skipLogin() {
        getActivity().getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, true)
                .putBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, false)
                .putBoolean(CodeOneConstants.SP_KEY_BUY_SUBSCRIPTION, false)
                .commit();
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // Clearing the task drops the sign-in screens, so Back from the main screen does not
        // return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }
}
