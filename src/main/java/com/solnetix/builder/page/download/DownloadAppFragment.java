/*
 * Creates a new website from a template as soon as its view exists. It shows the creation
 * progress, and on success finishes the host activity with RESULT_OK. startDownload subscribes to
 * FontTaskFactory.createAppAsync. The work runs on the IO scheduler, and progress, completion and
 * errors come back on the main thread, where they drive the progress bar, the title, the error
 * text and the retry button. The arguments bundle carries the name, color and template from
 * newInstance to onCreate, and onDestroy disposes the stored subscription.
 */
package com.solnetix.builder.page.download;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.sync.AppCreator;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import org.json.JSONException;

/**
 * The fragment to download a new page from website templates
 */
public class DownloadAppFragment extends Fragment {

    /**
     * These keys serve both the launching intent's extras and this fragment's arguments bundle, so
     * the activity can pass the extras straight into newInstance.
     */
    public static final String EXTRA_APP_NAME = "EXTRA_APP_NAME";
    public static final String EXTRA_APP_COLOR = "EXTRA_APP_COLOR";
    public static final String EXTRA_APP_TEMPLATE = "EXTRA_APP_TEMPLATE";

    private String appName, appTemplate;
    private int appColor;
    private TextView titleText;
    private TextView errorText;
    private ProgressBar progressBar;
    private Button retryButton;
    /**
     * Holds the disposable from the most recent subscription. It is set in onSubscribe and
     * disposed in onDestroy.
     */
    private Disposable subscription;

    /**
     * If the activity exists call setResult RESULT_OK and finish()
     */
    private void finishWithResult() {
        // getActivity is null once the fragment is detached, and then a completion finishes
        // nothing.
        Activity activity = getActivity();
        if (activity != null) {
            // Reports success to an activity that started this one for a result.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    public static DownloadAppFragment newInstance(String appName, int appColor, String appTemplate) {
        Bundle b = new Bundle();
        b.putString(EXTRA_APP_NAME, appName);
        b.putInt(EXTRA_APP_COLOR, appColor);
        b.putString(EXTRA_APP_TEMPLATE, appTemplate);

        DownloadAppFragment f = new DownloadAppFragment();
        f.setArguments(b);
        return f;
    }

    private void showError(@StringRes int resId) {
        // The view may not be bound yet before onCreateView, so the call is skipped.
        if (errorText == null) return;

        // set error text
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(resId);
    }

    private void setTitleText(@StringRes int resId) {
        if (titleText == null) return;

        titleText.setText(resId);
    }

    private void startDownload(Context context) {
        // Clears the message from an earlier failed attempt. This method dereferences errorText,
        // progressBar and retryButton without checks, so it must run only after onCreateView has
        // bound them.
        errorText.setVisibility(View.GONE);

        // Work runs on the IO scheduler, and the callbacks below are delivered on the main thread,
        // so they can touch views.
        FontTaskFactory.createAppAsync(context, appName, appColor, appTemplate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AppCreator.Progress>() {
                    @Override
                    public void onComplete() {
                        progressBar.setVisibility(View.GONE);
                        retryButton.setVisibility(View.GONE);

                        finishWithResult();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // crashlytics
                        Crashlytics.logException(e);

                        progressBar.setVisibility(View.GONE);
                        retryButton.setVisibility(View.VISIBLE);
                        // JSON failures map to the generic error and I/O failures to the
                        // template-download error. Any other exception is matched by its message
                        // string.
                        if (e instanceof JSONException) {
                            showError(R.string.error);
                        } else if (e instanceof IOException) {
                            showError(R.string.error_download_template);
                        } else {
                            String message = e.getMessage();
                            // A switch on a null String throws NullPointerException, so a missing
                            // message becomes "". That value matches no case and shows the generic
                            // error.
                            switch (message == null ? "" : message) {
                                case "permission_denied":
                                    showError(R.string.permission_denied);
                                    break;
                                case "page_not_found":
                                    showError(R.string.template_not_found);
                                    break;
                                case "app_not_template":
                                    showError(R.string.template_private);
                                    break;
                                default:
                                    showError(R.string.error);
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        subscription = disposable;
                    }

                    @Override
                    public void onNext(AppCreator.Progress fontEntry) {
                        // The progress type drives the UI. Type 0 shows an indeterminate bar and
                        // hides retry, 1 makes the bar determinate, 2 sets its value, and 3 logs
                        // the creation and changes the title. Any other type is ignored. For
                        // example, with the max of 100, a type 2 entry with progress 40 fills the
                        // bar to 40 percent.
                        switch (fontEntry.type) {
                            case 0:
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setIndeterminate(true);
                                retryButton.setVisibility(View.GONE);
                                break;
                            case 1:
                                progressBar.setIndeterminate(false);
                                break;
                            case 2:
                                progressBar.setProgress(fontEntry.progress);
                                break;
                            case 3:
                                AnalyticsEvents.newWebsiteCreated(context, appTemplate);

                                setTitleText(R.string.website_created);
                                break;
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            appName = b.getString(EXTRA_APP_NAME);
            // The fallback of white is the same default the activity uses when the intent lacks a
            // color.
            appColor = b.getInt(EXTRA_APP_COLOR, Color.WHITE);
            appTemplate = b.getString(EXTRA_APP_TEMPLATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init UI
        View rootView = inflater.inflate(R.layout.fragment_download_app, container, false);

        titleText = rootView.findViewById(R.id.txtTitle);
        setTitleText(R.string.creating_website);

        errorText = rootView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);

        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        // Type 2 progress values are shown against this maximum of 100.
        progressBar.setMax(100);

        retryButton = rootView.findViewById(R.id.btnRetry);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry runs the same creation again with the unchanged arguments.
                startDownload(v.getContext());
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The subscription stays null if the view was never created, because startDownload never
        // ran.
        if (subscription != null) {
            subscription.dispose();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The download starts without user action as soon as the view exists.
        startDownload(view.getContext());
    }
}
