/*
 * Drives the price, billing and account screens through Robolectric with no Play Store connection,
 * checking that each shows its error panel, sells nothing and leaves the plan the server reports.
 * The sync rules are checked directly on BillingManager.checkSubscription, which is handed a
 * BillingClient subclass, Store, whose queryPurchases returns a fixed list and whose other calls
 * return null or do nothing. The sync helper turns the two callbacks into one string and waits
 * until one of them has fired, so every assertion reads a settled result. Sign-in state and the
 * server plan set earlier in a test are still in effect for its later sync calls, so the order of
 * steps in storeSubscriptionSyncRules matters.
 */
package com.solnetix.builder.page.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.item.app.appNew.AppNewActivity;
import com.solnetix.builder.lib.BillingManager;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.builder.page.sign.SignTestBase;
import com.solnetix.wb.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingTest extends SignTestBase {

    /** Without a Play Store the screen shows its error panel with retry, and no offers. */
    private static void assertUnavailable(Activity screen) {
        // The four checks together pin down the failed state: error panel shown, content hidden,
        // the generic error text, and an empty offer grid. A screen that filled the grid behind
        // the error panel would still fail here.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.divError).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.divContent).getVisibility());
        assertEquals(screen.getString(R.string.error), ((TextView) screen.findViewById(R.id.txtError)).getText().toString());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.grid)).getChildCount());
    }

    @Test
    public void pricesFromTheNewWebsiteScreenShowPlayUnavailable() throws Exception {
        // Built with setup() and with no website created, so the start leads to AppNewActivity,
        // where the price link lives.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppNewActivity appNew = openNext(main, AppNewActivity.class);
        appNew.findViewById(R.id.txtPrice).performClick();
        // The started intent is captured rather than followed, so the exact intent the price link
        // built is what opens PriceActivity below.
        Intent priceIntent = nextStarted(appNew);
        assertEquals(PriceActivity.class.getName(), priceIntent.getComponent().getClassName());

        PriceActivity prices = open(PriceActivity.class, priceIntent);
        assertUnavailable(prices);
        // Retry must not change the outcome while Play is unreachable: after settle, the same four
        // checks must still hold.
        prices.findViewById(R.id.btnErrorRetry).performClick();
        settle();
        assertUnavailable(prices);
    }

    @Test
    public void upgradeFromTheAccountScreenBuysNothing() throws Exception {
        signedIn("ana@example.org", "Ana");
        AccountActivity account = open(AccountActivity.class, new Intent(context, AccountActivity.class));
        // Waiting for divBilling keeps the upgrade tap from landing before the billing section is
        // shown.
        waitFor(() -> account.findViewById(R.id.divBilling).getVisibility() == View.VISIBLE);
        account.findViewById(R.id.btnUpgrade).performClick();
        Intent billingIntent = nextStarted(account);
        assertEquals(BillingActivity.class.getName(), billingIntent.getComponent().getClassName());

        BillingActivity billing = open(BillingActivity.class, billingIntent);
        assertUnavailable(billing);
        billing.findViewById(R.id.btnErrorRetry).performClick();
        settle();
        assertUnavailable(billing);
        // A purchase report the store can't confirm afterwards doesn't end the screen with success.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), null);
        settle();
        assertEquals(billing.getString(R.string.gogle_play_unavailable), ((TextView) billing.findViewById(R.id.txtError)).getText().toString());
        assertFalse(billing.isFinishing());

        // Backing out hands the billing screen's result to the account screen. The plan line still
        // reading Free plan shows that no purchase was recorded.
        billing.onBackPressed();
        returnResult(account, billing);
        waitFor(() -> account.findViewById(R.id.divBilling).getVisibility() == View.VISIBLE);
        assertEquals("Free plan", ((TextView) account.findViewById(R.id.txtPlanInfo)).getText().toString());
    }

    @Test
    public void planSyncAtStartLeavesTheServerPlan() throws Exception {
        // One website exists, so the start opens on it rather than on the new-website screen, and
        // the account action is reachable.
        AppStateManager.createAppWithData(context, "Bakery Site", 10);
        signedIn("ana@example.org", "Ana");
        // This server-side plan is what the account screen must still show after the failed Play
        // setup at start.
        server.setPlan("ana@example.org", "internal_w50", 3600);
        // The first AppSession of this start runs setupBilling; Play answers unavailable.
        MainActivity main = openMain();
        main.findViewById(R.id.actionAccount).performClick();
        AccountActivity account = openNext(main, AccountActivity.class);
        waitFor(() -> account.findViewById(R.id.divBilling).getVisibility() == View.VISIBLE);
        // The text differs from the Free plan line of the previous test, so the failed billing
        // setup did not replace the server plan.
        assertEquals("0 of 50 websites published", ((TextView) account.findViewById(R.id.txtPlanInfo)).getText().toString());
    }

    @Test
    public void storeSubscriptionSyncRules() throws Exception {
        // Each sync call gets its own Store, so a result depends only on the purchases listed, the
        // sign-in state and the server plan at that moment.
        BillingManager manager = new BillingManager(context);
        // Signed out: nothing is asked of the server.
        assertEquals("no plan", sync(manager, new Store()));

        signedIn("ana@example.org", "Ana");
        // Ten copies of a ten-digit run give a 120-character token, which passes the check
        // together with the GPA.1234-5678 order id. The next two cases each change one of these
        // fields.
        String token = String.join("", Collections.nCopies(12, "0123456789"));
        assertEquals("v4.starter.m", sync(manager, new Store(purchase("GPA.1234-5678", token))));
        // A purchase that fails the check is not sent.
        assertEquals("no plan", sync(manager, new Store(purchase("GPA.1234-5678", "short"))));
        // Same accepted token but an order id without the GPA. prefix: this is also reported as no
        // plan.
        assertEquals("no plan", sync(manager, new Store(purchase("12345678", token))));
        // No store purchase keeps a plan the server gave itself.
        server.setPlan("ana@example.org", "internal_w50", 3600);
        // An empty Store yields the server's internal_w50 through onPlan, not onNoPlan.
        assertEquals("internal_w50", sync(manager, new Store()));
    }

    private static Purchase purchase(String orderId, String token) throws Exception {
        // purchaseState 1 is Purchase.PurchaseState.PURCHASED. Only orderId and purchaseToken vary
        // between cases; productId is fixed to v4.starter.m, which is the plan an accepted sync
        // reports.
        JSONObject json = new JSONObject().put("orderId", orderId).put("productId", "v4.starter.m")
                .put("purchaseToken", token).put("purchaseState", 1);
        return new Purchase(json.toString(), "signature");
    }

    /** The plan checkSubscription reports, or "no plan". */
    private String sync(BillingManager manager, BillingClient store) throws Exception {
        // A one-element array gives the anonymous callback a writable holder, since it can only
        // capture effectively final locals. It stays null until a callback fires.
        String[] plan = new String[1];
        manager.checkSubscription(context, store, new BillingManager.PlanCallback() {
            @Override
            public void onPlan(String p) {
                plan[0] = p;
            }

            @Override
            public void onNoPlan() {
                plan[0] = "no plan";
            }
        });
        // The test waits here until onPlan or onNoPlan has written, so a sync that never calls
        // back stalls the test instead of returning null.
        waitFor(() -> plan[0] != null);
        return plan[0];
    }

    /** A Play Store that owns the given subscriptions and does nothing else. */
    private static class Store extends BillingClient {
        /**
         * Filled once in the constructor and returned from every queryPurchases call.
         */
        private final List<Purchase> purchases = new ArrayList<>();

        Store(Purchase... owned) {
            Collections.addAll(purchases, owned);
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String type) {
            // Code 0 is BillingResponseCode.OK, so every query reports success with the owned
            // list, including an empty one.
            return new Purchase.PurchasesResult(BillingResult.newBuilder().setResponseCode(0).build(), purchases);
        }

        /**
         * 2 is BillingClient.ConnectionState.CONNECTED; together with isReady returning true, the
         * client always reports itself connected.
         */
        @Override public int getConnectionState() { return 2; }
        /**
         * Only queryPurchases carries data; every other call returns null or does nothing.
         */
        @Override public BillingResult isFeatureSupported(String feature) { return null; }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return null; }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {}
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {}
        @Override public void endConnection() {}
        @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {}
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {}
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {}
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {}
        @Override public void startConnection(BillingClientStateListener listener) {}
        @Override public boolean isReady() { return true; }
    }
}
