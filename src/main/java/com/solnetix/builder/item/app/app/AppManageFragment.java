/*
 * Lists the user's apps as tappable rows, marks the current one and ends with a row for creating a
 * new app. After the activity is created, loadApps fetches the entries on an IO thread, keeps them
 * in appList and calls renderList to rebuild the container. When the session has a user id, an
 * overflow menu offers a refresh that syncs page states and then reloads the list. Row taps reach
 * the host activity through the MainNavigator captured in onAttach.
 */
package com.solnetix.builder.item.app.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.page.main.MainNavigator;
import com.solnetix.builder.sync.EmailVerifier;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONObject;

public class AppManageFragment extends Fragment {

    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set to the session's user id in onCreate. When it is non-null, loads search by it and the
     * overflow menu is shown; when it is null, unsynced apps are loaded and the menu is hidden.
     */
    private String userFilter;
    private ViewGroup listContainer;
    private ProgressBar loadingBar;
    /**
     * Set to the session's app id and compared with each entry's pageId to decide which row is
     * current.
     */
    private String currentUserId;
    /**
     * Stays null if the host does not implement MainNavigator, and is cleared again in onDetach,
     * so every click handler checks it.
     */
    private MainNavigator listener;

    /**
     * Starts empty in onCreate and is replaced as a whole on each successful load.
     */
    private ArrayList<PageEntry> appList;

    public static AppManageFragment newInstance() {
        return new AppManageFragment();
    }

    /**
     * A null filter loads the unsynced apps, and any other value is passed to findAppsByName. The
     * application context is captured on the main thread so the background work does not use the
     * fragment's context; getContext must not be null when this runs.
     */
    private void loadApps(final String filter) {
        loadingBar.setVisibility(View.VISIBLE);
        final Context context = getContext().getApplicationContext();

        disposables.add(Single.create(new SingleOnSubscribe<ArrayList<PageEntry>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<PageEntry>> e) {
                if (filter != null) {
                    e.onSuccess(AppStateManager.findAppsByName(context, filter));
                } else {
                    e.onSuccess(AppStateManager.loadUnsyncedApps(context));
                }
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<ArrayList<PageEntry>>() {
            // On success the spinner is hidden and the list is rebuilt from the new entries.
            @Override
            public void accept(ArrayList<PageEntry> pages) {
                loadingBar.setVisibility(View.GONE);
                appList = pages;
                renderList();
            }
        }, new Consumer<Throwable>() {
            // A failed load is only logged, so the spinner stays visible.
            @Override
            public void accept(Throwable throwable) {
                Crashlytics.logException(throwable);
            }
        }));
    }

    private void renderList() {
        // Clearing first keeps repeated loads from stacking rows. The add row is always appended
        // last, so an empty result shows only that row.
        listContainer.removeAllViews();
        for (int i = 0; i < appList.size(); i++) {
            listContainer.addView(createAppItemView(appList.get(i), listContainer));
        }
        listContainer.addView(createAddItemView(listContainer));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSession session = AppSession.getInstance(getContext());
        userFilter = session.getUserId();
        currentUserId = session.getAppId();
        appList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.solnetix.wb.R.layout.fragment_app_manage, container, false);

        if (getActivity() != null) {
            // Sets the status bar to dark gray whenever an activity is attached.
            getActivity().getWindow().setStatusBarColor(Color.DKGRAY);
        }

        final ImageView btnMoreApps = (ImageView) rootView.findViewById(com.solnetix.wb.R.id.appMenuOptions);

        if (userFilter != null) {
            btnMoreApps.setVisibility(View.VISIBLE);
            btnMoreApps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(v.getContext(), v);
                    popup.setGravity(Gravity.RIGHT);
                    popup.inflate(com.solnetix.wb.R.menu.menu_app_manage);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == com.solnetix.wb.R.id.action_refresh) {
                                // The menu can fire after the fragment has been detached; in that
                                // case the click is consumed without doing anything.
                                if (getContext() == null) return true;
                                // Disabling the button blocks a second refresh until this one
                                // reports back; both the success and the error paths enable it
                                // again.
                                btnMoreApps.setEnabled(false);
                                loadingBar.setVisibility(View.VISIBLE);

                                EmailVerifier.syncPageStatesAsync(getContext())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new SingleObserver<Boolean>() {
                                            @Override
                                            public void onError(Throwable throwable) {
                                                Crashlytics.logException(throwable);
                                                if (getContext() != null) {
                                                    btnMoreApps.setEnabled(true);
                                                    loadingBar.setVisibility(View.GONE);
                                                    Toast.makeText(getContext(), com.solnetix.wb.R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onSubscribe(Disposable d) {
                                                // Adding the subscription lets onDestroy cancel a
                                                // sync that is still running.
                                                disposables.add(d);
                                            }

                                            @Override
                                            public void onSuccess(Boolean b) {
                                                if (getContext() != null) {
                                                    Toast.makeText(getContext(), com.solnetix.wb.R.string.updated, Toast.LENGTH_SHORT).show();
                                                    btnMoreApps.setEnabled(true);
                                                    // Reloads the list after the sync. loadApps hides
                                                    // the spinner that was shown at the start of the
                                                    // refresh once its own results arrive.
                                                    loadApps(userFilter);
                                                }
                                            }
                                        });
                                return true;
                            }
                            // Returning false leaves any other menu item unhandled.
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        } else {
            btnMoreApps.setVisibility(View.GONE);
        }

        listContainer = (ViewGroup) rootView.findViewById(com.solnetix.wb.R.id.list);
        loadingBar = (ProgressBar) rootView.findViewById(com.solnetix.wb.R.id.progressBar);
        // The spinner stays visible until the first result of loadApps, which runs in
        // onActivityCreated.
        loadingBar.setVisibility(View.VISIBLE);
        return rootView;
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

    public View createAppItemView(final PageEntry page, ViewGroup container) {
        View templateView = getLayoutInflater().inflate(com.solnetix.wb.R.layout.fragment_pro_profile_manage_item, container, false);
        final TextView txtName = (TextView) templateView.findViewById(com.solnetix.wb.R.id.txtName);
        final TextView txtStatus = (TextView) templateView.findViewById(com.solnetix.wb.R.id.txtStatus);
        final ImageView imgIcon = (ImageView) templateView.findViewById(com.solnetix.wb.R.id.imgIcon);
        final ImageView imgCurrent = (ImageView) templateView.findViewById(com.solnetix.wb.R.id.imgCurrent);

        String userId = page.pageId;
        JSONObject page2 = page.getDataJson();
        Bundle extras = page.extras;
        // syncState defaults to 1 (local only) when extras are absent. If extras exist but lack
        // the key, Bundle.getInt returns 0, so for example an entry with an empty extras bundle
        // shows as published.
        int syncState = 1;
        if (extras != null) {
            syncState = extras.getInt("EXTRA_SYNC_STATE");
        }
        boolean current = userId.equals(currentUserId);

        String name = page2.optString("name", "");
        // Without paletteP1 the icon is tinted light gray. A stored value that Color.parseColor
        // cannot read makes it throw, and this row is then never built.
        int color = page2.has("paletteP1") ? Color.parseColor(page2.optString("paletteP1")) : Color.LTGRAY;

        txtName.setText(name);

        // States 2 and 3 both show "pending publication" in blue, and any value outside 0 to 3
        // clears the status text.
        switch (syncState) {
            case 1:
                txtStatus.setText(com.solnetix.wb.R.string.local_only);
                txtStatus.setTextColor(Color.RED);
                break;
            case 2:
            case 3:
                txtStatus.setText(com.solnetix.wb.R.string.pending_publication);
                txtStatus.setTextColor(Color.BLUE);
                break;
            case 0:
                txtStatus.setText(com.solnetix.wb.R.string.published);
                txtStatus.setTextColor(Color.GRAY);
                break;
            default:
                txtStatus.setText(null);
                break;
        }

        // Other apps show the avatar tinted with their palette color. Tapping one makes it the
        // session's app and asks the host to restart, so the whole screen reloads for that app.
        if (!current) {
            imgCurrent.setVisibility(View.GONE);
            // Resource id 0 removes any background from the reused layout.
            imgIcon.setBackgroundResource(0);
            imgIcon.setImageResource(com.solnetix.wb.R.drawable.avatar);
            imgIcon.setColorFilter(color);
            imgIcon.setClipToOutline(false);
            imgIcon.setVisibility(View.VISIBLE);
            templateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsEvents.changeWebsite(v.getContext());
                    AppSession.getInstance(getContext()).setAppId(page.pageId);
                    if (listener != null) listener.restartActivity();
                }
            });
        } else {
            // The current app shows the marker image instead of the icon, and tapping it only
            // closes the drawer.
            imgCurrent.setVisibility(View.VISIBLE);
            imgIcon.setVisibility(View.GONE);
            templateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.closeDrawer(true);
                }
            });
        }

        return templateView;
    }

    public View createAddItemView(ViewGroup container) {
        // Reuses the app row layout with the status hidden and an add icon in place of the avatar.
        View templateView = getLayoutInflater().inflate(com.solnetix.wb.R.layout.fragment_pro_profile_manage_item, container, false);
        final TextView txtName = (TextView) templateView.findViewById(com.solnetix.wb.R.id.txtName);
        final TextView txtStatus = (TextView) templateView.findViewById(com.solnetix.wb.R.id.txtStatus);
        final ImageView imgIcon = (ImageView) templateView.findViewById(com.solnetix.wb.R.id.imgIcon);

        txtName.setText(com.solnetix.wb.R.string.new_website);
        txtName.setTypeface(null, Typeface.NORMAL);
        txtStatus.setVisibility(View.GONE);
        imgIcon.setImageResource(com.solnetix.wb.R.drawable.ic_add_black_24dp);
        templateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsEvents.newWebsiteClick(v.getContext());
                if (listener != null) listener.openNewApp(false);
            }
        });
        return templateView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here rather than in onCreate because listContainer and loadingBar are
        // only assigned in onCreateView, which has run by now.
        loadApps(userFilter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement MainNavigator leaves listener null, and the row taps then
        // do nothing beyond their analytics call.
        if (context instanceof MainNavigator) {
            listener = (MainNavigator) context;
        }
    }
}
