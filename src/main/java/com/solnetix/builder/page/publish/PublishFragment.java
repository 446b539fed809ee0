/*
 * Shows the publish status of the current app and drives the user's next step from it. A status
 * arrives as a (state, msg) pair from one of two places. It is read from AppSession's load state
 * in onActivityCreated, and in onResume when the session is in edit mode. It also comes from local
 * broadcasts with the PUBLISH_BROADCAST_STATE action, which StateReceiver gets while the fragment
 * is between onResume and onPause. updateState turns each pair into the visibility and text of the
 * title, the action and domain buttons, the progress, trial and error panels, and for some codes
 * hands off to the host through PublishCallbacks. The publish, retry and upgrade buttons call
 * AppSession.refreshPublishState; the other buttons go to the host.
 */
package com.solnetix.builder.page.publish;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnetix.builder.AppSession;
import com.solnetix.wb.R;

public class PublishFragment extends Fragment {

    private ViewGroup divTrial;
    /**
     * Created once in onCreate so that the same instance is registered in onResume and
     * unregistered in onPause.
     */
    private StateReceiver stateReceiver;
    private TextView txtTitle;
    private ProgressBar progressBar;
    private ViewGroup divError;
    private Button btnDomains;
    private ViewGroup divPub;
    private Button btnAction;
    /**
     * Set only when state 3 is applied, and reset in onCreate; state 20 opens the domain list only
     * while this is true.
     */
    private boolean ready;
    /**
     * Host callbacks, set in onAttach and nulled in onDetach, so each use checks for null.
     */
    private PublishCallbacks listener;

    /**
     * Called by the publish, retry and upgrade buttons with the clicked view's context.
     */
    private void startPublishing(Context context) {
        AppSession.getInstance(getContext()).refreshPublishState(context);
    }

    /**
     * state picks the layout, and msg is read only by states 11 (days left), 12 (percent) and 30
     * (error kind). The method returns early when getView() is null, because the view fields are
     * bound in onCreateView. Unknown states, including the -1 default from a broadcast without
     * EXTRA_STATE, change nothing.
     */
    private void updateState(int state, int msg) {
        if (getView() == null) {
            return;
        }

        // Each case sets only the views it lists; any view a case does not touch keeps what the
        // previous state left.
        switch (state) {
            case 0:
                btnAction.setVisibility(View.GONE);
                btnDomains.setVisibility(View.GONE);
                divPub.setVisibility(View.GONE);
                divError.setVisibility(View.GONE);
                divTrial.setVisibility(View.GONE);
                txtTitle.setText(R.string.initializing);
                break;
            // Published: the title says so and only the domains button is offered.
            case 1:
                btnAction.setVisibility(View.GONE);
                btnDomains.setVisibility(View.VISIBLE);
                divPub.setVisibility(View.GONE);
                divError.setVisibility(View.GONE);
                txtTitle.setText(R.string.website_published);
                break;
            // Pending publication: both the publish button and the domains button are shown.
            case 2:
                divPub.setVisibility(View.GONE);
                divError.setVisibility(View.GONE);
                divTrial.setVisibility(View.GONE);
                txtTitle.setText(R.string.pending_publication);
                btnAction.setText(R.string.publish);
                btnAction.setVisibility(View.VISIBLE);
                btnDomains.setVisibility(View.VISIBLE);
                break;
            case 3:
                // Remembers that the new-website state was seen, so a later state 20 may go on to
                // the domain list.
                ready = true;
                divPub.setVisibility(View.GONE);
                divError.setVisibility(View.GONE);
                divTrial.setVisibility(View.GONE);
                txtTitle.setText(R.string.publish_new_website);
                btnAction.setText(R.string.publish);
                btnAction.setVisibility(View.VISIBLE);
                btnDomains.setVisibility(View.GONE);
                break;
            // Publication in progress with an indeterminate bar and no buttons.
            case 10:
                btnAction.setVisibility(View.GONE);
                btnDomains.setVisibility(View.GONE);
                divError.setVisibility(View.GONE);
                divTrial.setVisibility(View.GONE);
                txtTitle.setText(R.string.publication_in_progress);
                divPub.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                break;
            case 11:
                // publishing during the free trial; msg holds the remaining days
                btnAction.setVisibility(View.GONE);
                btnDomains.setVisibility(View.GONE);
                divError.setVisibility(View.GONE);
                txtTitle.setText(R.string.publication_in_progress);
                divPub.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                String trialStr;
                // For example, msg 5 gives the days text with 5, while msg 1, 0 or a negative
                // value gives the ends-today text.
                if (msg > 1) {
                    trialStr = getString(R.string.free_trial_end_days, msg);
                } else {
                    trialStr = getString(R.string.free_trial_end_today);
                }
                TextView txtTrial = (TextView) divTrial.findViewById(R.id.txtTrial);
                txtTrial.setText(trialStr);
                Button btnTrial = (Button) divTrial.findViewById(R.id.btnTrial);
                // Set again each time state 11 arrives; the new listener replaces the previous
                // one.
                btnTrial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.openBilling();
                        }
                    }
                });
                divTrial.setVisibility(View.VISIBLE);
                break;
            case 12:
                // msg holds the progress in percent
                btnAction.setVisibility(View.GONE);
                btnDomains.setVisibility(View.GONE);
                divError.setVisibility(View.GONE);
                txtTitle.setText(R.string.publication_in_progress);
                divPub.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(false);
                // The bar's max is set to 100 in onCreateView, so msg 45 fills 45% of it.
                progressBar.setProgress(msg);
                break;
            case 13:
                btnAction.setVisibility(View.GONE);
                btnDomains.setVisibility(View.GONE);
                divError.setVisibility(View.GONE);
                txtTitle.setText(R.string.publication_in_progress);
                divPub.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                break;
            // Same in-progress layout, titled as uploading images.
            case 14:
                btnAction.setVisibility(View.GONE);
                btnDomains.setVisibility(View.GONE);
                divError.setVisibility(View.GONE);
                txtTitle.setText(R.string.uploading_images);
                divPub.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                break;
            // Changes no views; it only forwards to the domain list, and only after state 3 has
            // been applied in this fragment instance.
            case 20:
                if (ready) {
                    if (listener != null) {
                        listener.showDomains();
                    }
                }
                break;
            case 30:
                // error: msg selects the text and the action of the error button
                btnAction.setVisibility(View.GONE);
                btnDomains.setVisibility(View.GONE);
                divPub.setVisibility(View.GONE);
                Button btnError = (Button) divError.findViewById(R.id.btnError);
                TextView txtError = (TextView) divError.findViewById(R.id.txtError);
                // 0 hides the error button. 1 makes it a retry that restarts publishing, 2 makes
                // it a download that calls finishPublish, and 3 makes it an upgrade that also
                // restarts publishing.
                int btnErrorAction = 0;

                switch (msg) {
                    case 0:
                        txtTitle.setText(R.string.publishing_error);
                        txtError.setText(R.string.error_contacting_server);
                        btnErrorAction = 1;
                        break;
                    case 1:
                        txtTitle.setText(R.string.publishing_error);
                        txtError.setText(R.string.permission_denied);
                        btnErrorAction = 1;
                        break;
                    case 2:
                        txtTitle.setText(R.string.publishing_error);
                        txtError.setText(R.string.upload_pending);
                        btnErrorAction = 1;
                        break;
                    // For example, msg 3 gives a publishing-error title, the pending-download text
                    // and a download button wired to finishPublish.
                    case 3:
                        txtTitle.setText(R.string.publishing_error);
                        txtError.setText(R.string.pending_download_updates);
                        btnErrorAction = 2;
                        break;
                    // msg 10, 12 and 13 hand over to the host (step 1, step 2, billing); they set
                    // no texts and leave btnErrorAction at 0, so the button is hidden.
                    case 10:
                        if (listener != null) {
                            listener.showStep(1);
                        }
                        break;
                    case 11:
                        txtTitle.setText(R.string.publish_new_website);
                        txtError.setText(R.string.upgrade_plan);
                        btnErrorAction = 3;
                        break;
                    case 12:
                        if (listener != null) {
                            listener.showStep(2);
                        }
                        break;
                    case 13:
                        if (listener != null) {
                            listener.openBilling();
                        }
                        break;
                    default:
                        break;
                }

                // Each branch installs a fresh click listener, replacing whatever an earlier error
                // state set.
                if (btnErrorAction == 1) {
                    btnError.setVisibility(View.VISIBLE);
                    btnError.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startPublishing(view.getContext());
                        }
                    });
                    btnError.setText(R.string.retry);
                } else if (btnErrorAction == 2) {
                    btnError.setVisibility(View.VISIBLE);
                    btnError.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.finishPublish();
                            }
                        }
                    });
                    btnError.setText(R.string.download);
                } else if (btnErrorAction == 3) {
                    btnError.setVisibility(View.VISIBLE);
                    btnError.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startPublishing(view.getContext());
                        }
                    });
                    btnError.setText(R.string.upgrade);
                } else {
                    btnError.setVisibility(View.GONE);
                }
                // The error panel is shown for every msg, including those that set no text.
                divError.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateReceiver = new StateReceiver();
        ready = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_publish, container, false);

        txtTitle = (TextView) view.findViewById(R.id.txtTitle);

        btnAction = (Button) view.findViewById(R.id.btnAction);
        btnAction.setVisibility(View.GONE);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPublishing(v.getContext());
            }
        });

        btnDomains = (Button) view.findViewById(R.id.btnDomains);
        btnDomains.setVisibility(View.GONE);
        btnDomains.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.showDomains();
                }
            }
        });

        divPub = (ViewGroup) view.findViewById(R.id.divPub);
        divPub.setVisibility(View.GONE);
        progressBar = (ProgressBar) divPub.findViewById(R.id.progressBar);
        // State 12's msg is read as a percentage against this maximum.
        progressBar.setMax(100);

        divError = (ViewGroup) view.findViewById(R.id.divError);
        divError.setVisibility(View.GONE);

        divTrial = (ViewGroup) view.findViewById(R.id.divTrial);
        divTrial.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration in onResume and unregistration here are paired, so broadcasts update the
        // view only while the fragment is in the foreground.
        if (getContext() == null) {
            // fragment is detached
            return;
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(stateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() == null) {
            // fragment is detached
            return;
        }
        // The filter action must match the string StateReceiver checks in onReceive.
        IntentFilter filter = new IntentFilter("com.solnetix.builder.PUBLISH_BROADCAST_STATE");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(stateReceiver, filter);

        AppSession session = AppSession.getInstance(getContext());
        // In edit mode, the stored state is re-applied on every resume; otherwise only broadcasts
        // that arrive afterwards update the view.
        if (session.isEditMode()) {
            updateState(session.getLoadState().state, session.getLoadState().message);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppSession session = AppSession.getInstance(getContext());
        // Shows the last known state at once, then asks the session to fetch and publish a fresh
        // one.
        updateState(session.getLoadState().state, session.getLoadState().message);
        session.fetchAndPublishState(getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (PublishCallbacks) context;
    }

    /**
     * A non-static inner class, so onReceive can call updateState on the enclosing fragment.
     */
    public class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action == null) {
                return;
            }

            if ("com.solnetix.builder.PUBLISH_BROADCAST_STATE".equals(action)) {
                // Missing extras default to -1, and state -1 falls through to the default case
                // with no change.
                updateState(intent.getIntExtra("EXTRA_STATE", -1),
                        intent.getIntExtra("EXTRA_MSG", -1));
            }
        }
    }

}
