/*
 * Hosts the editor for the session's active app: a drawer with app actions and an expandable app
 * list, a main container that holds pages, menus or status screens, and a toolbar container. At
 * startup it either shows the home page right away or, when the session lacks an app id or app
 * data, asks AppStateManager for the app's state on a background thread. That state then leads to
 * the home page, a download screen, a message or the new-app flow. Pages are pushed on the
 * fragment back stack under their alias, and currentPage tracks the page on top. Many results from
 * started activities end in restartActivity, which rebuilds the screen from the updated session.
 */
package com.solnetix.builder.page.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.item.app.app.AppEditActivity;
import com.solnetix.builder.item.app.app.AppManageFragment;
import com.solnetix.builder.item.app.appNew.AppNewActivity;
import com.solnetix.builder.item.formPost.FormPostActivity;
import com.solnetix.builder.page.account.AccountActivity;
import com.solnetix.builder.page.download.DownloadInitialFragment;
import com.solnetix.builder.page.download.DownloadUpdateActivity;
import com.solnetix.builder.page.g.MenuListener;
import com.solnetix.builder.page.g.PageMenuFragment;
import com.solnetix.builder.page.g.ToolbarMenuFragment;
import com.solnetix.builder.page.pages.PagesActivity;
import com.solnetix.builder.page.publish.PublishActivity;
import com.solnetix.builder.page.publish.UpgradeActivity;
import com.solnetix.builder.page.sign.SignActivity;
import com.solnetix.builder.sync.EmailVerifier;
import com.solnetix.wb.R;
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

import java.lang.ref.WeakReference;

/**
 * <p>
 *     Main screen for active app.
 * </p>
 * <p>
 *     Container for fragments of the active app.
 *     Includes drawer content and main content ({@link PageFragment}, {@link MessageFragment},
 *     {@link DownloadInitialFragment}, ...)
 * </p>
 * <p>
 * Starts:
 * <ul>
 *     <li>{@link AppNewActivity}</li>
 *     <li>{@link FormPostActivity}</li>
 *     <li>{@link PagesActivity}</li>
 *     <li>{@link SignActivity}</li>
 *     <li>{@link AppEditActivity}</li>
 *     <li>{@link UpgradeActivity}</li>
 *     <li>{@link PublishActivity}</li>
 *     <li>{@link AccountActivity}</li>
 *     <li>{@link DownloadUpdateActivity}</li>
 * </ul>
 * Uses fragments:
 * <ul>
 *      <li>{@link PageFragment}</li>
 *      <li>{@link PageMenuFragment}</li>
 *      <li>{@link MessageFragment}</li>
 *      <li>{@link DownloadInitialFragment}</li>
 *      <li>{@link AppManageFragment}</li>
 *      <li>{@link ToolbarMenuFragment}</li>
 *      <li>{@link FormToolbarFragment}</li>
 *      <li>{@link ItemToolbarFragment}</li>
 * </ul>
 *
 *  </p>
 * <p>
 *     Uses container:
 *     <ul>
 *         <li>R.id.drawerContent - container for drawer content</li>
 *         <li>R.id.divContainerApps - container for the app list</li>
 *         <li>R.id.containerActivityMain - container for main contents</li>
 *         <li>R.id.containerToolbar - container for top toolbar</li>
 *     </ul>
 * </p>
 */
public class MainActivity extends AppCompatActivity implements MainNavigator, MenuListener {


    /**
     * Request codes tell onActivityResult which started activity returned, so each value must stay
     * distinct. The two sign codes open the same SignActivity but are handled differently
     * afterwards.
     */
    private static final int REQUEST_CODE_NEW_INITIAL = 13;
    private static final int REQUEST_CODE_NEW_UPDATE = 12;
    private static final int REQUEST_CODE_PAGES = 20;
    private static final int REQUEST_CODE_EDIT_APP = 14;
    private static final int REQUEST_CODE_PUBLISH = 35;
    private static final int REQUEST_CODE_UPGRADE_PUBLISH = 37;
    private static final int REQUEST_CODE_SIGN = 28;
    private static final int REQUEST_CODE_SIGN_SHOW_PUBLISH = 27;
    private static final int REQUEST_CODE_ACCOUNT = 33;
    private static final int REQUEST_CODE_DOWNLOAD_UPD = 31;
    /**
     * Held weakly so this reference never keeps a page alive after the fragment manager drops it;
     * getCurrentPage can therefore return null even after setCurrentPage.
     */
    private WeakReference<PageFragment> currentPage;

    private DrawerLayout drawerLayout;
    private ViewGroup drawer;
    private ImageView expandIcon;
    private ViewGroup appsContainer;
    /**
     * Collects the subscriptions of checkAppStatus and checkForUpdates so onDestroy can dispose
     * them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();


    @Override
    public void openDrawer() {
        // Opens only when the drawer isn't locked closed; drawerLayout is set in bindViews, so a
        // call before onCreate does nothing.
        if (drawerLayout != null && drawerLayout.getDrawerLockMode(drawer) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            drawerLayout.openDrawer(drawer);
        }
    }

    @Override
    public void closeDrawer(boolean animate) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawer, animate);
        }
    }

    @Override
    public void setPreviewMode(final boolean previewMode) {
        // The drawer closes without animation because the activity may restart straight after.
        closeDrawer(false);

        final AppSession session = AppSession.getInstance(this);
        // Acts only when the stored edit-mode flag differs from the argument; the argument itself
        // is stored as the new flag, and the restart rebuilds every fragment in the new mode. The
        // drawer's preview action passes false, which is also the only case that logs the preview
        // event.
        if (session.isEditMode() != previewMode) {
            if (!previewMode) {
                AnalyticsEvents.logPreviewMode(this);
            }

            session.setEditMode(previewMode);
            restartActivity();
        }

    }

    @Override
    public void openPublish() {
        closeDrawer(false);

        // A user id in the session leads straight to PublishActivity; without one UpgradeActivity
        // opens first, and its RESULT_OK continues to the sign screen in onActivityResult.
        if (AppSession.getInstance(this).getUserId() != null) {
            startActivityForResult(new Intent(this, PublishActivity.class), REQUEST_CODE_PUBLISH);
        } else {
            startActivityForResult(new Intent(this, UpgradeActivity.class), REQUEST_CODE_UPGRADE_PUBLISH);
        }
    }

    public PageFragment getCurrentPage() {
        if (currentPage != null) {
            // Null when no page was set or when the referent was already collected.
            return (PageFragment) currentPage.get();
        }
        return null;
    }

    public void setCurrentPage(PageFragment currentPage) {
        this.currentPage = new WeakReference<PageFragment>(currentPage);
    }

    /**
     * A page fragment restored by the fragment manager (after the activity was recreated) is
     * tracked again as the current page; pages shown through showPageFragment are set there.
     */
    @Override
    public void onFragmentAttached() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.containerActivityMain);
        if (f instanceof PageFragment) {
            setCurrentPage((PageFragment) f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes 1, 2 and 3 are custom values from the started activities;
        // Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so they don't collide.
        switch (requestCode) {
            case REQUEST_CODE_NEW_INITIAL:
            case REQUEST_CODE_NEW_UPDATE:
                // Results 1 and 2 restart, and 3 also resets the session first. Any other result,
                // such as a cancel, finishes the activity only for the initial request, which
                // comes from the APP_NEW state at startup where no page was shown; after an update
                // request the current screen stays.
                if (resultCode == 1) {
                    restartActivity();
                } else if (resultCode == 2) {
                    restartActivity();
                } else if (resultCode == 3) {
                    resetAndRestart();
                } else if (requestCode == REQUEST_CODE_NEW_INITIAL) {
                    finish();
                }

                break;
            case REQUEST_CODE_EDIT_APP:
                if (resultCode == 1 || resultCode == 2) {
                    restartActivity();
                } else if (resultCode == Activity.RESULT_OK) {
                    // RESULT_OK first drops the session's pending state before the restart;
                    // results 1 and 2 restart without doing so.
                    resetApp();
                    restartActivity();
                }
                break;
            case REQUEST_CODE_PAGES:
                if (resultCode == Activity.RESULT_OK) {
                    // The pages screen returns the chosen alias; showPage switches to it, or back
                    // to its existing back stack entry, with element id 0.
                    showPage(data.getStringExtra("EXTRA_PAGE_ALIAS"), null, 0);
                }
                break;
            case REQUEST_CODE_ACCOUNT:
                // Account results lead to sign-in or a reset: 1 uses
                // REQUEST_CODE_SIGN_SHOW_PUBLISH, 2 uses REQUEST_CODE_SIGN, and 3 resets the
                // session and restarts.
                if (resultCode == 1) {
                    openSign(REQUEST_CODE_SIGN_SHOW_PUBLISH);
                } else if (resultCode == 2) {
                    openSign(REQUEST_CODE_SIGN);
                } else if (resultCode == 3) {
                    resetAndRestart();
                }
                break;
            //call publish cases
            case REQUEST_CODE_UPGRADE_PUBLISH:
                if (resultCode == Activity.RESULT_OK) {
                    openSign(REQUEST_CODE_SIGN);
                }
                break;
            case REQUEST_CODE_PUBLISH:
                // Publish result 1 goes to sign-in; result 3 starts the update check, which may
                // open DownloadUpdateActivity or restart.
                if (resultCode == 1) {
                    openSign(REQUEST_CODE_SIGN);

                } else if (resultCode == 3) {
                    checkForUpdates();
                }
                break;
            case REQUEST_CODE_SIGN_SHOW_PUBLISH:
            case REQUEST_CODE_SIGN:
                // Sign results 1 and 2 both restart. Only REQUEST_CODE_SIGN with result 2 also
                // opens publishing, and openPublish runs after restartActivity has called finish
                // on this instance.
                if (resultCode == 1 || resultCode == 2) {

                    restartActivity();

                    if (requestCode == REQUEST_CODE_SIGN && resultCode == 2) {
                        openPublish();
                    }
                }
                break;
            case REQUEST_CODE_DOWNLOAD_UPD:
                if (resultCode == Activity.RESULT_OK) {
                    restartActivity();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Pages, the page menu and the form toolbar are all pushed on the back stack, so this
        // count covers every step Back can undo.
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            // The shared toolbar is hidden before going back whenever there are entries.
            dismiss();
            // With one entry left, popping would empty the main container, so the activity
            // finishes instead. Example: home and then about give a count of 2, so Back pops about
            // and home becomes current; Back again sees a count of 1 and finishes.
            if (count == 1) {
                finish();
            } else if (!fm.isStateSaved() && fm.popBackStackImmediate()) {
                Fragment f = fm.findFragmentById(R.id.containerActivityMain);
                if (f instanceof PageFragment) {
                    setCurrentPage((PageFragment) f);
                    getCurrentPage().refreshEditMode();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onAddClick() {
        FragmentManager fm = getSupportFragmentManager();
        // Toolbar changes are skipped after onSaveInstanceState, where a commit would throw.
        if (!fm.isStateSaved()) {
            // ToolbarMenuFragment, FormToolbarFragment and ItemToolbarFragment share this tag and
            // containerToolbar, so only one of them exists at a time. A hidden fragment of the
            // wanted type is shown again, and any other is replaced with a slide animation. Unlike
            // in openColorMenu, this replacement isn't put on the back stack.
            String tag = "TAG_TOOLBAR";
            Fragment f = fm.findFragmentByTag(tag);
            if (f instanceof ToolbarMenuFragment) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.show(f);
                ft.commit();
            } else {
                f = new ToolbarMenuFragment();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in, R.anim.slide_out);
                ft.replace(R.id.containerToolbar, f, tag);
                ft.commit();
            }

        }
    }

    @Override
    public void openPageEditor(String alias, String selectedSectionId) {
        // Goes back one step first through onBackPressed, which hides the toolbar and pops the top
        // entry, or finishes when only one entry remains. The page then opens with element id -1
        // instead of the 0 used elsewhere.
        onCloseClick();

        showPage(alias, selectedSectionId, -1);
    }


    @Override
    public void showPage(String alias, String selectedSectionId, int selectedElementId) {
        showPageFragment(alias, selectedSectionId, selectedElementId);
        // Hides the shared toolbar after every page switch.
        dismiss();
    }

    @Override
    public void onCloseClick() {
        onBackPressed();
    }

    @Override
    public void goHome() {
        showHome();
    }

    @Override
    public void dismiss() {
        // The toolbar is hidden rather than removed, so onAddClick, openColorMenu and openToolbar
        // can show the same instance again.
        FragmentManager fm = getSupportFragmentManager();
        if (!fm.isStateSaved()) {
            String tag = "TAG_TOOLBAR";
            Fragment f = fm.findFragmentByTag(tag);
            if (f != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(f);
                ft.commit();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_main_drawer);
        bindViews();


        // With a saved state the fragment manager restores the fragments itself, so only the
        // drawer header needs filling again; a fresh start chooses the initial screen.
        if (savedInstanceState == null) {
            loadInitialScreen();
        } else {
            updateHeader();
        }
    }

    private void loadInitialScreen() {
        AppSession session = AppSession.getInstance(this);

        // Without both an app id and session app data the app state is fetched before any page
        // shows.
        if (session.getAppId() == null || !session.hasSessionAppData()) {
            checkAppStatus();
        } else {
            // With both present the home page shows immediately, without a state fetch.
            updateHeader();
            showHome();
        }
    }


    /**
     * The update check returns a code: 1 opens DownloadUpdateActivity, whose RESULT_OK restarts,
     * and 2 restarts at once. Any other value or an error leaves the screen unchanged. The check
     * runs on the io scheduler and is observed on the main thread, so the activity calls happen
     * there.
     */
    private void checkForUpdates() {
        FontTaskFactory.checkUpdatesAsync(this, AppSession.getInstance(this).getAppId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Integer>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Stored so onDestroy disposes it.
                        disposables.add(disposable);
                    }

                    @Override
                    public void onSuccess(Integer check) {
                        if (check == 1) {
                            openDownloadUpdate();
                        } else if (check == 2) {
                            restartActivity();
                        }
                    }

                    @Override
                    public void onError(Throwable e1) {
                        // errors are ignored
                    }
                });
    }


    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        // Only the close event is used: closing the drawer collapses the app list, so the drawer
        // reopens with the list hidden.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                closeAppList();
            }
        });
        drawer = findViewById(R.id.drawer);
        expandIcon = findViewById(R.id.imgExpand);

        appsContainer = findViewById(R.id.divContainerApps);
        // Starts collapsed; the title row then toggles the list based on this visibility.
        appsContainer.setVisibility(View.GONE);

        findViewById(R.id.divTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appsContainer.getVisibility() == View.GONE) {
                    expandAppList();
                } else {
                    closeAppList();
                }
            }
        });

        findViewById(R.id.actionPreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPreviewMode(false);
            }
        });

        findViewById(R.id.actionInbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInbox();
            }
        });

        findViewById(R.id.actionPages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPages();
            }
        });

        findViewById(R.id.actionSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
            }
        });

        findViewById(R.id.actionPublishWeb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "drawer" label records where the publish click came from.
                AnalyticsEvents.publishClick(MainActivity.this, "drawer");
                openPublish();
            }
        });

        findViewById(R.id.actionAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccount();
            }
        });


    }


    private void showDownloadScreen() {
        //load download initial fragment
        FragmentManager fm = getSupportFragmentManager();
        // The download screen and its drawer fragment get no back stack entry, so Back with no
        // entries falls to the default back handling. Without an app id nothing is shown at all.
        if (fm.isStateSaved()) {
            return;
        }

        String appId = AppSession.getInstance(this).getAppId();
        if (appId == null) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        // The drawer content and the main container are replaced in one transaction, so both
        // change together.
        ft.replace(R.id.drawerContent, AppManageFragment.newInstance());
        ft.replace(R.id.containerActivityMain, DownloadInitialFragment.newInstance(appId));
        ft.commit();
    }

    private void showHome() {
        // The fixed alias "home" is also treated specially by showPageFragment, which replaces the
        // container for it instead of adding on top.
        showPage("home", null, 0);

    }

    private void showMessage(int messageResId) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }

        // Like the download screen, the message screen replaces both containers without a back
        // stack entry.
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.drawerContent, AppManageFragment.newInstance());
        ft.replace(R.id.containerActivityMain, MessageFragment.newInstance(messageResId));
        ft.commit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear disposes every stored subscription, so results that arrive later don't call into
        // this activity.
        disposables.clear();
    }

    private void resetApp() {
        // Only the session's pending state is dropped here; the caller performs the restart.
        AppSession.getInstance(this).dismissPendingState();
    }

    private void openDownloadUpdate() {
        startActivityForResult(new Intent(this, DownloadUpdateActivity.class), REQUEST_CODE_DOWNLOAD_UPD);
    }

    private void checkAppStatus() {
        //load data async
        final Context appContext = getApplicationContext();
        Disposable disposable = Single.create(new SingleOnSubscribe<AppStateManager.AppState>() {
            @Override
            public void subscribe(SingleEmitter<AppStateManager.AppState> e) {
                AppStateManager.AppState result = AppStateManager.refreshAppState(appContext);
                e.onSuccess(result);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<AppStateManager.AppState>() {
                    @Override
                    public void accept(AppStateManager.AppState result) {
                        // Each state picks one screen. APP_INITIAL_LOAD downloads the app first,
                        // and APP_OK shows home. APP_OK_UPD shows home and also checks for
                        // updates, and APP_NEW opens the new-app flow as the initial app. The
                        // three failure states show a matching message, and any other state shows
                        // the generic loading error.
                        switch (result) {
                            case APP_INITIAL_LOAD:
                                showDownloadScreen();
                                break;
                            case APP_OK:
                                updateHeader();
                                showHome();
                                break;
                            case APP_OK_UPD:
                                updateHeader();
                                showHome();
                                checkForUpdates();
                                break;
                            case APP_NEW:
                                openNewApp(true);
                                break;
                            case APP_NOT_FOUND:
                                showMessage(R.string.website_not_found);
                                break;
                            case APP_PERMISSION_DENIED:
                                showMessage(R.string.permission_denied);
                                break;
                            case APP_DELETED:
                                showMessage(R.string.website_deleted);
                                break;
                            default:
                                showMessage(R.string.error_loading_website);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // A failure only reaches Crashlytics; no screen is shown, so the main
                        // container stays empty.
                        Crashlytics.logException(throwable);
                    }
                });

        disposables.add(disposable);

    }


    @Override
    public void openNewApp(boolean isInitialApp) {
        Intent intent = new Intent(this, AppNewActivity.class);
        // The flag tells AppNewActivity it was opened from loading, and the request code keeps the
        // two cases apart in onActivityResult.
        intent.putExtra("EXTRA_FROM_LOADING", isInitialApp);
        startActivityForResult(intent, isInitialApp ? REQUEST_CODE_NEW_INITIAL : REQUEST_CODE_NEW_UPDATE);
    }

    @Override
    public void restartActivity() {
        // The new instance starts with no saved state, so onCreate runs loadInitialScreen again
        // with the current session values.
        finish();
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
    }


    public void resetAndRestart() {
        // Logs the logout and resets the session through EmailVerifier, then restarts so startup
        // checks the app state again.
        AnalyticsEvents.logLogout(this);
        EmailVerifier.resetSession(this);
        restartActivity();
    }

    @Override
    public void openPageFragment(boolean isPageSelected, String pageAlias, String targetAlias, String query) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }

        AnalyticsEvents.logMenuOpen(this, "main");

        FragmentTransaction ft = fm.beginTransaction();
        // Only the enter and pop-exit animations are set, so the menu slides in from the right and
        // slides back out when popped.
        ft.setCustomAnimations(R.anim.enter_from_right, 0, 0, R.anim.exit_to_right);
        Fragment f = PageMenuFragment.newInstance(isPageSelected, pageAlias, targetAlias, query, false);
        // Added on top of the current page instead of replacing it, so popping the unnamed entry
        // reveals the page unchanged.
        ft.add(R.id.containerActivityMain, f);

        ft.addToBackStack(null);
        ft.commit();
    }


    private void showPageFragment(String pageAlias, String selectedSectionTarget, int selectedElementId) {

        //add or change section
        String tag = pageAlias;
        // Without an alias there is nothing to show and no back stack name to use.
        if (pageAlias == null) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();

        // A request for the page already on top only scrolls to the section; otherwise the old
        // page's edit controls are hidden before it is covered.
        if (getCurrentPage() != null) {
            if (getCurrentPage().pageAlias != null && getCurrentPage().pageAlias.equals(pageAlias)) {
                getCurrentPage().scrollToSection(selectedSectionTarget);
                return;
            }

            getCurrentPage().hideEditControls();
        }

        if (!fm.isStateSaved()) {
            // The alias is the back stack name, and flag 0 pops every entry above the newest entry
            // of that name while keeping it. Example: with home, about and contact on the stack,
            // showing "about" pops contact and makes about current, scrolled to the section. When
            // no entry has that name nothing is popped, and a new page is created.
            if (fm.popBackStackImmediate(tag, 0)) {
                Fragment f = fm.findFragmentById(R.id.containerActivityMain);
                if (f instanceof PageFragment) {
                    setCurrentPage((PageFragment) f);
                    getCurrentPage().refreshEditMode();
                    getCurrentPage().scrollToSection(selectedSectionTarget);
                }
            } else {
                PageFragment page = PageFragment.newInstance(pageAlias, selectedSectionTarget, selectedElementId);
                setCurrentPage(page);
                FragmentTransaction ft = fm.beginTransaction();
                // Home replaces whatever fills the container, while other pages fade in on top
                // with add. Either way the entry is named with the alias so the pop above can find
                // it again.
                if (pageAlias.equals("home")) {
                    ft.replace(R.id.containerActivityMain, page);
                } else {
                    ft.setCustomAnimations(R.anim.fade_in, 0, 0, R.anim.fade_out);
                    ft.add(R.id.containerActivityMain, page);
                }
                ft.addToBackStack(tag);
                ft.commit();
            }
        }
    }

    public void openAccount() {
        closeDrawer(false);
        // The drawer closes instantly before the account screen starts.
        startActivityForResult(new Intent(this, AccountActivity.class), REQUEST_CODE_ACCOUNT);
    }

    public void openSign(int requestCode) {
        // Started with the application context; the caller's request code decides how
        // onActivityResult treats the sign result.
        startActivityForResult(new Intent(getApplicationContext(), SignActivity.class), requestCode);
    }

    public void closeAppList() {
        FragmentManager fm = getSupportFragmentManager();
        // Checked first, so when the state is saved the arrow and the visibility stay unchanged as
        // well.
        if (fm.isStateSaved()) {
            return;
        }

        expandIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
        appsContainer.setVisibility(View.GONE);

        // The list fragment is removed, not hidden, so each expand builds a new one.
        Fragment f = fm.findFragmentByTag("TAG_CONTAINER_APPS");
        if (f != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(f);
            ft.commit();
        }
    }

    public void expandAppList() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }

        AnalyticsEvents.logAppListOpen(this);

        expandIcon.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
        appsContainer.setVisibility(View.VISIBLE);

        FragmentTransaction ft = fm.beginTransaction();
        // Replacing under this tag keeps at most one list fragment, and closeAppList finds it by
        // the same tag.
        ft.replace(R.id.divContainerApps, AppManageFragment.newInstance(), "TAG_CONTAINER_APPS");
        ft.commit();
    }


    public void openInbox() {
        // Unlike the other actions this closes the drawer with its animation before leaving.
        closeDrawer(true);
        startActivity(new Intent(this, FormPostActivity.class));
    }

    @Override
    public void openPages() {
        closeDrawer(false);
        Intent i = new Intent(this, PagesActivity.class);
        // The current page's target alias and type 0 are sent only when a page with an alias is
        // tracked; otherwise the pages screen opens without them.
        if (getCurrentPage() != null && getCurrentPage().pageAlias != null) {
            i.putExtra("EXTRA_PAGE_ALIAS", getCurrentPage().getTargetAlias());
            i.putExtra("EXTRA_TYPE", 0);
        }
        startActivityForResult(i, REQUEST_CODE_PAGES);
    }

    public void openAppSettings() {
        closeDrawer(false);
        String appId = AppSession.getInstance(this).getAppId();
        Intent intent = new Intent(this, AppEditActivity.class);
        // Without an app id the settings screen isn't started, though the drawer has already
        // closed.
        if (appId != null) {
            intent.putExtra("EXTRA_APP_ID", appId);
            startActivityForResult(intent, REQUEST_CODE_EDIT_APP);
        }
    }

    public void updateHeader() {
        AppSession session = AppSession.getInstance(this);
        ViewGroup container = findViewById(R.id.divDrawerHeader);
        // The header background is the session's "paletteP1" color darkened, and the title is the
        // "name" entry of the app config.
        container.setBackgroundColor(StringUtils.darken(session.getColor("paletteP1")));
        TextView txt = findViewById(R.id.txtDrawerAppName);
        txt.setText(session.getAppConfig().optString("name"));
    }


    @Override
    public void openColorMenu() {
        // Uses the same shared-tag scheme as onAddClick, but a new form toolbar is put on the back
        // stack, so Back reverses the replacement and onBackPressed counts it.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }

        String tag = "TAG_TOOLBAR";
        Fragment f = fm.findFragmentByTag(tag);
        if (f instanceof FormToolbarFragment) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.show(f);
            ft.commit();
        } else {
            f = new FormToolbarFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in, R.anim.slide_out);
            ft.replace(R.id.containerToolbar, f, tag);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void openToolbar() {
        //show form toolbar
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }

        // Uses the same shared-tag scheme for ItemToolbarFragment, without a back stack entry.
        String tag = "TAG_TOOLBAR";
        Fragment f = fm.findFragmentByTag(tag);
        if (f instanceof ItemToolbarFragment) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.show(f);
            ft.commit();
        } else {
            f = new ItemToolbarFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in, R.anim.slide_out);
            ft.replace(R.id.containerToolbar, f, tag);
            ft.commit();
        }
    }

    @Override
    public int getColor(String colorKey) {
        // Colors come from the session, so fragments can read them through the navigator.
        return AppSession.getInstance(this).getColor(colorKey);
    }


}
