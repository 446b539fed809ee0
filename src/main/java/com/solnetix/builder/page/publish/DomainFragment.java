/*
 * Lets the user enter a domain for an app, sends it through PageSyncFacade.downloadPage on a
 * background thread, and then shows either an instructions panel (reply "ok") or an error line
 * (any other reply). The app id comes from the arguments bundle built by newInstance and is read
 * in onCreate. Without an app id, onCreateView skips the domain form and shows the instructions
 * directly, with the OK button hidden. The host context must implement PublishCallbacks, which
 * onAttach casts to and onDetach clears. The in-flight request is kept in pendingRequest so
 * onDestroyView can dispose it.
 */
package com.solnetix.builder.page.publish;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.sync.PageSyncFacade;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

public class DomainFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the app id and from which onCreate reads it back.
     */
    private static final String EXTRA_APP_ID = "EXTRA_APP_ID";

    private Toolbar toolbar;
    private ProgressBar progressBar;
    private ViewGroup divInstructions;
    private ViewGroup divDomain;
    private EditText edtDomain;
    private Button btnSave;
    private TextView txtError;
    private String appId;
    /**
     * Set from the host context in onAttach and nulled in onDetach, so every use checks for null
     * first.
     */
    private PublishCallbacks listener;
    /**
     * Subscription of the latest save request, replaced on each submit and disposed in
     * onDestroyView so its callbacks do not update views that are gone.
     */
    private Disposable pendingRequest;

    /**
     * Asks the host to show its domain list; does nothing while the fragment is detached.
     */
    private void notifyCancel() {
        if (listener != null) {
            listener.showDomains();
        }
    }

    /**
     * Passes appId through the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static DomainFragment newInstance(String appId) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_APP_ID, appId);
        DomainFragment fragment = new DomainFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Validates the typed domain, swaps the save button for the progress bar, then runs the
     * request. A reply of exactly "ok" replaces the form with the instructions. Any other reply,
     * or an exception, restores the save button and shows a message through showError.
     */
    private void submitDomain() {
        txtError.setVisibility(View.GONE);
        final String domain = edtDomain.getText().toString().toLowerCase();
        // An empty field only gets an inline error; nothing is sent and the progress bar and save
        // button stay as they were.
        if (StringUtils.isEmpty(domain)) {
            edtDomain.setError(getResources().getString(R.string.required));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            btnSave.setVisibility(View.GONE);
            // The background call receives the application context rather than the fragment
            // itself, because it runs apart from this screen's lifecycle.
            final Context appContext = getContext().getApplicationContext();
            // the request runs in the background, the result is handled on the main thread
            pendingRequest = Single.create(new SingleOnSubscribe<String>() {
                @Override
                public void subscribe(SingleEmitter<String> e) throws IOException {
                    // If downloadPage throws IOException, Single.create turns it into an error
                    // that reaches the Throwable consumer below.
                    e.onSuccess(PageSyncFacade.downloadPage(appContext, appId, domain));
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                @Override
                public void accept(String response) {
                    progressBar.setVisibility(View.GONE);
                    // Only the exact string "ok" counts as success; every other reply, including
                    // the known error codes, restores the button and goes to showError.
                    if (response.equals("ok")) {
                        showInstructions();
                    } else {
                        btnSave.setVisibility(View.VISIBLE);
                        showError(response);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    // Failures are logged to Crashlytics and shown as the generic server error,
                    // since showError(null) matches neither known code.
                    Crashlytics.logException(throwable);
                    progressBar.setVisibility(View.GONE);
                    btnSave.setVisibility(View.VISIBLE);
                    showError(null);
                }
            });
        }
    }

    /**
     * "permission_denied" and "domain_already_added" get their own messages; anything else, null
     * included, falls back to the server-contact error, because equals is called on the literal.
     */
    private void showError(String response) {
        if ("permission_denied".equals(response)) {
            txtError.setText(R.string.permission_denied);
        } else if ("domain_already_added".equals(response)) {
            txtError.setText(R.string.domain_already_used);
        } else {
            txtError.setText(R.string.error_contacting_server);
        }
        txtError.setVisibility(View.VISIBLE);
    }

    /**
     * Used both after a successful save and when the fragment has no app id; it hides the
     * keyboard, retitles the toolbar and swaps the form for the instructions.
     */
    private void showInstructions() {
        StringUtils.hideKeyboard(getActivity());
        toolbar.setTitle(R.string.instructions);
        divInstructions.setVisibility(View.VISIBLE);
        divDomain.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, appId stays null, and onCreateView then shows only the instructions.
        Bundle bundle = getArguments();
        if (bundle != null) {
            appId = bundle.getString(EXTRA_APP_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_publish_domain, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toolbar navigation defers to the activity's back handling and is skipped when no
                // activity is attached.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        divInstructions = (ViewGroup) view.findViewById(R.id.divInstructions);
        divInstructions.setVisibility(View.GONE);

        Button btnOK = (Button) divInstructions.findViewById(R.id.btnInstructionsOk);

        divDomain = (ViewGroup) view.findViewById(R.id.divDomain);
        divDomain.setVisibility(View.VISIBLE);

        // The form's views and listeners are bound only when an app id is present; otherwise
        // txtError, edtDomain and btnSave stay unset and the instructions appear without an OK
        // button.
        if (appId != null) {
            divInstructions.setVisibility(View.GONE);
            divDomain.setVisibility(View.VISIBLE);

            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyCancel();
                }
            });

            txtError = (TextView) divDomain.findViewById(R.id.txtError);
            txtError.setVisibility(View.GONE);

            edtDomain = (EditText) divDomain.findViewById(R.id.edtDomain);
            edtDomain.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Any edit hides a previous error message.
                    txtError.setVisibility(View.GONE);

                    if (editable != null) {
                        String domainIn = editable.toString();
                        // The text is lowercased and passed through StringUtils.normalizeDomain,
                        // and the field is rewritten only when the result differs. Rewriting fires
                        // afterTextChanged again, and this equality check is what leaves
                        // already-normalized text alone on that pass.
                        String domainOut = StringUtils.normalizeDomain(domainIn.toLowerCase());
                        if (!domainIn.equals(domainOut)) {
                            editable.clear();
                            editable.insert(0, domainOut);
                        }
                    }
                }
            });

            btnSave = (Button) divDomain.findViewById(R.id.btnSave);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitDomain();
                }
            });
        } else {
            btnOK.setVisibility(View.GONE);
            showInstructions();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing drops the pending result so its callbacks never touch the destroyed views.
        if (pendingRequest != null) {
            pendingRequest.dispose();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement PublishCallbacks.
        listener = (PublishCallbacks) context;
    }
}
