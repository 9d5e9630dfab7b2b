/*
 * Shows an account-creation form, checks its fields locally and sends them to the mobile service
 * as one create-user request. The button, the password keyboard actions and the confirm-password
 * keyboard actions all lead to attemptLogin, which validates the fields and then either asks for
 * phone-state permission or calls createAccount. On success the callback stages login flags and
 * encrypted credentials in the shared preferences editor, commits them, starts background sync
 * requests and opens either the tutorial or the main screen. The pending request is kept in a
 * field so onDestroy and onDetach can cancel it, and the failure callback ignores canceled calls.
 */
package com.selnevia.crma.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.selnevia.crma.AccountManager;
import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.DeviceInfo;
import com.selnevia.crma.ErrorManager;
import com.selnevia.crma.R;
import com.selnevia.crma.TermsOfUse;
import com.selnevia.crma.location.utils.PlatformSpecificImplementationFactory;
import com.selnevia.crma.location.utils.base.SharedPreferenceSaver;
import com.selnevia.crma.ui.MainActivity;
import com.selnevia.crma.ui.Tutorial;
import com.selnevia.crma.util.ApiResponse;
import com.selnevia.crma.util.CodeRED;
import com.selnevia.crma.util.Crypto;
import com.selnevia.crma.util.FireForgetRequests;
import com.selnevia.crma.util.RetrofitAdapter;
import com.selnevia.crma.util.RetrofitInterface;
import com.selnevia.crma.widgets.AnimatingRelativeLayout;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment which displays an account creation form to the user.
 */
public class CreateAccountFragment extends Fragment {

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mConfirmPasswordView;
    private EditText mPhoneView;
    private TextView mTermsAccept;

    /**
     * Snapshot of the form taken by attemptLogin; createAccount and saveCredentials read these
     * rather than the views, so they must be filled before either runs.
     */
    private String mEmail;
    private String mPassword;
    private String mConfirmPassword;
    private String mPhone;

    /**
     * Kept only so the request can be canceled when the fragment is destroyed or detached.
     */
    private Call<ApiResponse> createAccountCall;

    private AnimatingRelativeLayout statusLayout;

    protected SharedPreferences prefs;
    /**
     * Shared editor that setLoggedInPrefs and saveCredentials write into; nothing they stage is
     * stored until the commit in the success callback.
     */
    protected SharedPreferences.Editor prefsEditor;
    protected SharedPreferenceSaver sharedPreferenceSaver;

    public static final String EXTRA_NOT_LOGGED_IN_MESSAGE = "com.selnevia.NOT_LOGGED_IN_MESSAGE";
    public static final String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";
    private static final int REQUEST_CODE_PHONE = 10;


    public CreateAccountFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_create_account_fragment, container, false);
    }


    @Override
    public void onDestroy() {
        // Any progress dialog left open by a pending request is dismissed before the call is
        // canceled.
        ErrorManager.hideLoginDialog();
        if (createAccountCall != null) {
            createAccountCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Created in code and never added to the view tree here; createAccount drives its progress
        // display.
        statusLayout = new AnimatingRelativeLayout(getActivity());

        //Get shared prefs and editor
        prefs = getActivity().getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        //Initialize shared saver
        sharedPreferenceSaver = PlatformSpecificImplementationFactory.getSharedPreferenceSaver(getActivity());

        // Set up the login form.
        mEmail = getActivity().getIntent().getStringExtra(EXTRA_EMAIL);
        mEmailView = view.findViewById(R.id.email);
        mEmailView.setText(mEmail);

        mPasswordView = view.findViewById(R.id.password);
        mPasswordView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {
                        // The keyboard action submits the form directly, without the
                        // data-connection check that the create button makes first.
                        if (id == R.id.login || id == EditorInfo.IME_NULL) {
                            attemptLogin();
                            return true;
                        }
                        return false;
                    }
                });

        mConfirmPasswordView = view.findViewById(R.id.confirm_password);
        mConfirmPasswordView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {
                        if (id == R.id.login || id == EditorInfo.IME_NULL) {
                            attemptLogin();
                            return true;
                        }
                        return false;
                    }
                });


        Button createAccountButton = view.findViewById(R.id.create_button);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation is attempted only when a data connection is reported; otherwise an
                // alert is shown and the form is left untouched.
                if (DeviceInfo.getDataConnection(getActivity())) {
                    attemptLogin();
                } else {
                    showAlertDialog(getString(R.string.error_no_data_title), getString(R.string.error_no_data_message));
                }
            }
        });

        mPhoneView = view.findViewById(R.id.phone);

        //Terms of use link
        mTermsAccept = view.findViewById(R.id.terms_accept);
        setupTermsText();

        //check for EXTRA_NOT_LOGGED_IN_MESSAGE
        if (getArguments()!=null && getArguments().getString(EXTRA_NOT_LOGGED_IN_MESSAGE)!= null){
            showAlertDialog(getString(R.string.error_message_title), getArguments().getString(EXTRA_NOT_LOGGED_IN_MESSAGE));
        }

        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * Colors the terms text and adds a click listener that opens the terms of use
     */
    private void setupTermsText() {

        SpannableString spannableString = new SpannableString(getString(R.string.terms_agreement));
        ClickableSpan termsLinkSpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                Intent i = new Intent(getActivity(), TermsOfUse.class);
                startActivity(i);
            }
        };

        // Fully opaque red in ARGB form.
        ForegroundColorSpan termsColorSpan = new ForegroundColorSpan(0xffff0000);
        Locale loc = Locale.getDefault();
        Locale french = new Locale("fr");
        Locale spanish = new Locale("es");

        // The span bounds are fixed character offsets into the localized terms string, so they
        // hold only while each language's text keeps the linked words at those positions; for
        // example, French marks characters 40 through 63, since the end index is exclusive.
        if (loc != null && loc.getLanguage().equalsIgnoreCase(french.getLanguage())) {
            spannableString.setSpan(termsLinkSpan, 40, 64, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(termsColorSpan, 40, 64, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else if (loc != null && loc.getLanguage().equalsIgnoreCase(spanish.getLanguage())) {
            spannableString.setSpan(termsLinkSpan, 42, 68, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(termsColorSpan, 42, 68, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            spannableString.setSpan(termsLinkSpan, 35, 53, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(termsColorSpan, 35, 53, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        mTermsAccept.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan, and
        // the terms screen could not be opened.
        mTermsAccept.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Displays an AlertDialog with the given title and message displaying a possible error/warning to the user
     *
     * @param title
     * @param message
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.storage_error), null)
                .show();

        //Theme Title change color to primary color
        int dividerId = dlg.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        int titleViewId = dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        View divider = dlg.findViewById(dividerId);
        TextView titleView = dlg.findViewById(titleViewId);

        if (divider != null) {
            divider.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary));
        }
        if (titleView != null) {
            titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
        }
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {

        //hide keyboard if open
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Both password fields are used as window tokens so the keyboard is hidden whichever field
        // triggered the attempt.
        imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mConfirmPasswordView.getWindowToken(), 0);

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mConfirmPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();
        mConfirmPassword = mConfirmPasswordView.getText().toString();
        mPhone = mPhoneView.getText().toString();

        boolean cancel = false;
        // Each failing check overwrites focusView, so the field that gets focus is the last
        // failing one in the order password, confirm password, email, phone.
        View focusView = null;

        // Check for a valid password if exists.
        if (invalidInitialPassword(mPassword)) {
            focusView = mPasswordView;
            cancel = true;
        }
        if (passwordsDiffer(mPassword)) {
            focusView = mConfirmPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isValidEmailAddress(mEmail)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // Check for a valid phone
        if (!TextUtils.isEmpty(mPhone) && !isValidPhoneNumber(mPhone)) {
            mPhoneView.setError(getString(R.string.error_invalid_phone));
            focusView = mPhoneView;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            //If permission to access the phone status hasn't be granted, display needed information and request it.
            if (DeviceInfo.mUniqueId == null) {
                MainActivity.checkPhoneStatePermission(getActivity(), REQUEST_CODE_PHONE, false);
            } else {
                //If it has been granted, create account right away.
                createAccount();
            }
        }

    }


    /**
     * Checks whether the indicated password differs from the confirmation password in the form
     *
     * @param password
     * @return true if the passwords are different
     */
    private boolean passwordsDiffer(String password) {
        boolean different = false;
        // TextUtils.equals treats two nulls as equal; here both strings come from getText and are
        // never null.
        if (!TextUtils.equals(password, mConfirmPassword)) {
            mConfirmPasswordView.setError(getString(R.string.error_match_password));
            different = true;
        }
        return different;
    }


    /**
     * Checks the indicated password against the validity requirements
     *
     * @param password
     * @return true if the password is invalid
     */
    private boolean invalidInitialPassword(String password) {
        // Starts as invalid so that only the branch where the length is at least 3 clears it; an
        // empty value gets the required-field error instead of the length error.
        boolean invalid = true;
        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
        } else if (password.length() < 3) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
        } else {
            invalid = false;
        }
        return invalid;
    }


    /**
     * An all-digit value is only checked for length, so the leading-1 strip in removeCharacters
     * applies only to formatted input. For example, "(555) 123-4567" is not all digits, has no
     * leading 1, reduces to "5551234567" and passes with 10 digits, while "15551234567" is all
     * digits and fails with 11.
     */
    public boolean isValidPhoneNumber(String phoneNumber) {
        if (!isDigits(phoneNumber)) {
            phoneNumber = removeCharacters(phoneNumber);
        }

        return phoneNumber.length() == 10;
    }

    private String removeCharacters(String value) {
        // The leading 1 is removed before non-digit characters are dropped, so it is seen only
        // when it is the very first character.
        if (value.startsWith("1")) //take off a leading 1
        {
            value = value.substring(1);
        }

        if (value.startsWith("800")) {
            value = value.substring(0, 1);
        }

        // Keeps digits only, so separators such as spaces, dashes and parentheses do not count
        // toward the length.
        String tmp = "";
        for (int i = 0; i < value.length(); i++) {
            if (Character.isDigit(value.charAt(i))) {
                tmp += value.charAt(i);
            }
        }
        return tmp;
    }

    /**
     * An empty string counts as all digits; isValidPhoneNumber is only reached for non-empty
     * input.
     */
    public boolean isDigits(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns true is the email is valid
     *
     * @param email
     * @return
     */
    public boolean isValidEmailAddress(String email) {
        String emailRegEx;
        Pattern pattern;
        // Regex for a valid email address
        emailRegEx = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        // Compare the regex with the email address
        pattern = Pattern.compile(emailRegEx);
        Matcher matcher = pattern.matcher(email);
        // matches requires the whole string to fit the pattern, not just a substring.
        if (!matcher.matches())
            return false;
        return true;
    }

    public void createAccount() {

        //start loading screen
        statusLayout.showProgressBar(true);
        statusLayout.show(getResources().getString(R.string.one_moment_please), getResources().getString(R.string.creating_account));

        //reset the codeRED api tracker client
        final CodeRED codeRED = CodeRED.getInstance();
        // The tracker client is cleared before the request and set again only on success, so after
        // a failed attempt it stays null.
        codeRED.setOkClient(null);

        ErrorManager.showLoginDialog(getActivity(), getResources().getString(R.string.one_moment_please), getResources().getString(R.string.creating_account));
        RetrofitInterface retroInterface = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI);

        String timestamp = CodeOneConstants.getTimestamp();
        String application = CodeOneConstants.APPLICATION;


        DeviceInfo deviceInfo = new DeviceInfo(getActivity());
        String infoData = new Gson().toJson(deviceInfo.getInfoData());


        // mEmail is passed in two argument positions, so the same value fills both of those
        // request fields.
        createAccountCall = retroInterface.createUser(timestamp, application, mEmail, mPassword, mEmail, mPhone, infoData);
        createAccountCall.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                int statusCode = 0;

                // Success is decided by the code inside the response body, not by the HTTP status
                // alone; a successful HTTP reply whose body code differs still goes to the error
                // branch.
                if (response != null && response.body() != null && response.body().code == CodeOneConstants.SUCCESS) {

                    //set codeRED api tracker okklient
                    codeRED.setOkClient(RetrofitAdapter.getOkClient());
                    // Order matters here: the login flags and credentials are staged in
                    // prefsEditor, and the commit below writes them together;
                    // setFree30Subscription stores through AccountManager rather than through this
                    // editor.
                    setLoggedInPrefs();
                    setFree30Subscription();
                    saveCredentials();

                    prefsEditor.commit();

                    //use sharedPreferenceSaver to save user preferences
                    if (sharedPreferenceSaver != null) {
                        // The backup saver receives the same editor after its commit.
                        sharedPreferenceSaver.savePreferences(prefsEditor, false);
                    }

                    fireFirstSalvo();
                    // A missing tutorial flag counts as not yet shown, so a first account creation
                    // on a device opens the tutorial.
                    if (prefs.getBoolean(CodeOneConstants.TUTORIAL_DISPLAYED, false) == false) {
                        showTutorial();
                    } else {
                        showMainActivity();
                    }

                } else {
                    // The body code is used when a body exists; otherwise the HTTP code is used. A
                    // reply with no body whose HTTP code equals SUCCESS leaves statusCode at 0 and
                    // ends in the connection error.
                    if (response != null && response.body() != null) {
                        statusCode = response.body().code;
                    } else if (response != null && response.code() != CodeOneConstants.SUCCESS) {
                        statusCode = response.code();
                    }
                    ErrorManager.hideLoginDialog();
                    // 402 means the account already exists and 500 a general login error; every
                    // other code, including 0, is shown as a connection error.
                    if (statusCode == 402) {
                        ErrorManager.showAccountExistsError(getActivity());
                    } else if (statusCode == 500) {
                        ErrorManager.showGeneralLoginError(getActivity());
                    } else {
                        ErrorManager.showConnectionError(getActivity());
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Canceling from onDestroy or onDetach also reaches onFailure; skipping canceled
                // calls keeps error dialogs from opening for a fragment that is going away.
                if (!call.isCanceled()) {
                    ErrorManager.hideLoginDialog();
                    ErrorManager.showGeneralError(getActivity());
                }
            }
        });

    }


    private void showMainActivity() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // Clearing the task removes this screen and any others beneath it, so Back does not return
        // to the form; below Honeycomb only a new task is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);

        ErrorManager.hideLoginDialog();
        // The hosting activity is finished after the main screen starts, so it does not stay in
        // the back stack.
        getActivity().finish();
    }

    /**
     * The hosting activity is not finished here, so the tutorial opens above it.
     */
    private void showTutorial() {
        Intent tutorial = new Intent(getActivity(), Tutorial.class);

        startActivity(tutorial);

        ErrorManager.hideLoginDialog();
        // A fresh editor replaces the field, and this separate commit records the tutorial flag
        // after the account data was committed in the callback.
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean(CodeOneConstants.TUTORIAL_DISPLAYED, true);
        prefsEditor.commit();
    }


    /**
     * Sets a one month free subscription period for a newly created user.
     */
    private void setFree30Subscription() {
        //Set a one month free subscription
        Calendar cal = Calendar.getInstance();
        // Calendar clamps the day to the target month, so for example a signup on January 31
        // expires on the last day of February.
        cal.add(Calendar.MONTH, 1);
        AccountManager.SubscriptionManager.setSubscriptionExpirationDate(getActivity(), cal.getTimeInMillis());

    }


    /**
     * Sets user preference booleans upon successful user creation
     */
    private void setLoggedInPrefs() {
        // Staged only; these values are written by the commit in the success callback.
        prefsEditor.putBoolean(CodeOneConstants.SP_KEY_HAS_ACTIVE_LOGIN, true);
        prefsEditor.putBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, false);
        prefsEditor.putBoolean(CodeOneConstants.TERMS_ACCEPTED, true);
    }


    /**
     * Begins initial forgettable requests to backend that do not need a response to continue using the app.
     */
    private void fireFirstSalvo() {
        //subscribe to all weather centers
        FireForgetRequests.subscribeWeather(getActivity());

        //sync server settings
        FireForgetRequests.syncSettings(getActivity());

        //sync subscription info with server
        FireForgetRequests.syncSubscriptionInfo(getActivity());
    }

    /**
     * Store the user's credentials using the Crypto utility class.
     */
    private void saveCredentials() {
        try {
            // Both entries are encrypted with the same key string; any exception is swallowed, so
            // a failure in the first call leaves both unstaged and the account flow continues
            // without stored credentials.
            prefsEditor.putString(CodeOneConstants.PREFS_USERNAME, Crypto.encrypt("YOUR_CREDENTIALS_KEY", mEmail));
            prefsEditor.putString(CodeOneConstants.PREFS_PASSWORD, Crypto.encrypt("YOUR_CREDENTIALS_KEY", mPassword));
        } catch (Exception e) {
            // Stack traces are printed only in developer mode.
            if (CodeOneConstants.DEVELOPER_MODE) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // A cancel here also covers detachment without a destroy; calling cancel again from
        // onDestroy on the same call is expected.
        if (createAccountCall != null) {
            createAccountCall.cancel();
        }
    }
}
