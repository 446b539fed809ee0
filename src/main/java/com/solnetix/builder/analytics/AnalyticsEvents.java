/*
 * Records app usage in Firebase Analytics through static helpers that keep no state and can be
 * called in any order. Each helper gets the shared FirebaseAnalytics instance from the given
 * context and logs one fixed event name. A String argument is put into a Bundle under one key,
 * signUp and login send a fixed method value, and the rest pass null so the event has no
 * parameters. AppSession calls loadFontFail from a font callback, and websitePublished or
 * websitePublishedFail once a sync reports its result.
 */
package com.solnetix.builder.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Analytics events emitted by the app.
 */
public class AnalyticsEvents {
  /**
   * Opening the app list is logged under the event name "show_list_websites", which differs from
   * the method name.
   */
  public static void logAppListOpen(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("show_list_websites", null);
  }

  public static void logPreviewMode(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("show_preview", null);
  }

  /**
   * The error text is stored unchanged under the custom key "error", which billingFail,
   * loadFontFail and the other failure helpers also use.
   */
  public static void signInFail(Context context, String error) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString("error", error);
    analytics.logEvent("sign_in_fail", p);
  }

  /**
   * The method parameter is always "email", here and in login, whatever the caller, so every
   * sign-up is recorded as an email sign-up.
   */
  public static void signUp(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString("method", "email");
    analytics.logEvent("sign_up", p);
  }

  /**
   * Logged with no parameters, so it records only that the site was unpublished, not which one.
   */
  public static void logUnpublished(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("unpublish_website", null);
  }

  /**
   * The id goes under "item_category", not ITEM_ID; the same key is used by logEdit,
   * billingOk and the new-website events.
   */
  public static void updatePage(Context context, String contentType, String id) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    // contentType goes under the standard CONTENT_TYPE key, so this event carries two parameters.
    p.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
    p.putString("item_category", id);
    analytics.logEvent("update_page", p);
  }

  /**
   * An edit is logged as "update_website", a separate event from updatePage's "update_page".
   */
  public static void logEdit(Context context, String id) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString("item_category", id);
    analytics.logEvent("update_website", p);
  }

  /**
   * AppSession.refreshPublishState calls this when a sync ends in state 20; no parameters are
   * sent.
   */
  public static void websitePublished(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("website_published", null);
  }

  /**
   * AppSession passes the state 30 message number through String.valueOf, so error holds digits as
   * text, for example "12".
   */
  public static void websitePublishedFail(Context context, String error) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString("error", error);
    analytics.logEvent("website_published_fail", p);
  }

  /**
   * Only the content type is recorded here; addItemTemplate records the template under ITEM_ID.
   */
  public static void addItem(Context context, String contentType) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
    analytics.logEvent("add_item", p);
  }

  public static void addItemTemplate(Context context, String template) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString(FirebaseAnalytics.Param.ITEM_ID, template);
    analytics.logEvent("add_item_template", p);
  }

  /**
   * The template argument goes under CONTENT_TYPE, not ITEM_ID as in addItemTemplate.
   */
  public static void addPage(Context context, String template) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString(FirebaseAnalytics.Param.CONTENT_TYPE, template);
    analytics.logEvent("add_page", p);
  }

  public static void billingFail(Context context, String error) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString("error", error);
    analytics.logEvent("billing_fail", p);
  }

  /**
   * Paired with billingFail: success logs an id under "item_category", while failure logs error
   * text under "error".
   */
  public static void billingOk(Context context, String id) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString("item_category", id);
    analytics.logEvent("billing_ok", p);
  }

  public static void changeWebsite(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("change_website", null);
  }

  /**
   * A duplicate is logged as "copy_item", with the template under CONTENT_TYPE.
   */
  public static void itemDuplicated(Context context, String template) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString(FirebaseAnalytics.Param.CONTENT_TYPE, template);
    analytics.logEvent("copy_item", p);
  }

  /**
   * The moved item's page id goes under ITEM_ID.
   */
  public static void itemMoved(Context context, String id) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString(FirebaseAnalytics.Param.ITEM_ID, id);
    analytics.logEvent("move_item", p);
  }

  public static void copyWebsite(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("copy_website", null);
  }

  /**
   * Failure goes to "delete_website_fail"; logDeleted logs success as "delete_website_local".
   */
  public static void logDeleteError(Context context, String error) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString("error", error);
    analytics.logEvent("delete_website_fail", p);
  }

  public static void logDeleted(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("delete_website_local", null);
  }

  /**
   * The domain string itself is stored under CONTENT_TYPE, so reports group this event by domain.
   */
  public static void domainOpenWeb(Context context, String domain) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString(FirebaseAnalytics.Param.CONTENT_TYPE, domain);
    analytics.logEvent("domain_open_web", p);
  }

  public static void domainOwnShowIns(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("domain_own_show_ins", null);
  }

  /**
   * The verification result is stored as given under the custom key "res".
   */
  public static void domainOwnVerify(Context context, String res) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString("res", res);
    analytics.logEvent("domain_own_verify", p);
  }

  /**
   * The id goes under CONTENT_TYPE, unlike the new-website events, which put their id under
   * "item_category".
   */
  public static void downloadWebsite(Context context, String id) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString(FirebaseAnalytics.Param.CONTENT_TYPE, id);
    analytics.logEvent("download_website", p);
  }

  public static void helpClick(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("help_click", null);
  }

  /**
   * AppSession.loadFontInto calls this from onTypefaceRequestFailed with the numeric failure
   * reason converted to text.
   */
  public static void loadFontFail(Context context, String error) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString("error", error);
    analytics.logEvent("load_font_fail", p);
  }

  /**
   * Uses the same fixed "email" method as signUp, but under the event name "login".
   */
  public static void login(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString("method", "email");
    analytics.logEvent("login", p);
  }

  public static void logLogout(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("logout", null);
  }

  /**
   * The id goes under "item_category", the same key newWebsiteCreated uses, so both events carry
   * the id under one key.
   */
  public static void newWebsiteChooseTpl(Context context, String id) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString("item_category", id);
    analytics.logEvent("new_website_choose_tpl", p);
  }

  public static void newWebsiteClick(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("new_website_click", null);
  }

  public static void newWebsiteCreated(Context context, String id) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString("item_category", id);
    analytics.logEvent("new_website_created", p);
  }

  public static void newWebsiteShowTpl(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("new_website_show_tpl", null);
  }

  /**
   * newWebsiteStart, newWebsiteClick and newWebsiteShowTpl carry no parameters; only the choose
   * and created events carry an id.
   */
  public static void newWebsiteStart(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("new_website_start", null);
  }

  /**
   * origin records which screen started the publish; logMenuOpen uses the same key.
   */
  public static void publishClick(Context context, String origin) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString("origin", origin);
    analytics.logEvent("publish_click", p);
  }

  public static void showDomains(Context context) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("show_domains", null);
  }

  /**
   * The menu opening is logged as "show_item_menu", with the origin value stored unchanged.
   */
  public static void logMenuOpen(Context context, String origin) {
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Bundle p = new Bundle();
    p.putString("origin", origin);
    analytics.logEvent("show_item_menu", p);
  }
}
