/*
 * Downloads updates for the stored app id when the user taps the download button, and shows their
 * progress. On success it finishes the host activity with RESULT_OK. startDownload subscribes to
 * FontTaskFactory.loadUpdatesAsync on the IO scheduler and handles the progress entries,
 * completion and errors on the main thread. The arguments bundle carries the app id from
 * newInstance to onCreate, and onDestroy disposes the stored subscription.
 */
package com.solnetix.builder.page.download;

import android.app.Activity;
import android.content.Context;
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
import com.solnetix.builder.sync.FontRepository;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import org.json.JSONException;

/**
 * The fragment to download updates from server
 */
public class DownloadUpdateFragment extends Fragment {

    private TextView titleText, errorText;
    private Button downloadButton;
    private ProgressBar progressBar;
    private String appId;

    /**
     * Holds the disposable from the most recent subscription. It is set in onSubscribe.
     */
    private Disposable subscription;

    /**
     * If the activity exists call setResult RESULT_OK and finish()
     */
    private void finishWithResult() {
        // getActivity is null once the fragment is detached, and then completion finishes nothing.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    public static DownloadUpdateFragment newInstance(String appId) {
        Bundle b = new Bundle();
        // This key must match the one read in onCreate, or appId stays null.
        b.putString("EXTRA_APP_ID", appId);

        DownloadUpdateFragment f = new DownloadUpdateFragment();
        f.setArguments(b);
        return f;
    }

    private void showError(@StringRes int resId) {
        // This guard also covers downloadButton, because all views are bound together in
        // onCreateView.
        if (errorText == null) return;

        // set error text
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(resId);

        // title text
        setTitleText(R.string.updates_found);

        // set download button text
        downloadButton.setText(R.string.retry);
    }

    private void setTitleText(@StringRes int resId) {
        if (titleText == null) return;

        titleText.setText(resId);
    }

    private void startDownload(Context context) {
        // Hides any earlier error. The method dereferences bound views without checks, so it must
        // run after onCreateView.
        errorText.setVisibility(View.GONE);

        FontTaskFactory.loadUpdatesAsync(context, appId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FontRepository.FontEntry>() {
                    @Override
                    public void onComplete() {
                        // The button is hidden before the activity closes with RESULT_OK.
                        downloadButton.setVisibility(View.GONE);
                        finishWithResult();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // crashlytics
                        Crashlytics.logException(e);

                        progressBar.setVisibility(View.GONE);
                        downloadButton.setVisibility(View.VISIBLE);

                        // JSON failures map to the generic error and I/O failures to the
                        // server-contact error. Any other exception is matched by its message
                        // string.
                        if (e instanceof JSONException) {
                            showError(R.string.error);
                        } else if (e instanceof IOException) {
                            showError(R.string.error_contacting_server);
                        } else {
                            String message = e.getMessage();
                            // A switch on a null String throws NullPointerException, so a missing
                            // message becomes "" and falls to the generic error.
                            switch (message == null ? "" : message) {
                                case "permission_denied":
                                    showError(R.string.permission_denied);
                                    break;
                                case "page_not_found":
                                    showError(R.string.website_not_found);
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
                    public void onNext(FontRepository.FontEntry fontEntry) {
                        // Type 0 shows an indeterminate bar and hides the button. Type 1 retitles
                        // the screen and makes the bar determinate, type 2 sets its value out of
                        // 100, and type 3 marks the update complete. Any other type is ignored.
                        // For example, a type 2 entry with progress 20 shows one fifth of the bar.
                        switch (fontEntry.type) {
                            case 0:
                                setTitleText(R.string.downloading_updates);

                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setIndeterminate(true);
                                downloadButton.setVisibility(View.GONE);
                                break;
                            case 1:
                                setTitleText(R.string.saving_data);
                                progressBar.setIndeterminate(false);
                                break;
                            case 2:
                                progressBar.setProgress(fontEntry.progress);
                                break;
                            case 3:
                                setTitleText(R.string.update_completed);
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
            appId = b.getString("EXTRA_APP_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init UI
        View rootView = inflater.inflate(R.layout.fragment_download_update, container, false);

        titleText = rootView.findViewById(R.id.txtTitle);
        setTitleText(R.string.updates_found);

        errorText = rootView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);

        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        // Type 2 progress values are shown against this maximum of 100.
        progressBar.setMax(100);

        downloadButton = rootView.findViewById(R.id.btnDownload);
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // analytics event
                AnalyticsEvents.downloadWebsite(v.getContext(), "update");

                startDownload(v.getContext());
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (subscription != null) {
            // The subscription stays null when the user never tapped download.
            subscription.dispose();
        }
    }
}
