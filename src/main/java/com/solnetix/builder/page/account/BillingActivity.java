/*
 * Lists store subscription plans and runs their purchase. onCreate calls reload, which connects a
 * BillingManager, fetches details for three subscription product ids, asks BillingManager for the
 * current plan and passes both to showPlans. Any failure along this chain shows the error panel,
 * whose retry starts the chain over. showPlans offers starter plans when getPlanMonths does not
 * know the current plan id, and otherwise an upgrade plus a contact-sales item. A tapped item
 * reconnects and launches the store purchase flow, replacing the current subscription when its
 * token is found; a successful update rechecks the plan and finishes with RESULT_OK. startPurchase
 * uses the billingManager field that loadProducts sets, and cards only appear after loadProducts
 * runs.
 */
package com.solnetix.builder.page.account;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.gridlayout.widget.GridLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solnetix.builder.AppSession;
import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.lib.BillingManager;
import com.solnetix.wb.R;

import io.reactivex.disposables.CompositeDisposable;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BillingActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Request code for starting this activity; AccountActivity compares against it in
     * onActivityResult to reload the plan.
     */
    static final int RC_BILLING = 34;

    private BillingManager billingManager;
    private CompositeDisposable disposables = new CompositeDisposable();

    private ViewGroup errorView;
    private ViewGroup contentView;
    private View progressView;
    /**
     * Product details keyed by product id from the latest successful query; the map is cleared
     * before each refill, so a reload drops ids the store no longer returns.
     */
    private HashMap<String, SkuDetails> productMap = new HashMap<>();

    /**
     * Inflates one plan card into the grid. The id "plan_more" marks the contact-sales card:
     * tapping it sends an email, and its skuDetails may be null. Tapping any other card starts a
     * purchase of skuDetails that replaces oldPlanId.
     */
    private void addProductItem(
        final String planId,
        CharSequence title, CharSequence value, CharSequence subTitle, CharSequence message,
        GridLayout grid, final String oldPlanId, final SkuDetails skuDetails) {

        View item = getLayoutInflater().inflate(R.layout.activity_billing_item, grid, false);
        ViewGroup btnItem = item.findViewById(R.id.btnItem);
        TextView itemTxtTitle = item.findViewById(R.id.itemTxtTitle);
        TextView itemTxtValue = item.findViewById(R.id.itemTxtValue);
        TextView itemTxtSubtitle = item.findViewById(R.id.itemTxtSubtitle);
        itemTxtTitle.setText(title);
        itemTxtValue.setText(value);
        // A null subtitle removes its view; a null message leaves the message view as the layout
        // sets it.
        if (subTitle != null) {
            itemTxtSubtitle.setText(subTitle);
        } else {
            itemTxtSubtitle.setVisibility(View.GONE);
        }
        if (message != null) {
            TextView itemTxtMsg = item.findViewById(R.id.itemTxtMsg);
            itemTxtMsg.setVisibility(View.VISIBLE);
            itemTxtMsg.setText(message);
        }
        btnItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!"plan_more".equals(planId)) {
                    startPurchase(oldPlanId, skuDetails);
                    return;
                }
                contactSales();
            }
        });
        grid.addView(item);
    }

    private void contactSales() {
        AppSession session = AppSession.getInstance(this);
        String email = "";
        // Only a signed-in user's email goes into the message; otherwise the format receives an
        // empty string.
        if (session.getUserId() != null) {
            email = session.getUserEmail();
        }
        String subject = getString(R.string.contact);
        String message = getString(R.string.contact_know_more, email);
        String[] to = new String[] { "contact@company.example" };
        StringUtils.sendEmail(this, to, subject, message);
    }

    private CharSequence formatPriceHtml(String price) {
        return Html.fromHtml(getString(R.string.price_mo, price));
    }

    /**
     * Maps a plan id to where it was paid: the five listed ids give "google", and any other id,
     * such as "v1.promo_alfa", gives "internal". A null id throws NullPointerException in the
     * string switch.
     */
    public static String getPaymentSource(String planId) {
        int res;
        switch (planId) {
            case "v4.starter.m": res = 0; break;
            case "v4.starter.y": res = 1; break;
            case "v4.w10.y": res = 2; break;
            case "v2.starter.y": res = 3; break;
            case "v2.w10.y": res = 4; break;
            default: res = -1;
        }
        switch (res) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return "google";
        }
        return "internal";
    }

    /**
     * Returns the number tied to a plan id, or 0 for any id not listed; showPlans reads 0 as
     * having no paid plan. The monthly and yearly v4 starter ids both give 3.
     */
    public static int getPlanMonths(String planId) {
        switch (planId) {
            case "v4.starter.m": case "v4.starter.y": return 3;
            case "v4.w10.y": return 12;
            case "v2.starter.y": return 3;
            case "v2.w10.y": return 12;
            case "v1.promo_alfa": return 2;
            case "internal_w50": return 50;
            default: return 0;
        }
    }

    private void reload() {
        // Resets to the loading state before querying, so a retry from the error panel starts from
        // the progress bar.
        progressView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        loadProducts();
    }

    private void loadProducts() {
        // Each load makes a new BillingManager and keeps it in the field, where startPurchase and
        // onPurchasesUpdated reuse it.
        billingManager = new BillingManager(this, this);

        billingManager.connect(new BillingManager.ConnectCallback() {
            @Override
            public void onError() {
                showErrorState(0);
            }

            @Override
            public void onConnected(final BillingClient client) {
                List<String> skuList = new ArrayList<> ();
                skuList.add("v4.starter.m");
                skuList.add("v4.starter.y");
                skuList.add("v4.w10.y");
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType("subs");

                client.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // Response code 0 is the billing library's OK; any other code, or a null
                        // list, is shown as error 2.
                        if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
                            productMap.clear();
                            for (SkuDetails skuDetails : skuDetailsList) {
                                productMap.put(skuDetails.getSku(), skuDetails);
                            }

                            // The current plan decides which cards to offer; finding none shows
                            // the generic error.
                            billingManager.checkSubscription(BillingActivity.this, client, new BillingManager.PlanCallback() {
                                @Override
                                public void onNoPlan() {
                                    showErrorState(0);
                                }

                                @Override
                                public void onPlan(String planId) {
                                    showPlans(planId, productMap);
                                }
                            });
                        } else {
                            showErrorState(2);
                        }
                    }
                });
            }
        });
    }

    private void startPurchase(final String planId, final SkuDetails skuDetails) {
        billingManager.connect(new BillingManager.ConnectCallback() {
            @Override
            public void onError() {
                showErrorState(2);
            }

            @Override
            public void onConnected(BillingClient client) {
                // Only a plan with the "google" source gets its purchase token looked up; for
                // other plans the id stays null and findPurchaseToken returns null at once. For
                // example, "v4.starter.m" is looked up, and "internal_w50" is not.
                String userId = null;
                if (getPaymentSource(planId).equals("google")) {
                    userId = planId;
                }
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                // The current plan is replaced by the new one. Billing 4 names it by the token of
                // its purchase, so a plan not bought on this store account is not replaced.
                String oldPurchaseToken = findPurchaseToken(client, userId);
                if (oldPurchaseToken != null) {
                    builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().
                        setOldSkuPurchaseToken(oldPurchaseToken).
                        build());
                }
                BillingFlowParams params = builder.
                    setSkuDetails(skuDetails).
                    build();
                // launchBillingFlow only opens the store's flow; the outcome arrives later in
                // onPurchasesUpdated. A non-zero code here means the flow could not start.
                int responseCode = client.launchBillingFlow(BillingActivity.this, params).getResponseCode();
                if (responseCode != 0) {
                    showErrorState(2);
                }
            }
        });
    }

    /**
     * Purchase token of the owned subscription with the given product id, or null when there is
     * none (or no id is given).
     */
    private static String findPurchaseToken(BillingClient client, String sku) {
        // Scans the subscription purchases the client reports, and the first purchase whose
        // product ids include sku wins.
        if (sku == null) return null;
        Purchase.PurchasesResult result = client.queryPurchases(BillingClient.SkuType.SUBS);
        if (result == null || result.getPurchasesList() == null) return null;
        for (Purchase purchase : result.getPurchasesList()) {
            if (purchase.getSkus().contains(sku)) return purchase.getPurchaseToken();
        }
        return null;
    }

    private void showErrorState(int errorCode) {
        // The code is logged to analytics as text before the message is chosen. Code 0, and any
        // code without a case, fall through to the generic message.
        AnalyticsEvents.billingFail(this, String.valueOf(errorCode));
        int msgRes;
        switch (errorCode) {
            case 1: msgRes = R.string.error_contacting_server; break;
            case 2: msgRes = R.string.gogle_play_unavailable; break;
            case 3: msgRes = R.string.google_play_no_subs; break;
            default: msgRes = R.string.error; break;
        }
        errorView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        TextView txtError = errorView.findViewById(R.id.txtError);
        txtError.setText(msgRes);
        Button btnErrorRetry = errorView.findViewById(R.id.btnErrorRetry);
        // Retry runs reload, which makes a fresh BillingManager and repeats the whole query.
        btnErrorRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    private void showPlans(
        String oldPlanId,
        HashMap<String, SkuDetails> productsById
    ) {
        // A value of 0 means the current id is not a listed plan, so the starter offer is shown;
        // any other value shows the upgrade offer.
        int oldPlanMonths = getPlanMonths(oldPlanId);
        TextView txtTitle = findViewById(R.id.txtTitle);
        TextView txtSubtitle = findViewById(R.id.txtSubtitle);
        GridLayout grid = findViewById(R.id.grid);
        // Cleared first so that repeated calls after a retry do not stack duplicate cards.
        grid.removeAllViews();

        if (oldPlanMonths == 0) {
            txtTitle.setText(R.string.billing_title_starter);
            txtSubtitle.setText(R.string.billing_subtitle_starter);
            SkuDetails planStarterMonth = productsById.get("v4.starter.m");
            if (planStarterMonth != null) {
                addProductItem(
                    planStarterMonth.getSku(),
                    getString(R.string.monthly),
                    formatPriceHtml(planStarterMonth.getPrice()),
                    null,
                    getString(R.string.cancel_anytime),
                    grid,
                    oldPlanId,
                    planStarterMonth
                );
            }

            SkuDetails planStarterYear = productsById.get("v4.starter.y");
            if (planStarterYear != null) {
                // The yearly card shows a per-month price derived from the yearly total, with the
                // full price as its subtitle.
                addProductItem(
                    planStarterYear.getSku(),
                    getString(R.string.yearly),
                    formatPriceHtml(formatMonthlyPrice(planStarterYear.getPriceAmountMicros(), planStarterYear.getPriceCurrencyCode())),
                    getString(R.string.price_total, planStarterYear.getPrice()),
                    getString(R.string.starter_monthly_msg),
                    grid,
                    oldPlanId,
                    planStarterYear
                );
            }
        } else {
            txtTitle.setText(R.string.billing_title_upgrade);
            // The subtitle format receives the plan number minus 2; for example, 12 gives 10 and 3
            // gives 1.
            txtSubtitle.setText(Html.fromHtml(getString(R.string.billing_subtitle_upgrade, oldPlanMonths-2)));
            // Values below 10, such as 3 for the starter ids, add the v4.w10.y card; 12 and 50
            // skip it, leaving only the contact card. The card is also left out when the store did
            // not return that id.
            if (oldPlanMonths < 10) {
                SkuDetails planStarterYear = productsById.get("v4.w10.y");
                if (planStarterYear != null) {
                    addProductItem(
                        planStarterYear.getSku(),
                        getString(R.string.n_websites, 10),
                        formatPriceHtml(formatMonthlyPrice(planStarterYear.getPriceAmountMicros(), planStarterYear.getPriceCurrencyCode())),
                        getString(R.string.price_total, planStarterYear.getPrice()),
                        null,
                        grid,
                        oldPlanId,
                        planStarterYear
                    );
                }
            }
            // This card has no product details; its "plan_more" id makes a tap open an email
            // instead of a purchase.
            addProductItem(
                "plan_more",
                getString(R.string.more_than_websites),
                getString(R.string.contact_us),
                null,
                null,
                grid,
                oldPlanId,
                null
            );
        }
        progressView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    private String formatMonthlyPrice(long priceMicros, String currency) {
        NumberFormat formater = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // FLOOR stops the shown monthly price from rounding up. For example, 119990000 micros
        // gives 119.99 / 12 = 9.99916..., shown as 9.99 in a two-decimal currency.
        formater.setRoundingMode(RoundingMode.FLOOR);
        // The store's currency code sets the symbol and decimal places, while the default locale
        // sets the layout; Currency.getInstance throws IllegalArgumentException for a code it does
        // not know.
        formater.setCurrency(Currency.getInstance(currency));
        double priceMonthly = priceMicros / 12.0 / 1000000d;
        return formater.format(priceMonthly);
    }

    public void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Only an OK result is acted on; other codes, such as a user cancelling, leave the screen
        // as it was.
        if (billingResult.getResponseCode() == 0) {
            progressView.setVisibility(View.VISIBLE);
            // The plan is checked again from the store, so the activity finishes only once it sees
            // a subscription; finding none shows the generic error.
            billingManager.connect(new BillingManager.ConnectCallback() {
                @Override
                public void onError() {
                    showErrorState(2);
                }

                @Override
                public void onConnected(BillingClient client) {
                    billingManager.checkSubscription(BillingActivity.this, client, new BillingManager.PlanCallback() {
                        @Override
                        public void onNoPlan() {
                            showErrorState(0);
                        }

                        @Override
                        public void onPlan(String planId) {
                            AnalyticsEvents.billingOk(BillingActivity.this, planId);
                            progressView.setVisibility(View.GONE);
                            finishWithSuccess();
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        progressView = findViewById(R.id.progressBarBilling);
        progressView.setVisibility(View.GONE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        contentView = findViewById(R.id.divContent);
        errorView = findViewById(R.id.divError);
        // reload runs after contentView and errorView are found, since it changes their
        // visibility.
        reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }
}
