/*
 * Second step of email sign-in: shows the address the code was sent to, takes the typed code and
 * checks it with EmailVerifier on an IO thread, handling the answer on the main thread. verifyCode
 * is reached from both the OK button and the keyboard's Done action, and it locks the button and
 * shows the spinner until a result or an error arrives. The numeric result in the returned Bundle
 * picks one of three things: an error message, a finished sign-in, or a hand-off to profile
 * creation through the SignListener host. Pending requests live in a CompositeDisposable that
 * onDestroy clears.
 */
package com.solnetix.builder.page.sign;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnetix.builder.analytics.EventLogger;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.sync.EmailVerifier;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class CodeEmailFragment extends Fragment {
    /**
     * Address the code was sent to, read from the arguments in onCreate; it stays null if the
     * fragment was created without arguments.
     */
    private String email;
    private Button confirmButton;
    private EditText codeInput;
    private TextView errorText;
    private ProgressBar progressBar;
    /**
     * Holds in-flight verification requests so onDestroy can dispose them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Host activity, set in onAttach and cleared in onDetach; callbacks check it for null because
     * a response may arrive while the fragment is detached.
     */
    private SignListener listener;

    // STATIC

    public static CodeEmailFragment newInstance(String email) {
        // The email goes into the arguments Bundle rather than a field so it is still there when
        // the framework recreates the fragment.
        CodeEmailFragment fragment = new CodeEmailFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_EMAIL", email);
        fragment.setArguments(args);
        return fragment;
    }

    // PRIVATE

    private void verifyCode() {
        final Context context = getContext();
        // getContext returns null while the fragment is detached, so this returns before anything
        // that needs a context runs.
        if (context == null) return;
        if(!StringUtils.isConnected(context)) {
            errorText.setText(R.string.not_connected);
            return;
        }

        String code  = codeInput.getText().toString();

        // Only an exactly empty string is rejected; whitespace is sent as typed.
        if(code.equals("")) {
            errorText.setText(R.string.code_not_informed);
            return;
        }
        // Disabling the button blocks a second request while one is pending; every branch of both
        // consumers below enables it again.
        progressBar.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(false);
        disposables.add(EmailVerifier.loginWithEmailAsync(context, email, code)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Bundle>() {
                @Override
                public void accept(Bundle bundle) {
                    // A missing key reads as 0, and like any value outside 1 to 5 it falls to the
                    // default server-error branch.
                    int result = bundle.getInt("EXTRA_RESULT", 0);
                    switch (result) {
                        case 1:
                            EventLogger.signInFail(context, "email_code_expired");
                            errorText.setText(R.string.code_expired);
                            break;
                        case 2:
                            EventLogger.signInFail(context, "email_code_not_valid");
                            errorText.setText(R.string.code_invalid);
                            break;
                        case 3:
                            EventLogger.signInFail(context, "email_code_not_found");
                            errorText.setText(R.string.email_not_found);
                            break;
                        case 4:
                            // Result 4 is an existing account, so sign-in is done and the host
                            // finishes.
                            EventLogger.login(context);
                            errorText.setText(null);
                            if(listener != null) listener.onSignCompleted();
                            break;
                        case 5:
                            // Result 5 is a new account: the id, email and access token from the
                            // response are forwarded so the host can open the profile step.
                            EventLogger.signUp(context);
                            errorText.setText(null);
                            if(listener != null) {
                                listener.onProfileRequired(
                                    bundle.getString("EXTRA_USER_ID"),
                                    bundle.getString("EXTRA_EMAIL"),
                                    bundle.getString("EXTRA_USER_ACCESS_TOKEN")
                                );
                            }
                            break;
                        default:
                            EventLogger.signInFail(context, "email_error_contacting_server");
                            errorText.setText(R.string.error_contacting_server);
                    }
                    confirmButton.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    // Stream errors are reported to Crashlytics and shown as a server error, and
                    // the button and spinner are restored as on the success path.
                    Crashlytics.logException(throwable);
                    EventLogger.signInFail(context, "email_error_contacting_server");
                    errorText.setText(R.string.error_contacting_server);
                    confirmButton.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }));
    }

    // OVERRIDE

    // Fragment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args == null) return;
        email = args.getString("EXTRA_EMAIL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_code_email, container, false);

        TextView txtMsg = view.findViewById(R.id.txtMsg);
        // The email is substituted into the format string, which is then rendered as HTML.
        String msg = getResources().getString(R.string.label_code_email, email);
        txtMsg.setText(StringUtils.fromHtml(msg));

        errorText = view.findViewById(R.id.txtErrorMsg);
        errorText.setText(null);
        codeInput = view.findViewById(R.id.edtCode);
        codeInput.setText(null);
        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit replaces the shown error with a single space.
                errorText.setText(" ");
            }
        });
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning false leaves the action unconsumed, so the editor still applies its
                // default handling after verification starts.
                if(i == EditorInfo.IME_ACTION_DONE) {
                    verifyCode();
                }
                return false;
            }
        });
        confirmButton = view.findViewById(R.id.btnOk);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyCode();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        StringUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SignListener or this cast throws.
        listener = (SignListener) context;
    }
}
