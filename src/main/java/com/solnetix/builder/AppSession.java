package com.solnetix.builder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.TextView;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.common.ColorPalettes;
import com.solnetix.builder.common.FontStyle;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.sync.SyncManager;
import com.solnetix.builder.lib.BillingManager;
import com.solnetix.builder.lib.S3Uploader;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Process-wide singleton holding the selected app id, the user fields, cached config JSON and the
 * publish load state. Fields are unsynchronized, so callers are expected to use it from one
 * thread.
 */
public class AppSession {
    private static AppSession instance;

    /**
     * Access to the preferences
     */
    private final SharedPreferences prefs;
    /**
     * Session app data: the app row's data JSON, parsed by getAppConfig.
     */
    private String sessionAppData;

    public final S3Uploader uploader;
    /**
     * Handler for fonts.
     */
    private Handler fontHandler;
    /**
     * The state when loading the session.
     */
    private SyncManager.SyncEvent loadState;
    /**
     * App configuration, in JSON format.
     */
    private JSONObject appConfig;
    /**
     * Theme styles, in JSON format.
     */
    private JSONObject styleMerge;

    private AppSession(Context context) {
        prefs = context.getSharedPreferences("com.solnetix.builder.model.DUAL", Context.MODE_PRIVATE);
        uploader = new S3Uploader();
        sessionAppData = null;
        loadState = new SyncManager.SyncEvent(0);

        setupBilling(context);
    }

    /**
     * Always keyed on the application context, so the singleton never holds an Activity; the first
     * call fixes which context the preferences come from.
     */
    public static synchronized AppSession getInstance(Context context) {
        if (instance == null) {
            instance = new AppSession(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Set the app id. This is stored in the local preferences.
     */
    public void setAppId(String appId) {
        // Storing null removes the "app-id" entry, so getAppId() returns null afterwards.
        prefs.edit().putString("app-id", appId).apply();

        // Changing the stored app id also drops the in-memory session data, the load state and the
        // parsed JSON, so nothing from the previous app leaks into the new one.
        sessionAppData = null;
        resetState();
        clearCachedJson();
    }

    /**
     * Set the app's data JSON. This is just a session in memory.
     */
    public void setSessionAppData(String appData) {
        // Only memory changes here; the stored "app-id" and the load state are left as they are.
        sessionAppData = appData;
        clearCachedJson();
    }

    /**
     * Clear the session.
     */
    public void clearSession() {
        // setAppId also clears sessionAppData, so the second call only clears the JSON cache a
        // second time.
        setAppId(null);
        setSessionAppData(null);
    }

    /**
     * Reset state.
     */
    public void resetState() {
        loadState = new SyncManager.SyncEvent(0);
    }

    /**
     * Lazily starts one "fonts" HandlerThread for the life of the process; font callbacks run on
     * it, not on the main thread.
     */
    private Handler getFontHandler() {
        if (fontHandler == null) {
            HandlerThread handlerThread = new HandlerThread("fonts");
            handlerThread.start();
            fontHandler = new Handler(handlerThread.getLooper());
        }
        return fontHandler;
    }

    public void clearUser() {
        // Writing nulls removes every user key, since putString with null removes the entry.
        saveUser(null, null, null, null);
    }

    public void saveUser(String id, String email, String name, String accessToken) {
        prefs.edit().putString("user-id", id).putString("user-name", name).putString("user-email", email)
                .putString("user-access-token", accessToken).apply();
    }

    /**
     * @return The currently loaded app id.
     */
    public String getAppId() {
        return prefs.getString("app-id", null);
    }

    /**
     * @return true if the session holds app data.
     * Note : The session app data may be null even if there is an app id.
     */
    public boolean hasSessionAppData() {
        return sessionAppData != null;
    }

    /**
     * Parsed once and cached until clearCachedJson(). The JSON is read from sessionAppData itself,
     * and a null or unparsable value gives an empty object, so callers never get null.
     */
    public JSONObject getAppConfig() {
        if (appConfig == null) {
            //LOAD THE MAIN APP CONFIGURATION.
            appConfig = StringUtils.parseJson(sessionAppData);
            if (appConfig == null) appConfig = new JSONObject();
        }
        return appConfig;
    }

    /**
     * Clear the JSON objects, if any.
     */
    private void clearCachedJson() {
        appConfig = null;
        styleMerge = null;
    }

    /**
     * @return The app styles.
     */
    public JSONObject getStyleMerge() {
        if (styleMerge == null) {
            // An absent or non-object "styleMerge" also yields an empty object, so the result is
            // never null.
            styleMerge = getAppConfig().optJSONObject("styleMerge");
            if (styleMerge == null) styleMerge = new JSONObject();
        }
        return styleMerge;
    }

    /**
     * Download a font into a text view.
     */
    public void applyFontStyle(final Context context, FontStyle fontStyle, TextView view) {
        // Size defaults to 16 and color to transparent when the style leaves them unset.
        loadFontInto(context, fontStyle.typeface, fontStyle.getWeight(), fontStyle.isItalic(),
                StringUtils.parseFloat(fontStyle.size, 16.0F), getStyleValue(fontStyle.color, Color.TRANSPARENT),
                view);
    }

    /**
     * Download a font into a text view.
     */
    public void loadFontInto(final Context context, final String name, final String weight,
                               final boolean italic, float size, int color, final TextView view) {
        // Font downloads finish later on the font thread, so only a weak reference is kept; a view
        // that was collected meanwhile is skipped.
        final WeakReference<TextView> viewRef = new WeakReference<>(view);

        // Color and size apply at once; the typeface only arrives if the download succeeds.
        view.setTextColor(color);
        view.setTextSize(size);

        final String fontUrl = buildFontUrl(name, weight, italic);
        // A blank family name gives no query, so only color and size are changed.
        if (fontUrl != null) {
            FontsContractCompat.FontRequestCallback callback = new FontsContractCompat.FontRequestCallback() {
                @Override
                public void onTypefaceRequestFailed(int reason) {
                    AnalyticsEvents.loadFontFail(context, String.valueOf(reason));
                    Log.e("DUAL", "Error downloading font (" + reason + ") : " + fontUrl);
                }

                @Override
                public void onTypefaceRetrieved(Typeface typeface) {
                    // Style flags combine, e.g. weight "bold" with italic gives BOLD | ITALIC.
                    int style = Typeface.NORMAL;
                    //Set the style.
                    if (weight != null && weight.equals("bold")) {
                        style |= Typeface.BOLD;
                    }
                    if (italic) {
                        style |= Typeface.ITALIC;
                    }
                    if (viewRef.get() != null) viewRef.get().setTypeface(typeface, style);
                }
            };

            // Font request to the Google Play services fonts provider, checked against the bundled
            // certificate array.
            FontsContractCompat.requestFont(context, new FontRequest("com.google.android.gms.fonts", "com.google.android.gms",
                    fontUrl, R.array.com_google_android_gms_fonts_certs), callback, getFontHandler());
        }
    }

    /**
     * Format the font query.
     */
    private String buildFontUrl(final String name, final String weight, final boolean italic) {
        if (StringUtils.isBlank(name)) return null;

        StringBuilder q = new StringBuilder();
        q.append("name=").append(name);

        // "bold" is never sent as a weight; it is applied later as a Typeface style. A null weight
        // is left out of the query.
        if (weight != null && !weight.equals("bold")) {
            q.append("&weight=").append(weight);
        }

        if (italic) {
            q.append("&italic=").append("1");
        }
        
        // For example name "Roboto", weight "400", italic gives
        // "name=Roboto&weight=400&italic=1&besteffort=true".
        q.append("&besteffort=").append(true);
        return q.toString();
    }

    public int getStyleInt(String style) {
        return getStyleValue(style, Color.TRANSPARENT);
    }

    /**
     * Get a palette color.
     */
    public int getStyleValue(String style, int dv) {
        // A palette entry wins; when colorOrDefault returns null the key is looked up in the app
        // config.
        Integer c = ColorPalettes.colorOrDefault(style, dv);
        return c != null ? c : getColor(style);
    }

    /**
     * @return a color. 0 if not set.
     */
    public int getColor(String key) {
        // Color.parseColor throws IllegalArgumentException on text it cannot parse, so a bad
        // config value propagates to the caller.
        final String c = getAppConfig().optString(key);
        if (!StringUtils.isBlank(c)) {
            return Color.parseColor(c);
        } else {
            return 0;
        }
    }

    /**
     * Check if subscriptions are available.
     */
    private void setupBilling(final Context context) {
        // Runs from the constructor, so a billing connection starts the first time the singleton
        // is built.
        final BillingManager billingManager = new BillingManager(context);
        billingManager.connect(new BillingManager.ConnectCallback() {
            @Override
            public void onConnected(BillingClient billingClient) {
                billingManager.checkSubscription(context, billingClient, new BillingManager.PlanCallback() {
                    @Override
                    public void onPlan(String s) {
                    }

                    @Override
                    public void onNoPlan() {
                    }
                });
            }

            @Override
            public void onError() {

            }
        });
    }

    //
    // USER
    //

    public String getUserEmail() {
        return prefs.getString("user-email", null);
    }

    public String getUserName() {
        return prefs.getString("user-name", null);
    }

    public String getUserId() {
        return prefs.getString("user-id", null);
    }

    public String getUserAccessToken() {
        return prefs.getString("user-access-token", null);
    }

    //
    // CACHE
    //

    public int getCachedInt(String key, int dflt) {
        // Cache keys get a "cache-" prefix so they cannot clash with the user, app id or edit-mode
        // keys in the same preferences file.
        return prefs.getInt("cache-" + key, dflt);
    }

    public long getCachedLong(String key, long dflt) {
        return prefs.getLong("cache-" + key, dflt);
    }

    public String getCachedString(String key) {
        return prefs.getString("cache-" + key, null);
    }

    public void putCachedInt(String key, int value) {
        prefs.edit().putInt("cache-" + key, value).apply();
    }

    public void putCachedLong(String key, long value) {
        prefs.edit().putLong("cache-" + key, value).apply();
    }

    public void putCachedString(String key, String value) {
        prefs.edit().putString("cache-" + key, value).apply();
    }

    public void removeCachedValue(String key) {
        prefs.edit().remove("cache-" + key).apply();
    }

    //
    // EDIT MODE
    //

    public boolean isEditMode() {
        return prefs.getBoolean("edit-mode", false);
    }

    public void setEditMode(boolean enable) {
        prefs.edit().putBoolean("edit-mode", enable).apply();
    }

    //
    // LOAD STATE
    //

    public SyncManager.SyncEvent getLoadState() {
        return loadState;
    }

    private void setLoadState(SyncManager.SyncEvent loadState) {
        this.loadState = loadState;
    }

    /**
     * Load the site publish state in the background, if not loaded yet (state 0),
     * and broadcast it.
     */
    @SuppressLint("CheckResult")
    public void fetchAndPublishState(Context context) {
        // Only fetches from state 0; any state already loaded or refreshed blocks another fetch
        // until resetState().
        if (loadState.state != 0) return;
        final String appId = getAppId();
        // Without a stored app id there is nothing to fetch, and the state stays 0.
        if (appId == null) return;

        final Context appContext = context.getApplicationContext();
        Single.create(new SingleOnSubscribe<SyncManager.SyncEvent>() {
            @Override
            public void subscribe(SingleEmitter<SyncManager.SyncEvent> emitter) {
                // The status is computed on the scheduler given to subscribeOn(); the result is
                // then delivered through observeOn(), where the state is stored and broadcast.
                emitter.onSuccess(SyncManager.getSyncStatus(appContext, appId, uploader));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<SyncManager.SyncEvent>() {
            @Override
            public void accept(SyncManager.SyncEvent state) {
                setLoadState(state);
                broadcastState(appContext, state.state, state.message);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                // Errors are only reported to Crashlytics; the state stays 0, so a later call
                // fetches again.
                Crashlytics.logException(t);
            }
        });
    }

    /**
     * Refresh the site publish state while it is in state 2, 3 or 30, and broadcast it.
     */
    public void refreshPublishState(final Context context) {
        if (getAppId() == null) {
            return;
        }

        final Context appContext = context.getApplicationContext();
        int state = loadState.state;
        // Only states 2, 3 and 30 may start a sync; others are ignored without a broadcast.
        if (state == 2 || state == 3 || state == 30) {
            SyncManager.startSync(appContext, getAppId(), uploader, new Consumer<SyncManager.SyncEvent>() {
                @Override
                public void accept(SyncManager.SyncEvent state) {
                    //Log the publish result
                    if (state.state == 20) {
                        AnalyticsEvents.websitePublished(appContext);
                    } else if (state.state == 30) {
                        AnalyticsEvents.websitePublishedFail(appContext, String.valueOf(state.message));
                    }
                    setLoadState(state);
                    broadcastState(appContext, state.state, state.message);
                }
            });
        }
    }

    /**
     * Move a state 1 to state 2.
     */
    public boolean dismissPendingState() {
        // Returns true only when the state actually changed from 1 to 2.
        if (loadState.state == 1) {
            setLoadState(new SyncManager.SyncEvent(2));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reset some failed states (30) to state 2.
     */
    public void resetPublishedState() {
        if (loadState.state == 30) {
            int msg = loadState.message;
            // Only failures with message 3, 10, 11, 12 or 13 go back to state 2; other failures
            // stay at 30.
            if (msg == 10 ||
                    msg == 12 ||
                    msg == 11 ||
                    msg == 13 ||
                    msg == 3) {
                setLoadState(new SyncManager.SyncEvent(2));
            }
        }
    }

    /**
     * Send publish information to the UI.
     */
    private void broadcastState(Context context, int state, int message) {
        // Delivered through a local broadcast manager, so only receivers in this app registered
        // for this action get it.
        Intent intent = new Intent("com.solnetix.builder.PUBLISH_BROADCAST_STATE");
        intent.putExtra("EXTRA_STATE", state);
        intent.putExtra("EXTRA_MSG", message);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
