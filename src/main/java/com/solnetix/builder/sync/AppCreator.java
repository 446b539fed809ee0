/*
 * Builds a new local app from a server template and reports progress to an RxJava emitter.
 * createApp fetches the template, rejects an empty or marker response, and creates the app record
 * in state APP_CREATING. createItems then inserts the template's item tree depth-first as local
 * pages. Only after that is the app switched to type APP, given a page for the current user if one
 * is missing, and made the session's app. If the emitter is disposed, the insertion loop stops and
 * createApp returns before the type change and before onComplete.
 */
package com.solnetix.builder.sync;

import android.content.Context;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.PageSyncer;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.storage.PageTable;

import io.reactivex.ObservableEmitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCreator {

	/**
	 * A progress event whose type is the stage, emitted here in the order 0, 1, 2 (repeated), 3;
	 * progress is a percentage and is set only for type 2.
	 */
	public static class Progress {
		public int type;
		public int progress;

		Progress(int type) {
			this(type, 0);
		}

		Progress(int type, int progress) {
			this.type = type;
			this.progress = progress;
		}

	}

	/**
	 * Creates an app from a template and reports progress to the emitter.
	 * Throws if the template can't be loaded.
	 */
	public static void createApp(Context context,
								 ObservableEmitter<Progress> emitter, String name, int bundleId, String templateId) throws Exception {

		emitter.onNext(new Progress(0));

		String response = ApiService.fetchTemplate(context, templateId, 0L);
		// The template call can return marker strings instead of JSON; these, and an empty body,
		// are raised as an exception whose message is that string.
		if (StringUtils.isEmpty(response) || response.equals("permission_denied") ||
				response.equals("app_not_template") || response.equals("page_not_found")) {
			throw new Exception(response);
		}

		JSONObject json = new JSONObject(response);

		emitter.onNext(new Progress(1));

		// The data field holds JSON inside a string and is parsed separately; a missing field
		// becomes an empty object.
		JSONObject data = new JSONObject(json.optString("data", "{}"));

		String appId = AppStateManager.createApp(context, "APP_CREATING",
				name, bundleId, data);

		JSONArray items = json.getJSONArray("items");

		// The app itself is the root parent, and the whole tree shares weight 1 starting from
		// progress 0.
		createItems(context, emitter, appId, appId, items, 0, 1f, 0.0f);
		// If the subscriber has gone away, stop without marking the app as APP and without
		// completing.
		if (emitter.isDisposed()) return;

		PageTable.updateType(context, appId, "APP");

		AppSession session = AppSession.getInstance(context);
		String uid = session.getUserId();
		if (uid != null) {
			AppStateManager.createPageIfMissing(context, appId, uid);
		}

		session.setAppId(appId);

		emitter.onNext(new Progress(3));
		emitter.onComplete();
	}

	/**
	 * Inserts the template items and their children as local pages.
	 *
	 * @param parentWeight   Share of the total progress covered by this level.
	 * @param parentProgress Progress reached before this level.
	 */
	private static void createItems(Context context,
									ObservableEmitter<Progress> emitter,
									String appId,
									String parent,
									JSONArray items,
									int depth,
									float parentWeight,
									float parentProgress) throws JSONException {

		int len = items.length();
		// Each item gets an equal share of the parent's weight: 4 items under weight 0.5 get 0.125
		// each. An empty array makes len 0, but the loop then never runs.
		float weight = 1f / len * parentWeight;
		float progress = parentProgress;

		int i = 0;
		while (i < len && !emitter.isDisposed()) {

			JSONObject item = items.getJSONObject(i);
			String type = item.getString("type");
			String state = item.getString("state");

			// LIB_IMG items are skipped and add nothing to progress.
			if (type.equals("LIB_IMG")) {
				i++;
				continue;
			}

			JSONArray nextItems = null;
			// DELETED items are not inserted but still advance progress.
			if (!state.equals("DELETED")) {

				String ref = PageSyncer.toRecordData(type, appId, item.getString("ref"));
				PageEntry entry = PageHelper.newPage(type, parent, Float.parseFloat(item.getString("order")),
						item.getInt("visibility"), item.getString("data"), ref, state);

				long ret = PageTable.insertPage(context, entry.pageId, entry.createDate, entry.timestamp,
						entry.type, entry.parent, entry.order, entry.visibility, entry.data, entry.ref, entry.state,
						7);

				// Children are inserted only when this row was inserted, because they need its
				// pageId as their parent.
				if (ret > 0) {
					nextItems = item.optJSONArray("items");
					if (nextItems != null && nextItems.length() > 0) {
						// Children split this item's weight, starting from the progress reached
						// before this item.
						createItems(context, emitter, appId, entry.pageId, item.optJSONArray("items"),
								depth + 1, weight, progress);
					}
				} else {
					nextItems = null;
				}
			}

			// Progress advances after the subtree, so an item's event reports the point past all
			// its children; for example, 0.25 is sent as 25. Only items with children emit an
			// event.
			progress += weight;
			if (nextItems != null && nextItems.length() > 0) {
				emitter.onNext(new Progress(2, (int) (progress * 100)));
			}

			i++;
		}
	}
}
