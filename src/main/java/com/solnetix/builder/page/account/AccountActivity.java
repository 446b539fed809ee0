/*
 * Shows the account screen: the sign-in state, a help link that opens an email, and the user's
 * billing plan. onCreate hides the plan, progress and error panels, then calls loadBillingInfo.
 * That method fetches a JSON config on an IO thread and passes it on the main thread to
 * showPlanFromJson, which picks the free, trial or paid renderer, or the error panel with a retry.
 * Upgrade buttons open BillingActivity when the user is signed in, and returning from it reloads
 * the plan. Sign-in, account creation and sign-out are not done here: the activity finishes with a
 * result code and leaves them to its caller.
 */
package com.solnetix.builder.page.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.com.ConfirmDialogHelper;
import com.solnetix.builder.common.FreeTrialChecker;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.sync.ServerRequests;
import com.solnetix.wb.R;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity {

    /**
     * Result codes that signIn and logout pass to setResult, so the starting activity can tell
     * which account action the user chose; 2 is also used when an upgrade needs an account first.
     */
    private static final int RC_SIGNIN = 1;
    private static final int RC_CREATE_ACCOUNT = 2;
    private static final int RC_SIGNOUT = 3;

    private View planView;
    private View progressView;
    private View errorView;
    /**
     * Holds the running config request so onDestroy can cancel it; each loadBillingInfo call
     * replaces it.
     */
    private Disposable loadDisposable;

    public void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from BillingActivity reloads the plan, whatever its result code, because a
        // purchase there may have changed it.
        if (requestCode == BillingActivity.RC_BILLING) {
            loadBillingInfo();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        //help/contact widget
        ViewGroup divHelp = findViewById(R.id.divHelp);
        divHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsEvents.helpClick(AccountActivity.this);
                AppSession session = AppSession.getInstance(v.getContext());
                // The subject gets the name and email suffix only when signed in; otherwise the
                // format receives an empty suffix.
                String userInfo = "";
                if (session.getUserId() != null) {
                    userInfo = " - " + session.getUserName() + " / " + session.getUserEmail();
                }
                String subj = getResources().getString(R.string.need_help_subject, userInfo);
                String[] to = new String[] { "help@company.example" };
                StringUtils.sendEmail(v.getContext(), to, subj, null);
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // showSignInState reads only the session and its own views, so it can run before the
        // billing panels are looked up below.
        showSignInState();

        progressView = findViewById(R.id.progressBarBilling);
        progressView.setVisibility(View.GONE);

        planView = findViewById(R.id.divBilling);
        planView.setVisibility(View.GONE);

        errorView = findViewById(R.id.divBillingError);
        errorView.setVisibility(View.GONE);

        // Runs after all three panels are found, since loadBillingInfo and its callbacks switch
        // their visibility.
        loadBillingInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops a pending request from delivering its result to the views of a destroyed
        // activity.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
    }

    /**
     * Maps the config string to one panel. Empty gives the error panel, and so does text for which
     * StringUtils.parseJson returns null. The literal "no_plan", or an object without a "plan"
     * field, gives the free plan. For example, {"plan":"x","qtd_plan":5,"published":2}, with x not
     * a trial, shows the paid info with 2 and 5; missing numbers become 0.
     */
    private void showPlanFromJson(String planJson) {
        planView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        if (StringUtils.isEmpty(planJson)) {
            showBillingError();
            return;
        }
        if ("no_plan".equals(planJson)) {
            showFreePlan();
            return;
        }
        JSONObject planObj = StringUtils.parseJson(planJson);
        if (planObj == null) {
            showBillingError();
            return;
        }

        String plan = planObj.optString("plan", "no_plan");
        if (plan.equals("no_plan")) {
            showFreePlan();
        } else if (FreeTrialChecker.isFreeTrial(plan)) {
            // A missing "secs_to_expire" becomes 0, which showTrialInfo treats as an ended trial.
            showTrialInfo(
                planObj.optBoolean("is_expired"),
                planObj.optInt("secs_to_expire", 0)
            );
        } else {
            showPlanInfo(
                planObj.optInt("qtd_plan", 0),
                planObj.optInt("published", 0)
            );
        }
    }

    private void showBillingError() {
        planView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        // The retry listener is set each time the error shows; a retry restarts the whole load,
        // progress bar included.
        Button btnBillingRetry = errorView.findViewById(R.id.btnBillingRetry);
        btnBillingRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBillingInfo();
            }
        });
        errorView.setVisibility(View.VISIBLE);
    }

    private void showFreePlan() {
        TextView txtPlanInfo = planView.findViewById(R.id.txtPlanInfo);
        Button btnUpgrade = planView.findViewById(R.id.btnUpgrade);
        txtPlanInfo.setText(R.string.free_plan);
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBilling();
            }
        });
        planView.setVisibility(View.VISIBLE);
    }

    private void showPlanInfo(int qtdPlan, int published) {
        TextView txtPlanInfo = planView.findViewById(R.id.txtPlanInfo);
        Button btnUpgrade = planView.findViewById(R.id.btnUpgrade);
        // The published count fills the first format argument and the plan quantity the second;
        // the result is parsed as HTML, so its markup becomes styling.
        CharSequence txtInfo = Html.fromHtml(getString(R.string.plan_info, published, qtdPlan));
        txtPlanInfo.setText(txtInfo);
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBilling();
            }
        });
        planView.setVisibility(View.VISIBLE);
    }

    private void showTrialInfo(boolean isExpired, int secondsToExpire) {
        TextView txtPlanInfo = planView.findViewById(R.id.txtPlanInfo);
        Button btnUpgrade = planView.findViewById(R.id.btnUpgrade);

        // Either condition ends the trial: is_expired true, or no time left, such as 0 or a
        // negative count.
        if (isExpired || secondsToExpire <= 0) {
            txtPlanInfo.setText(R.string.free_trial_ended);
        } else {
            int expiresInDays = StringUtils.toDays(secondsToExpire);
            // One day or less, after conversion, shows "ends today". For example, 86400 seconds
            // shows today if toDays gives 1.
            if (expiresInDays > 1) {
                txtPlanInfo.setText(getString(R.string.free_trial_end_days, expiresInDays));
            } else {
                txtPlanInfo.setText(R.string.free_trial_end_today);
            }
        }

        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBilling();
            }
        });
        planView.setVisibility(View.VISIBLE);
    }

    private void openBilling() {
        // An upgrade needs a signed-in user; without one, the activity finishes and asks its
        // caller to create an account.
        if (AppSession.getInstance(this).getUserId() != null) {
            Intent billIntent = new Intent(this, BillingActivity.class);
            startActivityForResult(billIntent, BillingActivity.RC_BILLING);
        } else {
            signIn(true);
        }
    }

    private void loadBillingInfo() {
        progressView.setVisibility(View.VISIBLE);
        planView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        // Signed-out users get the free plan at once, with no server request.
        if (AppSession.getInstance(this).getUserId() != null) {
            final Context appContext = getApplicationContext();
            // ServerRequests.loadConfig runs on the IO scheduler, and its result comes back on the
            // main thread so it can touch views. An IOException from it, or a null result (the
            // emitter turns that into an error), reaches the error consumer instead of
            // showPlanFromJson.
            loadDisposable = Single.create(new SingleOnSubscribe<String>() {
                @Override
                public void subscribe(SingleEmitter<String> emitter) throws IOException {
                    String json = ServerRequests.loadConfig(appContext);
                    emitter.onSuccess(json);
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        progressView.setVisibility(View.GONE);
                        showPlanFromJson(s);
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        com.crashlytics.android.Crashlytics.logException(throwable);
                        // showBillingError hides the progress bar itself, so this branch needs no
                        // separate step.
                        showBillingError();
                    }
                }
            );
        } else {
            progressView.setVisibility(View.GONE);
            showFreePlan();
        }
    }

    private void showSignInState() {
        final ViewGroup divSign = findViewById(R.id.divSign);
        divSign.setVisibility(View.VISIBLE);

        final TextView txtSign = divSign.findViewById(R.id.txtSign);
        final TextView txtSignAction = divSign.findViewById(R.id.txtSignAction);
        // Both texts are fixed at 14 sp, whatever the layout sets.
        txtSign.setTextSize(14);
        txtSignAction.setTextSize(14);

        AppSession session = AppSession.getInstance(this);
        if (session.getUserId() != null) {
            txtSign.setText(StringUtils.fromHtml(getResources().getString(R.string.user_signed_as, session.getUserName())));
            txtSignAction.setText(R.string.logout);
            txtSignAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sign-out goes ahead only after the user confirms in the dialog.
                    ConfirmDialogHelper.confirm(AccountActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            logout();
                        }
                    });
                }
            });
        } else {
            txtSign.setText(R.string.user_not_signed_in);
            txtSignAction.setText(R.string.signin);
            txtSignAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sign-in link asks for a plain sign-in, not account creation.
                    signIn(false);
                }
            });
        }
    }

    public void logout() {
        finishWithResult(RC_SIGNOUT);
    }

    public void signIn(boolean createAccount) {
        finishWithResult(createAccount ? RC_CREATE_ACCOUNT : RC_SIGNIN);
    }
}
