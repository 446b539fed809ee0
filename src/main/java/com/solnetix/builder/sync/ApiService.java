/*
 * Maps each server operation to one static call. Most methods join name=value parameters with '&',
 * using ApiClient.encodeParam and formatLongParam for timestamps, and send them to a named
 * endpoint through the shared ApiClient instance, returning the response text. The endpoint string
 * passed to get or post is what picks the server action. A post also carries a body, which is an
 * empty string except in submitUserData and pushChanges. The final boolean is false for
 * email_check_user, email_sign, form_post, get_app_template and get_page_alias, and true for every
 * other get or post call here.
 */
package com.solnetix.builder.sync;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

class ApiService {

    /**
     * Posts app_id and domain to add_publish_domain with an empty body.
     */
    static String downloadPage(Context context, String appId, String domain) throws IOException {
        String params = ApiClient.encodeParam("app_id", appId)
                + "&" + ApiClient.encodeParam("domain", domain);
        return ApiClient.getInstance().post(context, "add_publish_domain", params, "", true);
    }

    static String fetchLicense(Context context, String appId) throws IOException {
        String params = ApiClient.encodeParam("app_id", appId);
        return ApiClient.getInstance().get(context, "can_publish_billing", params, true);
    }

    static String checkUpdates(Context context, String appId, long timestamp) throws IOException {
        String params = ApiClient.encodeParam("app_id", appId)
                + "&" + ApiClient.formatLongParam("timestamp", timestamp);
        return ApiClient.getInstance().get(context, "check_updates", params, true);
    }

    /**
     * Posts app_id alone to delete_app.
     */
    static String syncPage(Context context, String appId) throws IOException {
        String params = ApiClient.encodeParam("app_id", appId);
        return ApiClient.getInstance().post(context, "delete_app", params, "", true);
    }

    /**
     * Posts app_id and publish_id to delete_publish_domain.
     */
    static String createPage(Context context, String appId, String publishId) throws IOException {
        String params = ApiClient.encodeParam("app_id", appId)
                + "&" + ApiClient.encodeParam("publish_id", publishId);
        return ApiClient.getInstance().post(context, "delete_publish_domain", params, "", true);
    }

    static String requestEmailLogin(Context context, String email, String code) throws IOException {
        String params = ApiClient.encodeParam("email", email)
                + "&" + ApiClient.encodeParam("code", code);
        return ApiClient.getInstance().post(context, "email_check_user", params, "", false);
    }

    static String requestEmailCode(Context context, String email, boolean isAdmin) throws IOException {
        String params = ApiClient.encodeParam("email", email);
        // For admins, the flag_admin parameter is appended; otherwise it is left out entirely
        // rather than sent as false.
        if( isAdmin ) {
            params += "&" + ApiClient.encodeParam("flag_admin", "true");
        }
        return ApiClient.getInstance().post(context, "email_sign", params, "", false);
    }

    static String postForm(Context context, String formId, String values) throws IOException {
        String params = ApiClient.encodeParam("form_id", formId)
                + "&" + ApiClient.encodeParam("values", values);
        return ApiClient.getInstance().post(context, "form_post", params, "", false);
    }

    static String fetchPagesSince(Context context, String appId, long timestamp) throws IOException {
        String params = ApiClient.encodeParam("app_id", appId)
                + "&" + ApiClient.formatLongParam("timestamp", timestamp);
        return ApiClient.getInstance().get(context, "get_app_posts", params, true);
    }

    static String fetchTemplate(Context context, String appAlias, long timestamp) throws IOException {
        String params = ApiClient.encodeParam("app_alias", appAlias)
                + "&" + ApiClient.formatLongParam("timestamp", timestamp);
        return ApiClient.getInstance().get(context, "get_app_template", params, false);
    }

    static String requestPageStates(Context context) throws IOException {
        // This call and fetchConfig take no parameters, so null is passed in place of a query
        // string.
        return ApiClient.getInstance().get(context, "get_apps_user", null, true);
    }

    static String fetchConfig(Context context) throws IOException {
        return ApiClient.getInstance().get(context, "get_billing_info", null, true);
    }

    static String getInitialLoad(Context context, String appId) throws IOException {
        String params = ApiClient.encodeParam("app_id", appId);
        return ApiClient.getInstance().get(context, "get_initial_load", params, true);
    }

    static String fetchPageData(Context context, String appId, long timestamp) throws IOException {
        String params = ApiClient.encodeParam("app_id", appId)
                + "&" + ApiClient.formatLongParam("timestamp", timestamp);
        return ApiClient.getInstance().get(context, "get_list_publish", params, true);
    }

    static String fetchPagesByType(Context context, String appId, String pageAlias, long timestamp) throws IOException {
        // page_type is always sent as PAGE, ahead of app_id, page_alias and timestamp.
        String params = ApiClient.encodeParam("page_type", "PAGE")
                + "&" + ApiClient.encodeParam("app_id", appId)
                + "&" + ApiClient.encodeParam("page_alias", pageAlias)
                + "&" + ApiClient.formatLongParam("timestamp", timestamp);
        return ApiClient.getInstance().get(context, "get_page_alias", params, false);
    }

    static String getUpdates(Context context, String appId, long timestamp) throws IOException {
        String params = ApiClient.encodeParam("app_id", appId)
                + "&" + ApiClient.formatLongParam("timestamp", timestamp);
        return ApiClient.getInstance().get(context, "get_updates", params, true);
    }

    static String fetchSettings(Context context) throws IOException {
        // Posts to remove_plan with null parameters and an empty body.
        return ApiClient.getInstance().post(context, "remove_plan", null, "", true);
    }

    static String getPageRecord(Context context, String appId, String alias) throws IOException {
        String params = ApiClient.encodeParam("app_id", appId)
                + "&" + ApiClient.encodeParam("alias", alias);
        // Posts app_id and alias to save_publish_alias.
        return ApiClient.getInstance().post(context, "save_publish_alias", params, "", true);
    }

    static String fetchRemoteData(String scheme, String host, int port) throws IOException {
        // The URL is built from its parts with the fixed path /api/service_status. A port of -1
        // makes java.net.URL use the scheme's default port, and an unknown scheme throws
        // MalformedURLException, which is an IOException.
        URL url = new URL(scheme, host, port, "/api/service_status");
        return ApiClient.getInstance().execute(url, null, null);
    }

    static String fetchSetting(Context context, String plan, String planData) throws IOException {
        String params = ApiClient.encodeParam("plan", plan)
                + "&" + ApiClient.encodeParam("plan_data", planData);
        return ApiClient.getInstance().post(context, "set_plan_google", params, "", true);
    }

    static String pushChanges(Context context, String appId, String actionsJson) throws IOException {

        // Goes through HttpRequester's static methods rather than the ApiClient instance; app_id
        // travels as a parameter and actionsJson as the post body.
        String params = HttpRequester.encodeParam("app_id", appId);
        return HttpRequester.post(context, "sync_save", params, actionsJson, true);
    }

    static String submitUserData(Context context, String userData) throws IOException {
        // userData is the post body, with no query parameters.
        return ApiClient.getInstance().post(context, "update_user_data", null, userData, true);
    }

    static String updatePage(Context context, String appId, String publishId) throws IOException {
        String params = ApiClient.encodeParam("app_id", appId)
                + "&" + ApiClient.encodeParam("publish_id", publishId);
        // Posts app_id and publish_id to publish_domain_verify.
        return ApiClient.getInstance().post(context, "publish_domain_verify", params, "", true);
    }

}
