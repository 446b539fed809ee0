/*
 * Wraps page, app and font repository operations in RxJava 2 Singles and Observables, each working
 * against the application context taken from the caller's context. Methods returning Single or
 * Observable are cold: nothing runs until the caller subscribes, and no scheduler is set, so the
 * work runs on the subscribing thread unless the caller adds subscribeOn. Methods returning
 * Disposable subscribe at once on the io scheduler, observe on the main thread and send any error
 * to Crashlytics. Several operations read the current app id or user id from the AppSession
 * singleton when they run, not when they are built.
 */
package com.solnetix.builder.common;

import android.content.Context;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.sync.AppCreator;
import com.solnetix.builder.sync.FontRepository;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

public class FontTaskFactory {

    /**
     * Creates a page in the current app; the page is synced only when both the new id and
     * syncAppId are non-null.
     */
    public static Single<String> createPageAsync( final Context context,final String id, final String name, final String data, float order, final String syncAppId){
        // Only the application context is captured, so a Single kept past the caller's lifetime
        // does not keep an Activity passed in as context reachable.
        final Context appContext = context.getApplicationContext();
        // A failed creation gives a null id, which the Single hands to onError, not onSuccess.
        return Single
                .create(new SingleOnSubscribe<String>(){

                @Override
                public void subscribe(SingleEmitter<String> emitter) throws Exception {
                    String appId = AppSession.getInstance(appContext).getAppId();
                    // The page id is computed from the current app id and the given name before
                    // the create call, and the caller's id is passed alongside it.
                    String pageId = PageHelper.uniquePageId(appContext,appId,name);

                    String createdId = AppStateManager.createPage(appContext, appId, id, pageId, data, order, false);

                    if(createdId != null && syncAppId != null){
                        PageSyncer.syncPage(appContext, syncAppId, createdId);
                    }

                    emitter.onSuccess(createdId);
                }
            });
    }

    /**
     * Starts the insert immediately on the io scheduler. On success it records an analytics event
     * with the page type on the main thread and ignores the returned long; on failure it reports
     * to Crashlytics.
     */
    public static Disposable insertItemAsync(final Context context, final PageEntry page){
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Long>(){

                public void subscribe(SingleEmitter<Long> onSubscribe){

                    long ret = PageHelper.insertPage(appContext, page);
                    onSubscribe.onSuccess(ret);
                }
            })

            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Long>(){

                public void accept(Long result) {
                    AnalyticsEvents.addItem(appContext,page.type);
                }
            },new Consumer<Throwable>(){

                public void accept(Throwable throwable){
                    Crashlytics.logException(throwable);
                }
            });
    }

    /**
     * Emits what the server reports of the app's changes (see FontRepository.checkUpdates); an
     * IOException from the repository becomes an error signal of the Single.
     */
    public static Single<Integer> checkUpdatesAsync(final Context context, final String appId){
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>(){

                @Override
                public void subscribe(SingleEmitter<Integer> e) throws IOException{
                    e.onSuccess(FontRepository.checkUpdates(appContext, appId));
                }


            });

    }

    /**
     * Creates a child page of id in the session's current app. A null result is signalled as a
     * bare Exception with no message. When the session has a user id, createPageIfMissing runs
     * with the new page id before success is emitted, so subscribers only get the page after that
     * step.
     */
    public static Single<PageEntry> createChildPageAsync(final Context context, final String id){
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<PageEntry>(){

                public void subscribe(SingleEmitter<PageEntry> onSubscribe){

                    AppSession appSession = AppSession.getInstance(appContext);
                    String appId = appSession.getAppId();
                    PageEntry page = PageSyncer.createChildPage(appContext, appId, id);

                    if (page != null) {

                        String userId = appSession.getUserId();
                        if (userId!=null){
                            AppStateManager.createPageIfMissing(appContext, page.pageId, userId);
                        }

                        onSubscribe.onSuccess(page);
                    }
                    else {
                        onSubscribe.onError(new Exception());
                    }
                }
            });
            
    }

    /**
     * Clones the entry with the given order; a null clone becomes an error with a bare Exception,
     * so subscribers only ever receive a non-null PageEntry.
     */
    public static Single<PageEntry> duplicateEntry(final Context context, final String id, final String pageId, float order){
        final Context appContext = context.getApplicationContext();
        return Single
            .create(new SingleOnSubscribe<PageEntry>(){

                public void subscribe(SingleEmitter<PageEntry> e) {
                    PageEntry page = PageSyncer.cloneWithOrder(appContext, id, pageId, order);

                    if (page != null) {
                        e.onSuccess(page);
                    }
                    else {
                        e.onError(new Exception());
                    }
                }
            });
    }

    /**
     * Emits the Boolean from PageSyncer.importFromSection for the session's current app,
     * forwarding id, name and the two float arguments unchanged.
     */
    public static Single<Boolean> dropEntry(final Context context,final String id, final String name, float typeface,float style){
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>(){

                public void subscribe(SingleEmitter<Boolean> onSubscribe) {

                    String appId = AppSession.getInstance(appContext).getAppId();
                    onSubscribe.onSuccess(PageSyncer.importFromSection(appContext,appId, id,name,typeface,style));
                }


            });
    }

    /**
     * Runs deleteEntry in the background and drops the result; only failures are reported, to
     * Crashlytics.
     */
    public static Disposable deleteEntryAsync(final Context context,final String pageId){

        // Subscribes immediately and discards the Boolean result; the returned Disposable lets the
        // caller stop delivery.
        return deleteEntry(context,pageId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>(){

                public void accept(Boolean result) {

                }
            },new Consumer<Throwable>(){

                public void accept(Throwable throwable) {
                    Crashlytics.logException(throwable);
                }
            });
    }

    /**
     * Cold Single emitting the result of PageHelper.deletePage. Unlike deleteEntryAsync it runs on
     * whatever thread subscribes, so callers need to add subscribeOn to keep it off the main
     * thread.
     */
    public static Single<Boolean> deleteEntry(final Context context, final String pageId){
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>(){

                public void subscribe(SingleEmitter<Boolean> onSubscribe){

                    onSubscribe.onSuccess(PageHelper.deletePage(appContext, pageId));
                }
            });
    }

    /**
     * Hands the emitter itself to FontRepository.loadUpdates, which decides how many entries to
     * emit and when to complete. An exception thrown from it reaches subscribers as onError.
     */
    public static Observable<FontRepository.FontEntry> loadUpdatesAsync(final Context context, final String id){
        final Context appContext = context.getApplicationContext();
        return Observable.create(new ObservableOnSubscribe<FontRepository.FontEntry>(){

                @Override
                public void subscribe(ObservableEmitter<FontRepository.FontEntry> e) throws Exception {
                    FontRepository.loadUpdates(appContext, e, id);
                }
            });
    }

    /**
     * On success, if the updated id is the current app id, the session app data is replaced with
     * status so the session keeps pointing at the same app.
     */
    public static Single<Boolean> updateAppData(final Context context,final String id, final String status){
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>(){

                public void subscribe(SingleEmitter<Boolean> emitter){
                    boolean res = PageHelper.updateStringField(appContext, id,status);
                    if (res) {
                        AppSession appSession = AppSession.getInstance(appContext);
                        // id must be non-null, since equals is called on it, and the session is
                        // only touched after a successful write.
                        if (id.equals(appSession.getAppId())) {
                            appSession.setSessionAppData(status);
                        }
                    }

                    emitter.onSuccess(res);
                }
            });
    }

    /**
     * Follows the same flow as updateAppData but writes value through updateIntField; the session
     * still receives status, not the int.
     */
    public static Single<Boolean> updateAppDataWithFlags(final Context context, final String appId, final String status, final int value){
        final Context appContext = context.getApplicationContext();
        return Single
            .create(new SingleOnSubscribe<Boolean>(){

                public void subscribe(SingleEmitter<Boolean> emitter) {

                    boolean res = PageHelper.updateIntField(appContext, appId, status, value);
                    if (res) {
                        AppSession appSession = AppSession.getInstance(appContext);
                        if (appId.equals(appSession.getAppId())) {
                            appSession.setSessionAppData(status);
                        }
                    }

                    emitter.onSuccess(res);
                }
            });
    }

    /**
     * Emits the string that PageHelper.importMarkdown returns. In RxJava 2 a null there reaches
     * subscribers as a NullPointerException error rather than as a success.
     */
    public static Single<String> importMarkdownAsync(final Context context, final String pageId, final String markdown, float order){
        final Context appContext = context.getApplicationContext();
        return Single
            .create(new SingleOnSubscribe<String>(){

                public void subscribe(SingleEmitter<String> emitter) {
                    emitter.onSuccess(PageHelper.importMarkdown(appContext, pageId, markdown, order));

                }
            });
    }

    /**
     * Uses the same emitter hand-off as loadUpdatesAsync, but to FontRepository.loadInitialPages.
     */
    public static Observable<FontRepository.FontEntry> loadInitialPagesAsync(final Context context, final String id){
        final Context appContext = context.getApplicationContext();
        return Observable.create(new ObservableOnSubscribe<FontRepository.FontEntry>(){

                @Override
                public void subscribe(ObservableEmitter<FontRepository.FontEntry> e) throws Exception {

                    FontRepository.loadInitialPages(appContext, e, id);
                }
            });
    }

    /**
     * Creates an app from the name and palette index, adds a page record for the current user if
     * the session has one, then makes the new app current in the session before emitting its id.
     */
    public static Single<String> createAppWithDataAsync(final Context context, final String name, final int paletteIndex){
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<String>(){

                

                public void subscribe(SingleEmitter<String> emitter) throws Exception {
                    String newAppId = AppStateManager.createAppWithData(appContext, name, paletteIndex);

                    AppSession appSession = AppSession.getInstance(appContext);
                    String userId = appSession.getUserId();
                    if (userId!=null){
                        AppStateManager.createPageIfMissing(appContext, newAppId, userId);
                    }
                    // The session switches apps only after creation, so an exception from
                    // createAppWithData leaves the previous app current and reaches subscribers as
                    // onError.
                    appSession.setAppId(newAppId);

                    emitter.onSuccess(newAppId);

                }
            });

    }

    /**
     * AppCreator.createApp receives the emitter and reports Progress values through it; thrown
     * exceptions become onError.
     */
    public static Observable<AppCreator.Progress> createAppAsync(final Context context, final String appId, final int fontId, final String fontFamily){
        final Context appContext = context.getApplicationContext();
        return Observable
            .create(new ObservableOnSubscribe<AppCreator.Progress>(){

                public void subscribe(ObservableEmitter<AppCreator.Progress> e) throws Exception {

                    AppCreator.createApp(appContext, e, appId, fontId, fontFamily);
                }
            });
    }

    /**
     * Writes the parent and order for pageId through updateFloatField on the io scheduler; the
     * Boolean result is dropped and only failures reach Crashlytics.
     */
    public static Disposable movePageAsync(final Context context, final String pageId, final String parent, final float order){
        final Context appContext = context.getApplicationContext();
        return Single
            .create(new SingleOnSubscribe<Boolean>(){

                public void subscribe(SingleEmitter<Boolean> emitter)  {
                    emitter.onSuccess(PageHelper.updateFloatField(appContext, pageId, parent,order));
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>(){

                public void accept(Boolean result) {

                }
            },new Consumer<Throwable>(){

                public void accept(Throwable throwable) {
                    Crashlytics.logException(throwable);
                }
            });

    }

    /**
     * Cold Single writing data through updateStringField, the same call updateAppData uses, but
     * without touching the session.
     */
    public static Single<Boolean> updatePageDataAsync(final Context context, final String pageId, final String data){
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>(){

                public void subscribe(SingleEmitter<Boolean> emitter) {
                    boolean res = PageHelper.updateStringField(appContext, pageId, data);
                    emitter.onSuccess(res);
                }
            });

    }

    /**
     * Cold Single passing data, visibility, ref and state to updateTypedField in one call and
     * emitting whether that call succeeded.
     */
    public static Single<Boolean> updatePageAsync(final Context context, final String pageId, final String data, final int visibility, final String ref, final String state){
        final Context appContext = context.getApplicationContext();

        return Single
            .create(new SingleOnSubscribe<Boolean>(){

                public void subscribe(SingleEmitter<Boolean> emitter) {
                    boolean res = PageHelper.updateTypedField(appContext, pageId, data,visibility,ref,state);
                    emitter.onSuccess(res);

                }

            });

    }

    /**
     * Saves the page's data, visibility, ref and state in the background; only failures are
     * reported, to Crashlytics.
     */
    public static Disposable savePageAsync(final Context context,final PageEntry customPage){
        // The page's fields are read now, when the Single is built, so later edits to customPage
        // are not part of this save.
        return updatePageAsync(context,
            customPage.pageId, customPage.data,
            customPage.visibility, customPage.ref,
            customPage.state)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>(){

                public void accept(Boolean result) {

                }
            },new Consumer<Throwable>(){

                public void accept(Throwable throwable){
                    Crashlytics.logException(throwable);
                }
            });
    }

    /**
     * Cold Single that emits the result of PageHelper.updateParent; no session state is changed.
     */
    public static Single<Boolean> updateParentAsync(final Context context, final String id, final String parent){

        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>(){

                public void subscribe(SingleEmitter<Boolean> emitter)  {
                    boolean res = PageHelper.updateParent(appContext, id, parent);
                    emitter.onSuccess(res);
                }
            });
    }
}
