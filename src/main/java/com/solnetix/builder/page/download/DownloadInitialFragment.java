/*
 * Downloads a website's initial pages for the stored app id when the user taps the download
 * button, and shows the progress. On completion it asks the host activity, through MainNavigator,
 * to restart. startDownload subscribes to FontTaskFactory.loadInitialPagesAsync on the IO
 * scheduler and handles the progress entries, completion and errors on the main thread. The
 * navigator reference is held only between onResume and onPause. The host activity must implement
 * MainNavigator.
 */
package com.solnetix.builder.page.download;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.page.main.MainNavigator;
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
 * The fragment show the progress of downloading a new page.
 */
public class DownloadInitialFragment extends Fragment {

    private TextView titleText, errorText;
    private Button downloadButton;
    private Button reloadButton;
    private ProgressBar progressBar;
    /**
     * This is read from the arguments in onCreate under the same key that newInstance writes.
     */
    private String appId;
    /**
     * The host activity as a navigator. It is non-null only while the fragment is resumed, so
     * navigation requests made while paused are dropped.
     */
    private MainNavigator mainPage;

    private Disposable subscription;

    private void notifyMainPage() {
        // When completion arrives while the fragment is paused, no restart happens here. The
        // reload button shown by onComplete lets the user request it again.
        if (mainPage != null) {
            mainPage.restartActivity();
        }
    }

    public static DownloadInitialFragment newInstance(String appId) {
        Bundle b = new Bundle();
        // This key must match the one read in onCreate, or appId stays null.
        b.putString("EXTRA_APP_ID", appId);

        DownloadInitialFragment f = new DownloadInitialFragment();
        f.setArguments(b);
        return f;
    }

    private void showError(@StringRes int resId) {
        // This guard also covers downloadButton, because the view bindings in onCreateView are set
        // before any error can arrive.
        if (errorText == null) return;

        // set error text
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(resId);

        // title text
        setTitleText(R.string.download_website);

        // set download button text
        downloadButton.setText(R.string.retry);
    }

    private void setTitleText(@StringRes int resId) {
        if (titleText == null) return;

        titleText.setText(resId);
    }

    private void startDownload(Context context) {
        // INVISIBLE hides the earlier error but keeps its layout space, unlike GONE. The method
        // dereferences bound views without checks, so it must run after onCreateView.
        errorText.setVisibility(View.INVISIBLE);

        FontTaskFactory.loadInitialPagesAsync(context, appId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FontRepository.FontEntry>() {
                    @Override
                    public void onComplete() {
                        // Swaps download for reload, so the user can ask for the restart again if
                        // it did not happen.
                        downloadButton.setVisibility(View.GONE);
                        reloadButton.setVisibility(View.VISIBLE);

                        // refresh main
                        notifyMainPage();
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
                        // Type 0 shows an indeterminate bar and hides the download button. Type 1
                        // retitles the screen and makes the bar determinate, type 2 sets its value
                        // out of 100, and type 3 marks the download finished. Any other type is
                        // ignored. For example, a type 2 entry with progress 75 shows three
                        // quarters of the bar.
                        switch (fontEntry.type) {
                            case 0:
                                setTitleText(R.string.downloading_website);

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
                                setTitleText(R.string.website_downloaded);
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
        View rootView = inflater.inflate(R.layout.fragment_download_initial, container, false);

        ImageView menuButton = rootView.findViewById(R.id.btnMenu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is only opened while a navigator is set.
                if (mainPage != null) {
                    mainPage.openDrawer();
                }
            }
        });

        titleText = rootView.findViewById(R.id.txtTitle);
        // The title starts as the idle prompt, which showError also restores after a failure.
        setTitleText(R.string.download_website);

        errorText = rootView.findViewById(R.id.txtError);
        errorText.setVisibility(View.INVISIBLE);

        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        progressBar.setMax(100);

        downloadButton = rootView.findViewById(R.id.btnDownload);
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // analytics event
                AnalyticsEvents.downloadWebsite(v.getContext(), "all");

                startDownload(v.getContext());
            }
        });

        reloadButton = rootView.findViewById(R.id.btnReload);
        reloadButton.setVisibility(View.GONE);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only restarts the activity. No new download is made.
                notifyMainPage();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (subscription != null) {
            // Disposes only the subscription stored by the latest startDownload call.
            subscription.dispose();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared here so nothing calls into the activity while this fragment is not resumed.
        mainPage = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast throws ClassCastException if the host activity does not implement
        // MainNavigator.
        mainPage = (MainNavigator) getActivity();
    }
}
