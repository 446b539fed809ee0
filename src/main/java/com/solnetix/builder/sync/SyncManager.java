/*
 * Runs a full sync of one app on an RxJava io thread and delivers each step as a SyncEvent on the
 * main thread. startSync first calls checkLicense, which checks the license and then server
 * changes, and stops if either fails. syncAll then walks the app's page tree from the root. It
 * turns each page's sync_state into actions through PageActionBuilder and queues uploads of
 * library images. It pushes all actions in one call and, once the server returns a timestamp,
 * applies them to the local table. Finally it polls pending image uploads for up to 300 seconds
 * and emits the result of getSyncStatus. The S3 bucket name is cached in a static field after its
 * first read.
 */
package com.solnetix.builder.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.solnetix.builder.common.PageActionBuilder;
import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.common.PageHelper;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.storage.PageTable;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {

	/**
	 * Read once from resources by getBucket.
	 */
	private static String bucket;

	/**
	 * Checks the app's license and for changes on the server, emitting error events on failure.
	 */
	private static boolean checkLicense(Context context,
										String appId,
										ObservableEmitter<SyncEvent> emitter) throws IOException, JSONException {
		String response = ApiService.fetchLicense(context, appId);

		JSONObject json = new JSONObject(response);
		// A missing res reads as an empty string and ends in the last branch, code 10.
		String res = json.optString("res");
		if (res.equals("true")) {
			String plan = json.optString("plan");
			if (com.solnetix.builder.common.FreeTrialChecker.isFreeTrial(plan)) {
				int secsToExpire = json.optInt("secs_to_expire");
				if (secsToExpire > 0) {
					emitter.onNext(new SyncEvent(11,
							StringUtils.toDays(secsToExpire)));
				}
			}

			// Checks for changes on the server only if valid license.
			int errorCode = FontRepository.checkUpdates(context, appId);
			if (errorCode == 0) {
				return true;
			} else {
				emitter.onNext(new SyncEvent(30, 3));
			}
		} else {
			if ("false_no_plan".equals(res)) {
				emitter.onNext(new SyncEvent(30, 13));
				emitter.onNext(new SyncEvent(30, 11));
			} else if ("false_expired".equals(res)) {
				emitter.onNext(new SyncEvent(30, 12));
			} else {
				emitter.onNext(new SyncEvent(30, 10));
			}
		}

		return false;
	}

	/**
	 * An empty response, permission_denied, or any res other than "ok" throws
	 * IllegalAccessException, which startSync reports as event 30 with code 1. A missing res or
	 * timestamp throws JSONException instead.
	 */
	private static long parseTimestamp(String response) throws IllegalAccessException, JSONException {
		if (StringUtils.isEmpty(response) ||
				response.equals("permission_denied")) {
			throw new IllegalAccessException();
		} else {
			JSONObject json = new JSONObject(response);
			if (json.getString("res").equals("ok")) {
				return json.getLong("timestamp");
			} else {
				throw new IllegalAccessException();
			}
		}
	}

	/**
	 * Uploads the image file referenced by a LIB_IMG entry.
	 */
	private static void uploadLibImage(Context context,
									   String appId,
									   PageEntry entry,
									   com.solnetix.builder.lib.S3Uploader uploader) {
		// Only LIB_IMG entries that have a non-empty filename trigger an upload.
		if (entry.type.equals("LIB_IMG")) {
			JSONObject data = entry.getDataJson();
			String filename = data.optString("filename");
			if (!StringUtils.isEmpty(filename)) {
				uploadImage(context, appId, filename, uploader);
			}
		}
	}

	/**
	 * Queues a delete for each direct child of parent. It recurses first into shared children, so
	 * their descendants are queued before them. Children whose sync_state PageTable does not call
	 * syncable get addDelete; the others get addDeleteNoSync. Children of non-shared pages are not
	 * visited.
	 */
	private static void collectPages(Context context,
									 String parent,
									 PageActionBuilder builder) {

		Cursor cursor = PageTable.queryByParent(context, parent);

		try {
			while (cursor.moveToNext()) {
				PageEntry entry = PageHelper.fromCursor(cursor);
				int syncState = cursor.getInt(cursor.getColumnIndex("sync_state"));

				if (entry.getPageFlags().isShared()) {
					collectPages(context, entry.pageId, builder);
				}

				if (!PageTable.isSyncableType(syncState)) {
					builder.addDelete(entry.pageId);
				} else {
					builder.addDeleteNoSync(entry.pageId);
				}
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Returns the sync event that matches the page's current sync state.
	 */
	public static SyncEvent getSyncStatus(Context context, String pageId, com.solnetix.builder.lib.S3Uploader uploader) {
		Cursor cursor = null;
		try {
			cursor = PageTable.queryById(context, pageId);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				int syncState = cursor.getInt(cursor.getColumnIndex("sync_state"));

				if (syncState == 0 &&
						!uploader.hasPendingUploads(context)) {
					return new SyncEvent(1);
				}

				if (syncState == 1) {
					return new SyncEvent(3);
				} else {
					return new SyncEvent(2);
				}
			}

			return new SyncEvent(30, 0);

		} finally {
			if (cursor != null) cursor.close();
		}
	}

	private static String getBucket(Context context) {
		if (bucket == null) {
			bucket = context.getResources().getString(R.string.AWS_S3_BUCKET);
		}

		return bucket;
	}

	/**
	 * Returns the ids of direct children only; a null pageId gives an empty list without a query.
	 */
	private static ArrayList<String> getPageIds(Context context, String pageId) {
		ArrayList<String> pageIds = new ArrayList<>();
		Cursor cursor = null;
		if (pageId != null) {
			try {
				cursor = PageTable.queryIdsByParent(context, pageId);

				int columnIndex = cursor.getColumnIndex("page_id");

				while (cursor.moveToNext()) {
					String id = cursor.getString(columnIndex);
					pageIds.add(id);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return pageIds;
	}

	private static void syncAll(Context context,
								String appId,
								ObservableEmitter<SyncEvent> emitter,
								com.solnetix.builder.lib.S3Uploader uploader) throws IOException, IllegalAccessException, JSONException {
		PageActionBuilder builder = new PageActionBuilder();

		// The root is the app itself at depth 0, with full weight 1 and progress 0.
		collectPageTree(context, emitter, appId, appId, 0, 1, 0, uploader, builder);

		// Nothing is sent when no page needs an action, so local timestamps stay unchanged.
		if (builder.actions.size() > 0) {
			// Pushes changes to server.
			String response = ApiService.pushChanges(context, appId, builder.build());

			// Confirms local changes.
			long ts = parseTimestamp(response);

			// Local rows change only after the server confirms; if parseTimestamp throws, every
			// row keeps its sync_state.
			applyChanges(context, builder, ts);
		}
	}

	/**
	 * Collects sync actions for the page and its children.
	 */
	private static void collectPageTree(Context context,
										ObservableEmitter<SyncEvent> emitter,
										String appId,
										String pageId,
										int depth,
										float percent,
										float progress,
										com.solnetix.builder.lib.S3Uploader uploader,
										PageActionBuilder builder) {
		Cursor cursor = null;
		try {
			cursor = PageTable.queryById(context, pageId);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				PageEntry entry = PageHelper.fromCursor(cursor);
				int syncState = cursor.getInt(cursor.getColumnIndex("sync_state"));
				// Closed before recursing, so this level does not hold its cursor while children
				// are queried; the finally block skips it once closed.
				cursor.close();


				// State 3 only refreshes the timestamp; states 4 and 5 queue the child list for
				// deletion before the page itself; states 1, 2 and 7 save the entry, and only
				// state 1 also uploads a library image; other states add nothing.
				switch (syncState) {
					case 3: {
						builder.addUpdateTimestamp(pageId);
						break;
					}
					case 4: {
						collectPages(context, pageId, builder);
						builder.addDelete(pageId);
						break;
					}
					case 5: {
						collectPages(context, pageId, builder);
						builder.addDeleteNoSync(pageId);
						break;
					}
					case 2: {
						builder.addSave(entry);
						break;
					}
					case 1: {
						builder.addSave(entry);

						// Uploads library images.
						uploadLibImage(context, appId, entry, uploader);
						break;
					}
					case 7: {
						builder.addSave(entry);
						break;
					}
					default:
						break;
				}

				// Children are walked only for states 1, 2, 3 and 7 on shared pages; states 4 and
				// 5 have already queued their children through collectPages.
				switch (syncState) {
					case 3:
					case 2:
					case 1:
					case 7:
						if (entry.getPageFlags().isShared()) {
							ArrayList<String> childIds = getPageIds(context, pageId);
							int count = childIds.size();
							// Each child gets an equal share: percent 0.5 with 4 children gives
							// 0.125 each, advancing progress by that much after each subtree. With
							// no children the loop does not run.
							percent *= (1f / count);
							for (int i = 0; i < count; i++) {
								String childId = childIds.get(i);
								collectPageTree(context, emitter, appId, childId,
										depth + 1, percent, progress, uploader, builder);
								progress += percent;
							}

							// Events go out only for depths 0 to 5, after all of the page's
							// children, with the 0 to 1 fraction scaled to a percentage.
							if (depth <= 5) {
								emitter.onNext(new SyncEvent(12, (int) (progress * 100)));
							}
						}
						break;
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
	}

	/**
	 * The Disposable returned by subscribe is dropped, so the caller keeps no handle to the
	 * running sync.
	 */
	@SuppressLint("CheckResult")
	public static void startSync(final Context context,
								 final String appId,
								 final com.solnetix.builder.lib.S3Uploader uploader,
								 Consumer<SyncEvent> consumer) {

		// The background task uses the application context rather than the caller's context, which
		// may be an activity.
		final Context appContext = context.getApplicationContext();

		Observable.create(new ObservableOnSubscribe<SyncEvent>() {
			@Override
			public void subscribe(ObservableEmitter<SyncEvent> emitter) {
				try {
					emitter.onNext(new SyncEvent(10));

					// A failed license check completes normally after its own error events.
					if (!checkLicense(appContext, appId, emitter)) {
						emitter.onComplete();
						return;
					}

					syncAll(appContext, appId, emitter, uploader);

					emitter.onNext(new SyncEvent(13));

					// Waits up to 300 seconds for pending image uploads.
					if (uploader.hasPendingUploads(appContext)) {
						emitter.onNext(new SyncEvent(14));

						int elapsed = 0;
						int interval = 2;

						// Polls every 2 seconds; after 300 elapsed seconds (150 checks) it emits
						// event 30 with code 2 and stops waiting.
						while (uploader.hasPendingUploads(appContext)) {
							if (elapsed < 300) {
								sleepSeconds(interval);
								elapsed += interval;
							} else {
								emitter.onNext(new SyncEvent(30, 2));
								break;
							}
						}
					}

					emitter.onNext(new SyncEvent(20));

					emitter.onNext(getSyncStatus(appContext, appId, uploader));
				} catch (IllegalAccessException e) {
					emitter.onNext(new SyncEvent(30, 1));
				} catch (JSONException | IOException e) {
					emitter.onNext(new SyncEvent(30, 0));
				}
				emitter.onComplete();
			}
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(consumer, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) {
						Crashlytics.logException(throwable);
					}
				});
	}

	/**
	 * An interrupt is printed and swallowed, so the polling loop keeps going.
	 */
	private static void sleepSeconds(int secs) {
		try {
			Thread.sleep(secs * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the confirmed actions to the local pages.
	 */
	private static void applyChanges(Context context,
									 PageActionBuilder builder, long millis) {

		// Each action is a pair of action name and page id. SAVE and UPDATE_TIMESTAMP pass 0 and
		// the server timestamp to the table; both delete kinds remove the row; unknown names are
		// ignored.
		for (int i = 0; i < builder.actions.size(); i++) {
			String action = builder.actions.get(i)[0];
			String pageId = builder.actions.get(i)[1];
			switch (action) {
				case "SAVE":
				case "UPDATE_TIMESTAMP":
					PageTable.updateTimestampAndSyncState(context, pageId,
							0, millis);
					break;
				case "DELETE":
				case "DELETE_NOSYNC":
					PageTable.deletePage(context, pageId);
					break;
			}

		}
	}

	/**
	 * Uploads the image file to the S3 bucket under the app's folder.
	 */
	private static void uploadImage(final Context context,
									String appId,
									final String filename,
									com.solnetix.builder.lib.S3Uploader uploader) {
		// The file is read from the app's external Pictures folder under the key "appId/filename",
		// for example "a1/logo.png".
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename);
		String key = appId + "/" + filename;

		ObjectMetadata myObjectMetadata = new ObjectMetadata();
		// 31536000 seconds is 365 days.
		myObjectMetadata.setCacheControl("public, max-age=31536000"); // Cache control header.

		// Failures reach only the log and Crashlytics, not the sync emitter, which observes
		// uploads solely through hasPendingUploads.
		uploader.uploadWithMetadata(context,
				getBucket(context),
				key,
				file,
				myObjectMetadata)
				.setTransferListener(new TransferListener() {

					@Override
					public void onStateChanged(int id,
											   TransferState state) {
						if (state == TransferState.FAILED) {
							Log.e("IMAGE UPLOAD ", "FAILED * FILE: " + filename);
						}
					}

					@Override
					public void onProgressChanged(int id,
												  long bytesCurrent,
												  long bytesTotal) {

					}

					@Override
					public void onError(int id, Exception ex) {
						Crashlytics.logException(ex);

						Log.e("IMAGE UPLOAD", "EXCEPTION * FILE: " + filename);
					}
				});
	}

	/**
	 * state holds the event code, and message holds a value whose meaning depends on it, such as
	 * an error code under 30 or a percentage under 12.
	 */
	public static class SyncEvent {

		public int state;
		public int message;

		public SyncEvent(int type) {
			this(type, 0);
		}

		SyncEvent(int type, int value) {
			this.state = type;
			this.message = value;
		}

	}
}
