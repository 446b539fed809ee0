/*
 * Hosts the email sign-in flow in one container, swapping EmailFragment, CodeEmailFragment and
 * ProfileFragment as each step reports back through SignListener. Each step goes onto the back
 * stack, under a name the custom back handling relies on. The activity finishes with result 1 for
 * an existing account, or 2 when the profile step was shown.
 */
package com.solnetix.builder.page.sign;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class SignActivity extends AppCompatActivity implements SignListener {
    /**
     * Set when the profile step opens and kept across recreation through onSaveInstanceState; it
     * decides the result code.
     */
    private boolean profileRequired = false;

    // PRIVATE

    private void showEmailFragment() {
        // Committing a transaction after state is saved throws, so navigation requested at that
        // point is skipped.
        if(getSupportFragmentManager().isStateSaved()) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.containerActivityMain, EmailFragment.newInstance());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // SignListener

    @Override
    public void onEmailSubmitted(String email) {
        if(getSupportFragmentManager().isStateSaved()) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The code screen slides in from the right on entry and slides out to the right when
        // popped.
        transaction.setCustomAnimations(R.anim.enter_from_right, 0, 0, R.anim.exit_to_right);
        transaction.replace(R.id.containerActivityMain, CodeEmailFragment.newInstance(email));
        transaction.addToBackStack("BACK_CODE_EMAIL");
        transaction.commit();
    }

    @Override
    public void onProfileRequired(String userId, String email, String accessToken) {
        if(getSupportFragmentManager().isStateSaved()) return;
        profileRequired = true;
        ProfileFragment fragment = ProfileFragment.newInstance(userId, email, accessToken);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.containerActivityMain, fragment);
        transaction.addToBackStack("BACK_USER_LOAD");
        transaction.commit();
    }

    @Override
    public void onSignCompleted(){
        setResult(profileRequired ? 2: 1);
        finish();
    }

    // OVERRIDE

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("profileRequired", profileRequired);
    }

    @Override
    public void onBackPressed(){
        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();

        if (backStackCount > 0) {
            FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt(backStackCount -1);
            String bseName = bse.getName();
            if (bseName != null && bseName.equals("BACK_USER_LOAD")){
                // From the profile screen, popping inclusively to BACK_CODE_EMAIL drops both the
                // profile and code entries, so the stack [email, code, profile] becomes [email].
                fm.popBackStack("BACK_CODE_EMAIL", 1);
            } else if (backStackCount == 1){
                // The email screen is the only entry, so the activity finishes instead of popping
                // to an empty container.
                finish();
            } else {
                fm.popBackStackImmediate();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        Toolbar toolbar = findViewById(R.id.toolbar_page);
        // The toolbar's navigation button follows the same path as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // On recreation the fragment manager restores the fragments itself, so only the flag needs
        // restoring.
        if(savedInstanceState == null) {
            showEmailFragment();
        } else {
            profileRequired = savedInstanceState.getBoolean("profileRequired", false);
        }
    }
}
