/*
 * Final step for a new account: asks for a name, wraps it in a small JSON object and sends it to
 * EmailVerifier on an IO thread, along with the user id, email and access token from the
 * arguments. A result of 0 tells the SignListener host that sign-in is complete; any other result,
 * or an error, shows a server-error message. The terms text is rendered from HTML with clickable
 * links. As in the other sign-in steps, the button and spinner are locked while a request runs,
 * and onDestroy disposes pending requests.
 */
package com.solnetix.builder.page.sign;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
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

public class ProfileFragment extends Fragment {
    /**
     * These three values come from the code step's response via newInstance and are read back in
     * onCreate; they stay null if no arguments were set.
     */
    private String userId;
    private String email;
    private String accessToken;
    private Button confirmButton;
    private EditText nameInput;
    private TextView errorText;
    private ProgressBar progressBar;
    private CompositeDisposable disposables = new CompositeDisposable();
    private SignListener listener;

    // STATIC

    public static ProfileFragment newInstance(String userId, String email, String accessToken) {
        // The arguments use the same keys that CodeEmailFragment reads from its verification
        // result.
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_USER_ID", userId);
        args.putString("EXTRA_EMAIL", email);
        args.putString("EXTRA_USER_ACCESS_TOKEN", accessToken);
        fragment.setArguments(args);
        return fragment;
    }

    // PRIVATE

    private void submitProfile() {
        final Context context = getContext();
        // A detached fragment has no context, so nothing is sent.
        if (context == null) return;
        if(!StringUtils.isConnected(context)) {
            errorText.setText(R.string.not_connected);
            return;
        }

        String name = nameInput.getText().toString();
        // Only an exactly empty name is rejected.
        if(name.equals("")) {
            errorText.setText(R.string.your_name_not_informed);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(false);
        // A name of "x" yields {"name":"x"}; the result is null only if building the JSON throws.
        String userDataJson = NameJson.toNameJson(name);
        disposables.add(EmailVerifier.saveAndVerifyAsync(context, userId, email, accessToken, userDataJson)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer result) {
                    // Only 0 counts as success here, unlike the other steps, where success is a
                    // positive code.
                    if(result == 0) {
                        errorText.setText(null);
                        if (listener != null) listener.onSignCompleted();
                    } else {
                        EventLogger.signInFail(context, "email_error_contacting_server");
                        errorText.setText(R.string.error_contacting_server);
                    }
                    confirmButton.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    // Errors go to Crashlytics and are shown as a server error; no sign-in failure
                    // event is logged on this path.
                    Crashlytics.logException(throwable);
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
        userId = args.getString("EXTRA_USER_ID");
        email = args.getString("EXTRA_EMAIL");
        accessToken = args.getString("EXTRA_USER_ACCESS_TOKEN");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);

        TextView txtTerms = view.findViewById(R.id.txtTerms);
        String terms = getResources().getString(R.string.new_account_terms);
        // LinkMovementMethod makes the links in the HTML terms respond to taps.
        txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
        txtTerms.setText(StringUtils.fromHtml(terms));

        errorText = view.findViewById(R.id.txtErrorMsg);
        errorText.setText(null);
        nameInput = view.findViewById(R.id.edtName);
        nameInput.setText(null);
        nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                errorText.setText(" ");
            }
        });
        confirmButton = view.findViewById(R.id.btnOk);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                submitProfile();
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
