/*
 * Lists the publish entries of the session's current app and lets the user edit the alias and
 * open, verify or delete custom domains. loadDomains fetches the list through DomainList on an IO
 * thread. Back on the main thread it either renders one row per entry or, for an empty list, asks
 * the host to open the alias editor with no alias. Delete and verify run their own background
 * calls and reload the whole list after success, which rebuilds every row. All subscriptions share
 * one CompositeDisposable that is cleared in onDestroy, and navigation goes through the
 * PublishCallbacks host held in listener.
 */
package com.solnetix.builder.page.publish;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.common.DomainList;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.sync.PageSyncFacade;
import com.solnetix.wb.R;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;

public class DomainsFragment extends androidx.fragment.app.Fragment {
    /**
     * Back stack name under which PublishActivity.showDomains adds this fragment and later pops
     * back to it.
     */
    public static final String TAG = "TAG_DOMAINS";

    private PublishCallbacks listener;
    /**
     * Holds the load, delete and verify subscriptions so onDestroy can drop them all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private String appId;

    private ProgressBar progressBar;
    private ViewGroup errorLayout;
    private LinearLayout contentLayout;

    /**
     * Container that renderDomains empties and refills with one row per entry.
     */
    private ViewGroup domainsList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement PublishCallbacks, or this cast throws.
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
        // The app id comes from the session, not from arguments, so the list follows whichever app
        // the session holds when the fragment is created.
        appId = AppSession.getInstance(getContext()).getAppId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_domains, container, false);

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

        contentLayout = view.findViewById(R.id.divContent);
        contentLayout.setVisibility(View.GONE);
        errorLayout = view.findViewById(R.id.divError);
        errorLayout.setVisibility(View.GONE);
        // Retry reruns the full load, which hides this error block again.
        Button btnRetry = errorLayout.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDomains();
            }
        });

        domainsList = view.findViewById(R.id.divList);
        view.findViewById(R.id.btnAddDomain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The add-domain screen gets this app's id here; the instructions button in
                    // renderDomains passes null instead.
                    listener.showAddDomain(appId);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear disposes every pending call so no callback touches the views of a destroyed
        // fragment.
        disposables.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts once the view exists and runs again each time the view is recreated, for
        // example when the host pops back to this fragment.
        loadDomains();
    }

    private void loadDomains() {
        // The progress bar shows and any old error hides; contentLayout keeps its state until a
        // result arrives.
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        // Only the application context is captured by the background job.
        final Context appContext = getContext().getApplicationContext();
        disposables.add(Single.create(new SingleOnSubscribe<ArrayList<DomainList.Domain>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<DomainList.Domain>> emitter) throws IOException, JSONException {
                ArrayList<DomainList.Domain> domains = DomainList.getDomains(appContext, appId);
                emitter.onSuccess(domains);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ArrayList<DomainList.Domain>>() {
            @Override
            public void accept(ArrayList<DomainList.Domain> result) {
                progressBar.setVisibility(View.GONE);
                // An empty list sends the user to create an alias, passing null so the editor
                // treats it as a first alias.
                if (result.size() > 0) {
                    renderDomains(result);

                } else if (listener != null) {
                    listener.showAliasEditor(appId, null);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable ex) {
                com.crashlytics.android.Crashlytics.logException(ex);
                progressBar.setVisibility(View.GONE);
                // A JSONException from DomainList is reported as permission denied, and any other
                // failure, such as an IOException, as a server error.
                if (ex instanceof JSONException) {
                    showError(R.string.permission_denied);
                } else {
                    showError(R.string.error_contacting_server);
                }
            }
        }));
    }

    private void showError(int messageResId) {
        // Results can arrive after the view is gone, and without a view there is nothing to
        // update.
        if (getView() == null) {
            return;
        }

        contentLayout.setVisibility(View.GONE);
        TextView errorText = errorLayout.findViewById(R.id.txtError);
        errorText.setText(messageResId);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void renderDomains(ArrayList<DomainList.Domain> domains) {
        Context context = getContext();
        // Rendering is skipped when the fragment is no longer attached to a context.
        if (context == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        // Old rows are removed first so a reload does not append duplicates.
        domainsList.removeAllViews();
        for (final DomainList.Domain domain : domains) {
            // An entry whose type is neither PUBLISH_ALIAS nor PUBLISH_DOMAIN leaves view null and
            // gets no row.
            ViewGroup view = null;

            if (domain.type.equals("PUBLISH_ALIAS")) {
                view = (ViewGroup) inflater.inflate(R.layout.fragment_domains_item_alias, domainsList, false);

                TextView alias = view.findViewById(R.id.txtAlias);
                alias.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsEvents.domainOpenWeb(v.getContext(), "alias");
                        StringUtils.openUrl(v.getContext(), "https://pages.example/" + domain.ref);
                    }
                });
                alias.setText(StringUtils.fromHtml(String.format("pages.example/<b>%s</b>", domain.ref)));

                view.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Edit opens the alias editor with this alias, so saving it unchanged
                            // returns without a server call.
                            listener.showAliasEditor(appId, domain.ref);
                        }
                    }
                });

            } else if (domain.type.equals("PUBLISH_DOMAIN")) {
                view = (ViewGroup) inflater.inflate(R.layout.fragment_domains_item_domain, domainsList, false);

                TextView ref = view.findViewById(R.id.txtDomain);
                TextView state = view.findViewById(R.id.txtDomainState);
                TextView stateInfo = view.findViewById(R.id.txtStateInfo);

                ref.setText(domain.ref);

                ViewGroup divVerify = view.findViewById(R.id.divVerify);
                // Putting the constant first keeps a null state from throwing; a state other than
                // the three handled leaves the row's layout defaults, apart from the domain text
                // and the delete button.
                if ("SETUP_PENDING".equals(domain.state)) {
                    ref.setTextColor(Color.BLACK);
                    state.setVisibility(View.GONE);
                    stateInfo.setVisibility(View.VISIBLE);
                    stateInfo.setText(R.string.domain_state_verify);
                    divVerify.setVisibility(View.VISIBLE);

                    view.findViewById(R.id.btnInstructions).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsEvents.domainOwnShowIns(v.getContext());
                            if (listener != null) {
                                // The instructions button reuses the add-domain screen with a null
                                // app id.
                                listener.showAddDomain(null);
                            }
                        }
                    });

                    view.findViewById(R.id.btnVerify).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The clicked button is passed so verifyDomain can show progress on it
                            // and restore it on failure.
                            verifyDomain((Button) v, domain.publishId, domain.ref);
                        }
                    });

                } else if ("OK_SSL_PENDING".equals(domain.state)) {

                    ref.setTextColor(getResources().getColor(R.color.link));
                    ref.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsEvents.domainOpenWeb(v.getContext(), "own_ssl_pending");
                            // While SSL is pending the domain opens over plain http; in the OK
                            // state below it opens over https.
                            StringUtils.openUrl(v.getContext(), "http://" + domain.ref);
                        }
                    });

                    state.setVisibility(View.VISIBLE);
                    state.setText(R.string.published);
                    stateInfo.setVisibility(View.VISIBLE);
                    stateInfo.setText(R.string.domain_state_ssl);
                    divVerify.setVisibility(View.GONE);

                } else if ("OK".equals(domain.state)) {
                    ref.setTextColor(getResources().getColor(R.color.link));
                    ref.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsEvents.domainOpenWeb(v.getContext(), "own_ok");
                            StringUtils.openUrl(v.getContext(), "https://" + domain.ref);
                        }
                    });

                    state.setVisibility(View.VISIBLE);
                    state.setText(R.string.published);
                    stateInfo.setVisibility(View.GONE);
                    divVerify.setVisibility(View.GONE);
                }

                // Every PUBLISH_DOMAIN row gets a delete button, whatever its state, and it asks
                // for confirmation first.
                view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDelete(domain.publishId);
                    }
                });
            }

            if (view != null) {
                domainsList.addView(view);
            }
        }

        contentLayout.setVisibility(View.VISIBLE);
    }

    private void confirmDelete(final String publishId) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // The dialog is built on getContext() again rather than the context checked above.
        AlertDialog confirmDialog = new AlertDialog.Builder(getContext()).create();
        confirmDialog.setTitle(R.string.delete_domain);
        // Only the positive button deletes; the negative button has an empty listener and just
        // lets the dialog close.
        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getContext is read when the button is pressed, after the dialog has been shown.
                deleteDomain(getContext(), publishId);
            }
        });
        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        confirmDialog.show();
    }

    private void deleteDomain(Context context, final String publishId) {
        // Toasts use this application context, so they still show if the fragment is detached
        // before the call ends.
        final Context appContext = context.getApplicationContext();

        progressBar.setVisibility(View.VISIBLE);
        disposables.add(Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) throws IOException {
                String result = PageSyncFacade.createPage(appContext, appId, publishId);
                emitter.onSuccess(result);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String result) {
                progressBar.setVisibility(View.GONE);
                // Only "ok" reloads the list; any other string is shown as permission denied, and
                // a thrown error as a server error.
                if (result.equals("ok")) {
                    loadDomains();
                } else {
                    Toast.makeText(appContext, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable ex) {
                com.crashlytics.android.Crashlytics.logException(ex);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(appContext, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
            }
        }));
    }

    private void verifyDomain(final Button btnVerify, final String publishId, final String domain) {
        final Context appContext = btnVerify.getContext().getApplicationContext();

        // The button is held weakly so the pending check does not keep the row's view alive; a
        // successful check reloads the list, which replaces the button anyway.
        final WeakReference<Button> button = new WeakReference<>(btnVerify);
        button.get().setEnabled(false);
        button.get().setText(R.string.verifying);

        disposables.add(Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) {
                boolean success = false;
                try {
                    // The && stops at an unreachable domain, so PageSyncFacade.updatePage runs
                    // only after a reachability check answered "ok".
                    if (isDomainReachable(domain) &&
                            "ok".equals(PageSyncFacade.updatePage(appContext, appId, publishId))) {
                        success = true;
                    }
                } catch (IOException e) {
                    // An IOException from updatePage counts as a failed verification rather than
                    // an error, so the failure branch below still runs.
                    e.printStackTrace();
                }
                emitter.onSuccess(success);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean result) {
                // Success logs the "ok" analytics event and reloads, which rebuilds the row in its
                // new state.
                if (result) {
                    AnalyticsEvents.domainOwnVerify(appContext, "ok");
                    loadDomains();

                } else {
                    AnalyticsEvents.domainOwnVerify(appContext, "fail");
                    // The button may already be gone, so it is re-enabled and relabeled only if it
                    // still exists.
                    Button button1 = button.get();
                    if (button1 != null) {
                        button1.setEnabled(true);
                        button1.setText(R.string.verify);
                    }
                    Toast.makeText(appContext, R.string.verification_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable ex) {
                com.crashlytics.android.Crashlytics.logException(ex);
            }
        }));
    }

    // The domain counts as reachable when either the HTTP or the HTTPS check answers "ok"
    private boolean isDomainReachable(String domain) {
        try {
            // http on port 80 is tried first, and an IOException there is swallowed so https on
            // port 443 is still tried; false comes back when neither call returns "ok", including
            // when both throw.
            if ("ok".equals(PageSyncFacade.fetchRemoteData("http", domain, 80))) {
                return true;
            }
        } catch (IOException e) { }

        try {
            if ("ok".equals(PageSyncFacade.fetchRemoteData("https", domain, 443))) {
                return true;
            }
        } catch (IOException e) { }

        return false;
    }

}
