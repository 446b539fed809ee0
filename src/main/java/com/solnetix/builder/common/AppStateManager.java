/*
 * Works out which app the current session should open, reports that app's state, and creates new
 * apps with their first pages in local storage. refreshAppState first runs resolveAppState, which
 * fills the session's app id if it is missing. It looks first at apps linked to the signed-in
 * user, then asks the server, and with no user falls back to app pages that no user is linked to
 * yet. Only when that step yields APP_OK does readAppState read the stored app row and refine the
 * state. createAppWithData needs its steps in a fixed order: app, then home page, then templates
 * page, because each later step takes an id produced by an earlier one.
 */
package com.solnetix.builder.common;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.item.app.app.AppJsonHelper;
import com.solnetix.builder.item.app.appNew.AppNewRequests;
import com.solnetix.builder.item.page.page.PageItemJson;
import com.solnetix.builder.storage.AppUserTable;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.builder.sync.EmailVerifier;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class AppStateManager {

	/**
	 * States returned by refreshAppState. APP_OK_UPD and APP_INITIAL_LOAD both mean a row whose
	 * sync_state is 0, 2 or 3, told apart by whether its timestamp is above zero. APP_ERROR also
	 * covers any sync_state value that readAppState does not map.
	 */
	public enum AppState {
		APP_OK,
		APP_OK_UPD,
		APP_NEW,
		APP_INITIAL_LOAD,
		APP_NOT_FOUND,
		APP_ERROR,
		APP_PERMISSION_DENIED,
		APP_DELETED
	}

	/**
	 * Resolve app state: find the app of the current session, of the current user
	 * or one that is not linked to any user yet
	 * @param ctx - Context
	 * @return AppState
	 */
	private static AppState resolveAppState(Context ctx) {

		// Stays APP_NEW when a signed-in user has no local app and the server returns null.
		AppState state = AppState.APP_NEW;
		AppSession appSession = AppSession.getInstance(ctx);
		String userId = appSession.getUserId();
		String appId = appSession.getAppId();
		// An app id already in the session skips every lookup and gives APP_OK, so refreshAppState
		// goes straight on to read that app's stored row.
		if (appId == null) {
			// Edit mode is switched on only on this path, where no app id is stored yet.
			appSession.setEditMode(true);
			// We have a user id
			if (userId != null) {
				ArrayList<PageEntry> apps = findAppsByName(ctx, userId);
				if (apps.size() > 0) {
					state = AppState.APP_OK;
					// findAppsByName prepends each row, so index 0 is the last matching row the
					// cursor returned.
					appId = apps.get(0).pageId;
					appSession.setAppId(appId);
				} else {
					// Ask the server for an existing app
					try {
						// If the server call throws, no app id is stored and the state becomes
						// APP_ERROR. A null reply leaves the state at APP_NEW.
						String serverApp = EmailVerifier.syncPageStates(ctx);
						if (serverApp != null) {
							state = AppState.APP_OK;
							appSession.setAppId(serverApp);
						}
					} catch (Exception e) {
						state = AppState.APP_ERROR;
					}
				}
			}
			// No user id yet
			else {
				// With no user id, the first non-deleted app page that has no AppUserTable link is
				// adopted as the session's app.
				ArrayList<PageEntry> unsynced = loadUnsyncedApps(ctx);
				if (unsynced.size() > 0) {
					state = AppState.APP_OK;
					appId = unsynced.get(0).pageId;
					appSession.setAppId(appId);
				} else {
					state = AppState.APP_NEW;
				}
			}
		} else {
			state = AppState.APP_OK;
		}
		return state;
	}

	/**
	 * Link every app page that has no user to the given user
	 * @param ctx - Context
	 * @param appId - String
	 */
	public static void syncPages(Context ctx, String appId) {
		// Walks every app page and links each one to appId through createPageIfMissing. The cursor
		// is closed in the finally block even if a row fails.
		Cursor c = PageTable.queryAppPages(ctx);
		try {
			while (c.moveToNext()) {
				String pageId = c.getString(c.getColumnIndex("page_id"));
				createPageIfMissing(ctx, pageId, appId);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static void createPageIfMissing(Context ctx, String pageId, String appId) {
		// A row is inserted only when the page has no app-user rows at all, so running syncPages
		// twice adds no duplicate links.
		if (!AppUserTable.hasAppUsers(ctx, pageId)) {
			AppUserTable.insertAppUser(ctx, pageId, appId);
		}
	}

	private static String createHomePage(Context ctx, String appId)
			throws Exception {
		String data = PageItemJson.buildPageJson("home", null, null, null, false, null);
		// The app id is passed as both business id and parent, so the home page hangs directly
		// under the app under the ref "home", at order 0 and not pinned.
		String pageId = createPage(ctx, appId, appId, "home", data, 0, false);
		return pageId;
	}

	private static void createTemplatesPage(Context ctx, String appId, String businessId)
			throws Exception {
		String data = PageItemJson.buildPageJson("templates", null, null, null, false, null);
		// The businessId parameter (the home page id when called from createAppWithData) is passed
		// as the parent, so the templates page sits under the home page. Passing true makes it
		// pinned.
		createPage(ctx, appId, businessId, "templates", data, 0, true);
	}

	/**
	 * Query local storage for apps linked to the given user
	 * @param ctx - Context
	 * @param email - String
	 * @return List of apps connected to the user
	 */
	public static ArrayList<PageEntry> findAppsByName(Context ctx, String email) {

		ArrayList<PageEntry> access_list = new ArrayList<>();
		// The parameter is used as the user id for the AppUserTable lookup. Each matching row's
		// appId is then looked up in PageTable.
		Cursor c = AppUserTable.queryByUserId(ctx, email);
		try {
			while (c.moveToNext()) {
				String appId = c.getString(c.getColumnIndex("appId"));
				Cursor pageCursor = PageTable.queryById(ctx, appId);
				if (pageCursor != null) {
					try {
						if (pageCursor.getCount() > 0) {
							pageCursor.moveToFirst();
							PageEntry page = PageHelper.fromCursor(pageCursor);
							// Deleted apps are left out of the result.
							if (!page.state.equals("DELETED")) {
								int sync_state = pageCursor.getInt(pageCursor.getColumnIndex("sync_state"));
								Bundle extras = new Bundle();
								// The row's sync_state is copied into the page's extras under
								// "EXTRA_SYNC_STATE" so callers can read it without another query.
								extras.putInt("EXTRA_SYNC_STATE", sync_state);
								page.extras = extras;
								access_list.add(0, page);
							}
						}
					} finally {
						pageCursor.close();
					}
				}
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}

		return access_list;

	}

	/**
	 * Returns the app pages that are not linked to any user
	 * @param ctx - Context
	 * @return List of PageEntry
	 */
	public static ArrayList<PageEntry> loadUnsyncedApps(Context ctx) {

		ArrayList<PageEntry> unsyncedApps = new ArrayList<>();

		Cursor c = PageTable.queryAppPages(ctx);
		try {
			while (c.moveToNext()) {
				String page_id = c.getString(c.getColumnIndex("page_id"));
				// Only pages with no app-user rows count as unsynced. Deleted ones are skipped,
				// and prepending reverses the cursor order.
				if (!AppUserTable.hasAppUsers(ctx, page_id)) {
					PageEntry entry = PageHelper.fromCursor(c);
					if (!entry.state.equals("DELETED")) {
						unsyncedApps.add(0, entry);
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return unsyncedApps;

	}

	/**
	 * Checks if app type is api
	 * @param type app type
	 * @return boolean
	 */
	public static boolean isApiType(String type) {
		return type != null && type.equals("api");
	}

	/**
	 * Resolves app state.
	 * Determines if page has been synced.
	 * @param ctx - Application context
	 * @return Application state object
	 */
	public static AppState refreshAppState(Context ctx) {
		AppState state = resolveAppState(ctx);
		// Other states, such as APP_NEW or APP_ERROR, are returned as they are, without reading
		// any page row.
		if (state == AppState.APP_OK) {
			state = readAppState(ctx);
		}
		return state;
	}

	/**
	 * Create the app page locally and return its id
	 * @param ctx Application context
	 */
	public static String createApp(Context ctx, String appType, String appName, int palIndex, JSONObject fileList)
			throws Exception {

		String pageId;
		String appData;
		String language = Locale.getDefault().getLanguage();
		// An empty locale language is sent as "en".
		if (StringUtils.isEmpty(language)) {
			// Default to English
			language = "en";
		}
		// -1 means no palette; any other index must give a palette of at least ten colours, since
		// indexes 0 to 9 are read.
		if (palIndex != -1) {
			String[] colors = ColorPalettes.paletteColors(palIndex);
			appData = AppNewRequests.buildAppParams(fileList, appName, language, colors[0],
					colors[1], colors[2], colors[3], colors[4],
					colors[5], colors[6], colors[7],
					colors[8], colors[9]);
		}
		else {
			appData = AppJsonHelper.putAppDetails(fileList, appName, null, language, null);
		}

		PageFlags flags = new PageFlags(0);
		// The app page is always marked shared. It has no parent and no ref.
		flags.setShared(true);
		PageEntry page = PageHelper.newPage(appType, "", 0, flags.getFlags(), appData, "", "");
		long pageInserted = PageHelper.insertPage(ctx, page);
		// An insert result of 0 is treated as failure and raises a plain Exception with no
		// message.
		if (pageInserted != 0) {
			pageId = page.pageId;
		}
		else {
			throw new Exception();
		}
		return pageId;
	}

	public static String createAppWithData(Context context, String appName, int palIndex) throws Exception {
		JSONObject fileList = new JSONObject();
		String appId = createApp(context, "APP", appName, palIndex, fileList);
		// If the home or templates step throws, for example because the ref already exists, the
		// app page created just before it stays in storage.
		String homeId = createHomePage(context, appId);
		createTemplatesPage(context, appId, homeId);
		return appId;
	}

	static String createPage(Context ctx, String businessId, String parentPage, String ref, String data, float order, boolean shared) throws Exception {

		// An empty or null businessId returns null without creating anything, so the home page of
		// an app with no id never gets created.
		if (StringUtils.isEmpty(businessId)) {
			// No app id, nothing to create
			return null;
		}
		PageFlags flags = new PageFlags(0);
		// Pages created here are always shared. Only a true shared argument also pins them.
		flags.setShared(true);
		if (shared) {
			flags.setPinned(true);
		}
		String pageRef = PageHelper.pageKey(businessId, ref);

		// The ref is built from businessId and ref, so a second "home" page for the same app
		// throws instead of inserting a duplicate.
		if (PageTable.hasPageWithRef(ctx, pageRef)) {
			throw new Exception();
		}

		PageEntry page = PageHelper.newPage("PAGE", parentPage, order, flags.getFlags(), data, pageRef, "");
		PageHelper.insertPage(ctx, page);

		return page.pageId;
	}

	/**
	 * Maps the session app's stored row to a state. For example, state "DELETED" gives
	 * APP_DELETED, and sync_state 1 gives APP_OK and copies the row's data into the session.
	 * sync_state 2 with timestamp 1700 gives APP_OK_UPD; sync_state 0 with timestamp 0 gives
	 * APP_INITIAL_LOAD.
	 */
	private static AppStateManager.AppState readAppState(Context ctx) {
		AppState state = AppState.APP_ERROR;
		AppSession appSession = AppSession.getInstance(ctx);
		String appId = appSession.getAppId();
		Cursor appCursor = PageTable.queryById(ctx, appId);
		try {
			if (appCursor != null && appCursor.getCount() > 0) {
				appCursor.moveToFirst();
				String appState = appCursor.getString(appCursor.getColumnIndex("state"));
				if ("DELETED".equals(appState)) {
					state = AppState.APP_DELETED;
				}
				else {
					int sync_state = appCursor.getInt(appCursor.getColumnIndex("sync_state"));
					String appData = appCursor.getString(appCursor.getColumnIndex("data"));
					if (sync_state == 1) {
						state = AppState.APP_OK;
						appSession.setSessionAppData(appData);
					} else if (sync_state == 0 || sync_state == 2 || sync_state == 3) {
						long timeCreated = appCursor.getLong(appCursor.getColumnIndex("timestamp"));
						if (timeCreated > 0) {
							state = AppState.APP_OK_UPD;
							appSession.setSessionAppData(appData);
						} else {
							state = AppState.APP_INITIAL_LOAD;
						}
					}
				}
			} else {
				// A null cursor or an empty result means the session's app id matches no stored
				// page.
				state = AppState.APP_NOT_FOUND;
			}
		} finally {
			if (appCursor != null) {
				appCursor.close();
			}
		}
		return state;
	}

}
