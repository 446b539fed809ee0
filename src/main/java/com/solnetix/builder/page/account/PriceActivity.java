/*
 * Shows the monthly and yearly starter subscription prices read from the store, for display only,
 * with no purchase. onCreate calls reload, which shows the progress bar and calls queryPrices.
 * queryPrices connects a new BillingManager, asks for details of the two product ids and passes
 * them to showPrices; on failure it shows the error panel, whose retry calls reload again. The
 * store connection is ended after each answer, whether it succeeded or failed.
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
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solnetix.builder.lib.BillingManager;
import com.solnetix.wb.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PriceActivity extends AppCompatActivity {

    private ViewGroup contentView;
    private ViewGroup errorView;

    /**
     * Code 0, and any code without a case, give the generic message; 2 means the store query
     * failed. The retry listener is set again on each call.
     */
    private void showErrorState(int errorCode) {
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
        btnErrorRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    private View progressView;

    /**
     * Each card is added only when the store returned its id, so a partial answer shows fewer
     * cards instead of the error panel.
     */
    private void showPrices(HashMap<String, SkuDetails> productsById) {
        GridLayout grid = findViewById(R.id.grid);
        grid.removeAllViews();

        SkuDetails planStarterMonth = productsById.get("v4.starter.m");
        if (planStarterMonth != null) {
            addPriceItem(
                getString(R.string.monthly),
                formatPriceHtml(planStarterMonth.getPrice()),
                null,
                getString(R.string.cancel_anytime),
                grid
            );
        }

        SkuDetails planStarterYear = productsById.get("v4.starter.y");
        if (planStarterYear != null) {
            addPriceItem(
                getString(R.string.yearly),
                formatPriceHtml(formatMonthlyPrice(planStarterYear.getPriceAmountMicros(), planStarterYear.getPriceCurrencyCode())),
                getString(R.string.price_total, planStarterYear.getPrice()),
                getString(R.string.starter_monthly_msg),
                grid
            );
        }

        progressView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Divides the yearly price in micros by 12 and by one million, then floors the result. For
     * example, 59990000 micros gives 4.99916..., shown as 4.99 in a two-decimal currency. The
     * currency code must be one that Currency.getInstance knows.
     */
    private String formatMonthlyPrice(long priceMicros, String currency) {
        NumberFormat formater = NumberFormat.getCurrencyInstance(Locale.getDefault());
        formater.setRoundingMode(RoundingMode.FLOOR);
        formater.setCurrency(Currency.getInstance(currency));
        double priceMonthly = priceMicros / 12.0 / 1000000d;
        return formater.format(priceMonthly);
    }

    private CharSequence formatPriceHtml(String price) {
        return Html.fromHtml(getString(R.string.price_mo, price));
    }

    private void addPriceItem(
        CharSequence title,
        CharSequence value,
        CharSequence subTitle,
        CharSequence message,
        GridLayout grid
    ) {
        // Cards come from the billing item layout, and this code sets no click listener on them.
        View item = getLayoutInflater().inflate(R.layout.activity_billing_item, grid, false);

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
        grid.addView(item);
    }

    /**
     * Resets to the loading state, so a retry from the error panel starts from the progress bar.
     */
    private void reload() {
        progressView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        queryPrices();
    }

    private void queryPrices() {
        // A fresh manager is made for each query and not kept; the client connection is closed in
        // the response callback.
        BillingManager billingManager = new BillingManager(this);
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
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType("subs");
                client.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        // Code 0 is the billing library's OK; any other code, or a null list,
                        // shows error 2.
                        if (billingResult.getResponseCode() == 0 && list != null) {

                            HashMap<String, SkuDetails> productsById = new HashMap<>();
                            for (SkuDetails skuDetails : list) {
                                productsById.put(skuDetails.getSku(), skuDetails);
                            }
                            showPrices(productsById);
                        } else {
                            showErrorState(2);
                        }
                        // Runs in both branches after the views are updated, so the connection
                        // does not outlive this single query.
                        client.endConnection();
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price);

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
        // Called once the panels are found, since it changes their visibility.
        reload();
    }
}
