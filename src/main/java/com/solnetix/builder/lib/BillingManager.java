/*
 * Wraps a Play Billing client to connect, read the current subscription and reconcile it with the
 * plan cached in the server config. connect supplies the ready client that checkSubscription takes
 * as a parameter. checkSubscription passes the first subscription purchase to syncPlan, which asks
 * the server to update only when the plan differs. The resulting plan, or onNoPlan, goes to
 * PlanCallback on the main thread.
 */
package com.solnetix.builder.lib;

import android.annotation.SuppressLint;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.solnetix.builder.AppSession;
import com.solnetix.builder.sync.ServerRequests;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {
	public interface ConnectCallback {
		public void onConnected(BillingClient client);
		public void onError();
	}
	public interface PlanCallback {
		public void onPlan(String plan);
		public void onNoPlan();
	}
	private BillingClient billingClient;
	public BillingManager(Context context, PurchasesUpdatedListener listenerPurchaseUpdated) {
		BillingClient.Builder mbuilder = BillingClient.newBuilder(context)
			.setListener(listenerPurchaseUpdated)
			.enablePendingPurchases();

		billingClient = mbuilder.build();
	}

	/**
	 * Passes a listener that does nothing, so purchase updates reach no code.
	 */
	public BillingManager(Context context) {
		this(context, new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			}
		});
	}

	/**
	 * A purchase passes only with a non-null order id containing a dash and a non-null token of at
	 * least 100 characters. Anything else makes syncPlan fail.
	 */
	private boolean isValidPurchase(String orderId, String token) {
		return orderId != null &&
				token != null &&
				token.length() >= 100 &&
				orderId.contains("-");
	}

	@SuppressLint("CheckResult")
	private void syncPlan(final Context context, Purchase purchase, final PlanCallback callback) {
		final AppSession appSession = AppSession.getInstance(context);
		// Only the first SKU of the purchase is used; a null purchase stands for the plan
		// "no_plan".
		final String plan = purchase == null ? "no_plan" : purchase.getSkus().get(0);

		// Without a user id in AppSession, nothing is loaded or sent and the callback gets
		// onNoPlan at once, on the calling thread.
		if (appSession.getUserId() == null) {
			callback.onNoPlan();
			return;
		}

		final Purchase _purchase = purchase;

		Single.create(new SingleOnSubscribe<String>() {
				@Override
				public void subscribe(SingleEmitter<String> emitter) throws IOException, IllegalAccessException, JSONException {
					String savedConfig = ServerRequests.loadConfig(context);
					boolean shouldSync = false;
					String cachedPlan = "no_plan";
					String cachedType = "internal";

					// A saved config that is null or the literal "no_plan" keeps the defaults,
					// plan "no_plan" and type "internal".
					if (savedConfig != null && !savedConfig.equals("no_plan")) {
						JSONObject jconfig = new JSONObject(savedConfig);
						cachedPlan = jconfig.optString("plan", "no_plan");
						cachedType = jconfig.optString("type", "internal");
					}

					if (!plan.equals(cachedPlan) && // plan changed, unless there is none and the cached one is internal
						!("no_plan".equals(plan) && "internal".equals(cachedType))) {
						// For example, store plan "pro" against cached "no_plan" syncs. Store
						// "no_plan" against cached "pro" of type "internal" does not sync, and
						// "pro" is reported. The same case with any other type syncs.
						shouldSync = true;
					}

					if (shouldSync) {
						String response;
						if (!"no_plan".equals(plan)) {
							if (!isValidPurchase(_purchase.getOrderId(), _purchase.getPurchaseToken()))
								throw new IllegalAccessException();
							response = ServerRequests.loadSetting(context, plan, _purchase.getOriginalJson());
						} else {
							response = ServerRequests.loadSettings(context);
						}
						// Any answer but "ok", an invalid purchase, or an exception from the loads
						// or the JSON parsing ends in the error consumer, which reports onNoPlan.
						if (!"ok".equals(response)) throw new IllegalAccessException();
						emitter.onSuccess(plan);
					} else {
						emitter.onSuccess(cachedPlan);
					}
				}
			})
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Consumer<String>() {
				public void accept(String plan) {
					callback.onPlan(plan);
				}
			}, new Consumer<Throwable>() {
				@Override
				public void accept(Throwable throwable) {
					callback.onNoPlan();
				}
			});
	}


	private Purchase findFirstPurchase(List<Purchase> purchases) {
		if (purchases != null && purchases.size() > 0) {
			return purchases.get(0);
		}
		return null;
	}

	public void checkSubscription(final Context context, BillingClient billingClient, final PlanCallback callback) {
		final Context appContext = context.getApplicationContext();

		// Uses the client passed in rather than the field, and queries only subscription
		// purchases.
		Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

		if (result != null) {
			syncPlan(appContext, findFirstPurchase(result.getPurchasesList()), callback);
			return;
		}

		callback.onNoPlan();
	}

	public void connect(final ConnectCallback callback) {
		final BillingClientStateListener onConnectionDone = new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Any response code other than OK goes to onError.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					callback.onConnected(billingClient);
				} else {
					callback.onError();
				}
			}
			@Override
			public void onBillingServiceDisconnected() {}
		};

		// A client that is already ready is reported at once on the calling thread, with no new
		// connection.
		if (!billingClient.isReady()) {
			billingClient.startConnection(onConnectionDone);
		} else {
			callback.onConnected(billingClient);
		}
	}
}
