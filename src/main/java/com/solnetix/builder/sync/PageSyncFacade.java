/*
 * Gives callers outside the sync package access to page operations. Every method except deleteApp
 * forwards directly to ApiService, and deleteApp holds the only local logic. It reads the page's
 * sync_state and then either marks the page DELETED locally (state 1) or asks the server to sync
 * it (states 0, 2 and 3). It reports the outcome as a small integer code.
 */
package com.solnetix.builder.sync;

import android.content.Context;
import android.database.Cursor;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.storage.PageTable;

import java.io.IOException;

public class PageSyncFacade {

	public static String downloadPage(Context context, String appId, String pageId) throws IOException {
		return ApiService.downloadPage(context, appId, pageId);
	}

	/**
	 * Return codes: 0 for a null id, an unknown state, a failed update, an empty or unexpected
	 * response, or an IOException; 1 when no row exists; 3 after a local DELETED mark; 4 after an
	 * "ok" response and sync_state set to 1; 2 when the server answers permission_denied.
	 */
	public static int deleteApp(Context context, String pageId) {
		if (pageId == null) return 0;

		Cursor cursor = null;
		try {
			cursor = PageTable.queryById(context, pageId);
			if (cursor.getCount() <= 0) {
				return 1;
			}

			cursor.moveToFirst();

			int syncState = cursor.getInt(cursor.getColumnIndex("sync_state"));
			// The cursor is closed as soon as the state is read, before any remote call; the
			// finally block checks isClosed before closing again.
			cursor.close();

			boolean delete = false;
			// State 1 is deleted locally; 0, 2 and 3 go to the server; any other state returns 0
			// with no change.
			switch (syncState) {
				case 1:
					delete = true;
					break;
				case 0:
				case 2:
				case 3:
					break;
				default:
					return 0;
			}

			if (delete) {
				if (PageTable.updateState(context, pageId, "DELETED") > 0) {
					// Clears the session if it holds the deleted page.
					AppSession session = AppSession.getInstance(context);
					if (pageId.equals(session.getAppId())) {
						session.clearSession();
					}

					return 3;

				} else {
					return 0;
				}
			} else {
				String response = ApiService.syncPage(context, pageId);
				if (StringUtils.isEmpty(response)) return 0;
				if (response.equals("ok")) {
					if (PageTable.updateSyncState(context, pageId, 1) > 0) {
						AppSession session = AppSession.getInstance(context);
						// After a successful server sync, a session holding this page has its
						// state reset rather than cleared.
						if (pageId.equals(session.getAppId())) {
							session.resetState();
						}

						return 4;
					} else {
						return 0;
					}
				} else if (!response.equals("permission_denied")) {
					return 0;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}

		return 2;
	}

	public static String createPage(Context context, String appId, String type) throws IOException {
		return ApiService.createPage(context, appId, type);
	}

	public static String fetchPageData(Context context, String appId, long timestamp) throws IOException {
		return ApiService.fetchPageData(context, appId, timestamp);
	}

	public static String getPageRecord(Context context, String pageId, String refId) throws IOException {
		return ApiService.getPageRecord(context, pageId, refId);
	}

	public static String fetchRemoteData(String appId, String data, int limit) throws IOException {
		return ApiService.fetchRemoteData(appId, data, limit);
	}

	public static String updatePage(Context context, String appId, String page) throws IOException {
		return ApiService.updatePage(context, appId, page);
	}
}
