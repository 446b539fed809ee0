/*
 * Hosts a two-level inbox of form posts in one container. onCreate puts the list fragment in
 * place, and that fragment calls back through FormPostListener to show or hide the progress bar
 * and to open a detail fragment stacked on top. While the detail is open, the toolbar shows the
 * tapped post's title and date, and the back step restores the inbox title.
 */
package com.solnetix.builder.item.formPost;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class FormPostActivity extends AppCompatActivity implements FormPostsFragment.FormPostListener {
    private Toolbar toolbar;
    private ProgressBar progressBar;

    @Override
    public void setLoading(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void openForm(String title, String subtitle, String values) {
        // Committing a transaction after state is saved throws IllegalStateException, so a tap
        // arriving then is dropped.
        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }
        toolbar.setTitle(title);
        toolbar.setSubtitle(subtitle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The order is enter, exit, popEnter, popExit: the detail slides up on add and slides down
        // on pop, while the list underneath is not animated.
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_bottom, 0, 0, R.anim.exit_to_bottom);
        // Using add rather than replace keeps the list fragment and its view alive underneath, so
        // popping back shows it as it was.
        fragmentTransaction.add(R.id.containerActivity, FormPostFragment.newInstance(values));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Restore the inbox title when leaving the detail view
        super.onBackPressed();
        toolbar.setTitle(R.string.inbox);
        toolbar.setSubtitle(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_post_container);
        progressBar = findViewById(R.id.progressBar);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon goes through onBackPressed so that the title reset runs as
                // well.
                onBackPressed();
            }
        });
        // On recreation the fragment manager restores the existing fragments itself, so adding the
        // list again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.containerActivity, FormPostsFragment.newInstance());
            fragmentTransaction.commit();
        }
    }
}
