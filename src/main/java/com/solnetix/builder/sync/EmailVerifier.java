/*
 * Runs email-code login, email-code requests, page-state sync and user-data submission against
 * ApiService, turning server replies into integer result codes. Each public *Async method keeps
 * the application context and, when subscribed, runs the matching blocking method and emits its
 * result; no scheduler is set here, so the work runs on the subscribing thread. A successful login
 * and saveAndVerify both go through saveLogin, which syncs pages and then stores the user in
 * AppSession; resetSession undoes this by clearing the user and then the session.
 */
package com.solnetix.builder.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.storage.PageTable;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailVerifier {

    /**
     * loginWithEmail catches IO and JSON failures, so those reach subscribers as a success
     * carrying result 0, not as onError.
     */
    public static Single<Bundle> loginWithEmailAsync(Context context, String email, String emailCode) {
        // Only the application context is captured, so the deferred work keeps no reference to the
        // caller's context.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Bundle>() {
            @Override
            public void subscribe(SingleEmitter<Bundle> e) {
                e.onSuccess(loginWithEmail(appContext, email, emailCode));
            }
        });
    }

    /**
     * Result codes in EXTRA_RESULT are 3 for an unknown email, 1 for an expired code and 2 for an
     * invalid code. 5 means the user has no data, and the bundle then also carries the user id,
     * email and token. 4 means logged in and saved, and 0 covers every other outcome, including IO
     * or JSON errors.
     */
    private static Bundle loginWithEmail(Context context, String email, String emailCode) {
        Bundle bundle = new Bundle();
        try {
            String result = ApiService.requestEmailLogin(context, email,emailCode);
            switch (result) {
                case "email_not_found":
                    bundle.putInt("EXTRA_RESULT", 3);
                    return bundle;
                case "email_code_expired":
                    bundle.putInt("EXTRA_RESULT", 1);
                    return bundle;
                case "email_code_not_valid":
                    bundle.putInt("EXTRA_RESULT", 2);
                    return bundle;
                // Any other reply falls through and is parsed as the JSON login payload.
                default:
            }
            try {
                JSONObject jObject = new JSONObject(result);
                // A missing user_id or data throws JSONException and ends in result 0.
                // access_token is optional and defaults to an empty string.
                String userId = jObject.getString("user_id");
                String userData = jObject.getString("data");
                String accessToken = jObject.optString("access_token", "");
                if (StringUtils.isEmpty(userData)) {
                    bundle.putInt("EXTRA_RESULT", 5);
                    bundle.putString("EXTRA_USER_ID", userId);
                    bundle.putString("EXTRA_EMAIL", email);
                    bundle.putString("EXTRA_USER_ACCESS_TOKEN", accessToken);
                    return bundle;
                }
                // The data field is itself a JSON string, so it is parsed a second time to read
                // the name.
                jObject = new JSONObject(userData);
                String userName = jObject.getString("name");
                // The login is stored only when both id and token are non-empty; otherwise control
                // falls through to result 0.
                if (!userId.isEmpty() && !accessToken.isEmpty()) {
                    saveLogin(context, userId, email, userName, accessToken);
                    bundle.putInt("EXTRA_RESULT", 4);
                    return bundle;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        bundle.putInt("EXTRA_RESULT", 0);
        return bundle;
    }

    /**
     * Returns 2 for an invalid email without any network call, 1 only when the server replies
     * exactly "OK", and 0 for any other reply or an IOException.
     */
    private static int sendEmailCode(Context context, String email, boolean userHasNoAnswer) {
        if (!StringUtils.isValidEmail(email)) {
            return 2;
        }
        try {
            String serverResponse = ApiService.requestEmailCode(context, email, userHasNoAnswer);
            if (serverResponse.equals("OK")) {
                return 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Pages are synced for the user before the user is stored in the session.
     */
    private static void saveLogin(Context context, String userId, String email, String name, String accessToken) {
        AppStateManager.syncPages(context, userId);
        AppSession.getInstance(context).saveUser(userId, email, name, accessToken);
    }

    public static void resetSession(Context context) {
        AppSession session = AppSession.getInstance(context);
        session.clearUser();
        session.clearSession();
    }

    /**
     * The code is always requested with userHasNoAnswer set to false.
     */
    public static Single<Integer> sendEmailCodeAsync(Context context, final String email) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) {
                e.onSuccess(sendEmailCode(appContext, email, false));
            }
        });
    }

    /**
     * The page id returned by syncPageStates is discarded. Exceptions it throws reach subscribers
     * through onError, because subscribe declares throws Exception.
     */
    public static Single<Boolean> syncPageStatesAsync(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> e) throws Exception {
                syncPageStates(appContext);
                e.onSuccess(true);
            }
        });
    }

    /**
     * For each server entry, an unknown page is inserted locally and then created through
     * AppStateManager, while a known page only has its state updated. An empty reply or
     * "permission_denied" throws, and JSON and IO errors propagate as well.
     */
    public static String syncPageStates(Context context) throws Exception {
        Cursor cursor = null;
        String oldestPageId = null;
        try {
            String userId = AppSession.getInstance(context).getUserId();
            String serverResponse = ApiService.requestPageStates(context);
            if (StringUtils.isEmpty(serverResponse))
                throw new Exception();
            if (serverResponse.equals("permission_denied"))
                throw new Exception();
            JSONArray jsonArray = new JSONArray(serverResponse);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObject = jsonArray.getJSONObject(i);
                String pageId = jObject.getString("page_id");
                String state = jObject.getString("state");
                // A new cursor is opened on every iteration and closed at its end. The finally
                // block closes the last one if an exception left it open.
                cursor = PageTable.queryById(context, pageId);
                // The first array entry's id is the return value; for entries "a" then "b", "a" is
                // returned.
                if (i == 0) {
                    oldestPageId = pageId;
                }
                if (cursor.getCount() == 0) {
                    // create_date is read with getLong, so values outside int range are kept
                    // whole.
                    long createDate = jObject.getLong("create_date");
                    String type = jObject.getString("type");
                    // order arrives as a string and is parsed to a float; a malformed value throws
                    // NumberFormatException out of the method.
                    float order = Float.parseFloat(jObject.getString("order"));
                    // A missing visibility reads as 0.
                    int visibility = jObject.optInt("visibility");
                    String data = jObject.getString("data");
                    String ref = jObject.getString("ref");
                    long rowId = PageTable.insertPage(context, pageId, createDate, 0, type, "", order, visibility, data, ref, state, 0);
                    // The page is created only when the insert reported a positive row id.
                    if (rowId > 0)
                        AppStateManager.createPageIfMissing(context, pageId, userId);
                } else {
                    cursor.moveToFirst();
                    String oldState = cursor.getString(cursor.getColumnIndex("state"));
                    // The table is written only when the stored state differs from the server's.
                    if (!oldState.equals(state))
                        PageTable.updateState(context, pageId, state);
                }
                cursor.close();
            }
            // An empty array returns null rather than a page id.
            if (jsonArray.length() > 0) {
                return oldestPageId;
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    public static Single<Integer> saveAndVerifyAsync(Context context, final String userId, final String email, final String accessToken, final String userData) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) {
                e.onSuccess(saveAndVerify(appContext, userId, email, accessToken, userData));
            }
        });
    }

    /**
     * A userData string that is not valid JSON, or that lacks "name", fails before anything is
     * saved. The login is stored before userData is submitted, and any reply other than "ok", null
     * included, clears the user and session again.
     * Returns 0 only when the server accepted the data, and 1 on every failure.
     */
    private static int saveAndVerify(Context context, String userId, String email, String accessToken, String userData) {
        String name = "";
        try {
            JSONObject jObject = new JSONObject(userData);
            name = jObject.getString("name");

            // This check comes after JSON parsing, so malformed userData fails first; in both
            // cases nothing has been saved yet.
            if (userId.isEmpty() || accessToken.isEmpty())
                return 1;
            saveLogin(context, userId, email, name, accessToken);

            String result = ApiService.submitUserData(context, userData);
            if (result != null)
            {
                if(result.equals("ok"))
                {
                    return 0;
                }
            }
            resetSession(context);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            resetSession(context);
        }
        return 1;
    }

}
