/*
 * Lets the user pick or change the page alias of one app and shows a live preview of the public
 * address while they type. The app id and current alias arrive as fragment arguments; a null alias
 * means none exists yet and reveals two extra info texts. A text watcher lowercases the typed text
 * and passes it through StringUtils.sanitize. Save runs local checks, then sends the alias through
 * PageSyncFacade on an IO thread. A success result hands control back to the host's domain list
 * through PublishCallbacks, and any other result becomes an inline error message.
 */
package com.solnetix.builder.page.publish;

import android.annotation.SuppressLint;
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

import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.sync.PageSyncFacade;
import com.solnetix.wb.R;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

public class AliasFragment extends androidx.fragment.app.Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate, so the two must stay in
     * step.
     */
    private static final String EXTRA_APP_ID = "EXTRA_APP_ID";
    private static final String EXTRA_APP_ALIAS = "EXTRA_APP_ALIAS";

    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is null whenever the fragment
     * is detached.
     */
    private PublishCallbacks listener;
    private String appId;
    private String alias;

    private ProgressBar progressBar;
    private TextView errorText;
    private TextView urlText;
    private EditText aliasInput;
    private Button saveButton;

    /**
     * Pending save call, kept so onDestroy can dispose it and no result reaches a destroyed view.
     */
    private Disposable saveRequest;

    /**
     * The arguments go in a Bundle so the framework can recreate the fragment with the same app id
     * and alias; pass null as alias when the app has none yet.
     */
    public static AliasFragment newInstance(String appId, String alias) {
        Bundle b = new Bundle();
        b.putString(EXTRA_APP_ID, appId);
        b.putString(EXTRA_APP_ALIAS, alias);

        AliasFragment fragment = new AliasFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host context implements PublishCallbacks,
        // as PublishActivity does.
        listener = (PublishCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be absent, and then appId and alias stay null.
        Bundle b = getArguments();
        if (b != null) {
            appId = b.getString(EXTRA_APP_ID);
            alias = b.getString(EXTRA_APP_ALIAS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_publish_alias, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        Toolbar bar = view.findViewById(R.id.toolbar);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        errorText = view.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);

        urlText = view.findViewById(R.id.txtURL);
        // The preview starts empty; an existing alias set below, after the watcher is added,
        // fills it through the watcher.
        updateUrlPreview("");

        aliasInput = view.findViewById(R.id.edtAlias);
        aliasInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides an earlier error message.
                errorText.setVisibility(View.GONE);
                if (s != null) {
                    String value = s.toString();
                    // The text is lowercased before sanitizing, so typing "Shop" sanitizes "shop".
                    String cleanValue = StringUtils.sanitize(value.toLowerCase());
                    // The Editable is rewritten only when it differs from the cleaned value, and
                    // the rewrite fires this watcher again with the cleaned text.
                    if (!value.equals(cleanValue)) {
                        s.clear();
                        s.insert(0, cleanValue);
                    }
                    updateUrlPreview(cleanValue);
                }
            }
        });
        // Setting the text runs the watcher above, which cleans the alias and fills the preview; a
        // null alias leaves the field empty.
        aliasInput.setText(alias);

        saveButton = view.findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAlias();
            }
        });

        // The two info texts appear only when no alias was passed, that is, when the user sets one
        // for the first time.
        if (alias == null) {
            view.findViewById(R.id.txtInfo1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtInfo2).setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (saveRequest != null) {
            saveRequest.dispose();
        }
    }

    private void saveAlias() {
        errorText.setVisibility(View.GONE);

        // Lowercased again here; the watcher has already sanitized what the field shows.
        final String newAlias = aliasInput.getText().toString().toLowerCase();
        if (StringUtils.isBlank(newAlias)) {
            aliasInput.setError(getResources().getString(R.string.required));
            return;
        }

        // An unchanged alias skips the server call and returns straight to the domain list, and
        // because this runs before the length checks the current alias is accepted as it is.
        if (alias != null && alias.equals(newAlias)) {
            returnToDomains();
            return;
        }

        // Length limits apply to the lowercased text: 3 characters fail, 4 and 120 pass, 121
        // fails.
        if (newAlias.length() < 4) {
            showError(R.string.name_too_short);
            return;
        }

        if (newAlias.length() > 120) {
            showError(R.string.name_too_long);
            return;
        }

        // Any name for which AppStateManager.isApiType returns true is rejected as reserved.
        if (AppStateManager.isApiType(newAlias)) {
            showError(R.string.name_reserved);
            return;
        }

        // The save button is hidden while the request runs so it cannot be pressed twice; the
        // failure paths show it again.
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);

        // Only the application context goes to the background job, so the job holds no reference
        // to this fragment's activity.
        final Context appContext = getContext().getApplicationContext();
        // The call runs on an IO thread and its result string arrives on the main thread, where
        // the views are updated.
        saveRequest = Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) throws IOException {
                String result = PageSyncFacade.getPageRecord(appContext, appId, newAlias);
                emitter.onSuccess(result);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String result) {
                progressBar.setVisibility(View.GONE);
                // Both "ok" and "alias_not_changed" count as success; any other string is treated
                // as an error code by showAliasError.
                if (result.equals("ok") || result.equals("alias_not_changed")) {
                    returnToDomains();
                } else {
                    saveButton.setVisibility(View.VISIBLE);
                    showAliasError(result);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable ex) {
                // A thrown error is logged and shown as the generic server error, because the
                // empty code matches no case in showAliasError.
                com.crashlytics.android.Crashlytics.logException(ex);
                progressBar.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                showAliasError("");
            }
        });
    }

    private void returnToDomains() {
        if (listener != null) {
            listener.showDomains();
        }
    }

    private void showError(int id) {
        errorText.setText(id);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Maps result codes to messages: "permission_denied" and "alias_already_used" have their own
     * texts, and every other code, including the empty string, shows error_contacting_server.
     */
    private void showAliasError(String code) {
        switch (code) {
            case "permission_denied":
                showError(R.string.permission_denied);
                break;
            case "alias_already_used":
                showError(R.string.name_not_available);
                break;
            default:
                showError(R.string.error_contacting_server);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateUrlPreview(String value) {
        CharSequence url = StringUtils.fromHtml("https://" +
                String.format("pages.example/<b>%s</b>", value));
        urlText.setText(url);
    }

}
