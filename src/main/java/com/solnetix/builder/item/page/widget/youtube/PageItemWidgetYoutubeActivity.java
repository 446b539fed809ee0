/*
 * Shows the YouTube item editor as a single fragment inside a plain container layout. The fragment
 * is added once and kept across recreation, and Back walks that fragment's back stack before it
 * closes the screen.
 */
package com.solnetix.builder.item.page.widget.youtube;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

/**
 * Hosts the fragment that adds or edits a YouTube video item.
 */
public class PageItemWidgetYoutubeActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Back first pops the fragment back stack; the activity finishes only when nothing was
        // popped.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_page_item);

        // On recreation the fragment manager restores the fragment, so it is added only on first
        // creation.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The container id must be in the layout set above, so setContentView has to run
            // before this transaction; replace clears anything already in the container.
            ft.replace(R.id.containerActivityItem, new PageItemWidgetYoutubeFragment());
            ft.commit();
        }
    }
}
