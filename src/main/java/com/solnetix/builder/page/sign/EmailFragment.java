/*
 * First step of email sign-in: takes an address, asks EmailVerifier on an IO thread to send a code
 * to it, and reacts to the answer on the main thread. A result of 1 hands the lowercased address
 * to the SignListener host, which moves on to code entry; any other result shows an error. The
 * button and spinner stay locked while a request is pending, and onDestroy disposes any pending
 * requests.
 */
package com.solnetix.builder.page.sign;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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

public class EmailFragment extends Fragment {
    private Button confirmButton;
    private EditText emailInput;
    private TextView errorText;
    private ProgressBar progressBar;
    private CompositeDisposable disposables = new CompositeDisposable();
    private SignListener listener;

    // STATIC

    public static EmailFragment newInstance() {
        // Takes no arguments; the address comes only from the input field.
        return new EmailFragment();
    }

    // OVERRIDE

    // Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_sign_email, container, false);

        errorText = view.findViewById(R.id.txtErrorMsg);
        errorText.setText(null);
        emailInput = view.findViewById(R.id.edtEmail);
        emailInput.setText(null);
        emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing replaces any shown error with a single space.
                errorText.setText(" ");
            }
        });
        confirmButton = view.findViewById(R.id.btnOk);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context is taken from the clicked view, so this path does not depend on
                // getContext.
                final Context context = view.getContext();
                if(!StringUtils.isConnected(context)) {
                    errorText.setText(R.string.not_connected);
                    return;
                }

                // The address is lowercased before the empty check and before sending, so the same
                // lowercase address is passed on to the code step.
                final String email = emailInput.getText().toString().toLowerCase();
                if(email.equals("")) {
                    errorText.setText(R.string.email_not_informed);
                    return;
                }

                progressBar.setVisibility(View.VISIBLE);
                confirmButton.setEnabled(false);
                // The request is tracked in disposables, and the button stays disabled until one
                // of the two consumers below runs.
                disposables.add(EmailVerifier.sendEmailCodeAsync(context, email)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer result) {
                            // 1 means the code was sent, 2 that the address was reported invalid,
                            // and anything else is treated as a server error.
                            switch (result) {
                                case 1:
                                    errorText.setText(null);
                                    // The host replaces this fragment with the code screen; if the
                                    // fragment is detached, the result is dropped.
                                    if(listener != null) listener.onEmailSubmitted(email);
                                    break;
                                case 2:
                                    EventLogger.signInFail(context, "email_invalid");
                                    errorText.setText(R.string.email_invalid);
                                    break;
                                default:
                                    EventLogger.signInFail(context, "email_error_contacting_server");
                                    errorText.setText(R.string.error_contacting_server);
                                    break;
                            }
                            confirmButton.setEnabled(true);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // Unlike the result branches, this path logs to Crashlytics but
                            // records no sign-in failure event.
                            Crashlytics.logException(throwable);
                            errorText.setText(R.string.error_contacting_server);
                            confirmButton.setEnabled(true);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }));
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
