/*
 * Hosts the create-a-website flow. It adds the name step, swaps in the template step, then either
 * builds a blank app in the background or hands the chosen template to DownloadAppActivity. When
 * the flow ends, it closes with a result code for its caller. Fragments reach it through
 * AppNewListener. The typed name lives in appName and is mirrored in the AppSession cache under
 * "appNewName", so it outlasts this activity. A busy flag and the progress bar guard the
 * background creation, whose subscription is kept in disposables.
 */
package com.solnetix.builder.item.app.appNew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.builder.AppSession;
import com.solnetix.builder.analytics.AnalyticsEvents;
import com.solnetix.builder.common.FontTaskFactory;
import com.solnetix.builder.common.StringUtils;
import com.solnetix.builder.page.download.DownloadAppActivity;
import com.solnetix.builder.page.sign.SignActivity;
import com.solnetix.wb.R;
import com.crashlytics.android.Crashlytics;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class AppNewActivity extends AppCompatActivity implements AppNewListener
{
    private String appName;
    private ProgressBar progressBar;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * True while a blank app is being created, so a second template choice only shows a toast
     * instead of starting another creation.
     */
    private boolean busy;

    private void loadSavedName()
    {
        this.appName = AppSession.getInstance(this).getCachedString("appNewName");
    }

    private void clearSavedName()
    {
        // Removes the cached name, then reloads appName from the cache so the field matches what
        // is stored.
        AppSession.getInstance(this).removeCachedValue("appNewName");
        loadSavedName();
    }

    private void finishWithResult(int status)
    {
        // The result is set before finish so the caller receives it: 1 after an app is made, 2
        // after sign-in returns, 3 on sign-out.
        setResult(status);
        finish();
    }

    /**
     * Skips the transaction when getSupportFragmentManager().isStateSaved() is true, so no fragment
     * is swapped at a point where that check blocks it.
     */
    public void showNameStep()
    {
        if (getSupportFragmentManager().isStateSaved())
        {
            return;
        }

        AnalyticsEvents.newWebsiteStart(this);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // show the name step
        transaction.add(R.id.containerActivity, AppNameFragment.newInstance());
        // commit runs later on the main thread, so loadSavedName in onCreate still runs before the
        // name fragment builds its view and reads getAppName.
        transaction.commit();
    }

    @Override
    public void onSignIn()
    {
        // Request code 27 is matched in onActivityResult.
        startActivityForResult(new Intent(getApplicationContext(), SignActivity.class), 27);
    }

    @Override
    public void onSignOut()
    {
        finishWithResult(3);
    }

    @Override
    public void onNameConfirmed()
    {
        if (getSupportFragmentManager().isStateSaved())
        {
            return;
        }

        AnalyticsEvents.newWebsiteShowTpl(this);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // show the list of templates
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
            R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.replace(R.id.containerActivity, TemplatesFragment.newInstance());
        // The back stack entry lets back, or the template toolbar's arrow, pop the template step
        // and restore the name step with the reverse animations.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onTemplateSelected(String templateName, int color)
    {
        if (busy)
        {
            Toast.makeText(this, R.string.processing, Toast.LENGTH_SHORT).show();
            return;
        }

        if (StringUtils.isEmpty(templateName))
        {
            this.progressBar.setVisibility(View.VISIBLE);
            busy = true;

            // a blank application will be automatically be created
            FontTaskFactory.createAppWithDataAsync(this, this.appName, color).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new SingleObserver<String>()
                {
                    @Override
                    public void onError(Throwable e)
                    {
                        Crashlytics.logException(e);
                        progressBar.setVisibility(View.GONE);
                        // Resets busy so the user can choose again after a failure. The cached
                        // name is kept for the next try.
                        busy = false;
                        Toast.makeText(AppNewActivity.this, R.string.error_creating_website, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSubscribe(Disposable d)
                    {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(String result)
                    {
                        AnalyticsEvents.newWebsiteCreated(AppNewActivity.this, "blank");

                        progressBar.setVisibility(View.GONE);
                        // The cached name is cleared only on success, so a failed attempt leaves
                        // it in place.
                        clearSavedName();
                        busy = false;
                        finishWithResult(1);
                    }});
        }
        else
        {
            // a prebuilt application will be downloaded
            Intent intent = new Intent(this, DownloadAppActivity.class);
            intent.putExtra("EXTRA_APP_NAME", this.appName);
            intent.putExtra("EXTRA_APP_COLOR", color);
            intent.putExtra("EXTRA_APP_TEMPLATE", templateName);
            // Request code 12 is matched in onActivityResult, which finishes with result 1 only
            // when this activity returns RESULT_OK.
            startActivityForResult(intent, 12);
        }
    }

    @Override
    protected void onActivityResult(int request, int status, Intent data)
    {
        super.onActivityResult(request, status, data);

        switch (request)
        {
            case 12:
                if (status == Activity.RESULT_OK)
                {
                    clearSavedName();
                    busy = false;
                    finishWithResult(1);
                }
                break;
            case 27:
                // Only statuses 1 and 2 from SignActivity close the flow with result 2. Any other
                // status leaves the user on the current step.
                if (status == 1 || status == 2)
                {
                    busy = false;
                    finishWithResult(2);
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_new_container);

        this.progressBar = findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.GONE);

        // With saved state, the fragment manager restores the fragments itself, so adding the name
        // step again would stack a second copy.
        if (savedInstanceState == null)
        {
            // if there is no stored state
            showNameStep();
        }

        loadSavedName();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Disposing the pending creation stops its onSuccess or onError from touching this
        // activity after it is destroyed.
        this.disposables.clear();
    }

    @Override
    public String getAppName()
    {
        return this.appName;
    }

    @Override
    public void setAppName(String name)
    {
        this.appName = name;
        AppSession.getInstance(this).putCachedString("appNewName", name);
    }
}
