/*
 * Hosts one section-editing fragment chosen by the EXTRA_TYPE intent extra. SECTION_BACKGROUND
 * gives the background editor and any other value gives the general section editor. Back first
 * pops the fragment back stack and finishes the activity only when nothing was popped.
 */
package com.solnetix.builder.item.page.section;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.builder.font.BaseItemFragment;
import com.solnetix.wb.R;

public class PageItemSectionActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        if (!this.getSupportFragmentManager().popBackStackImmediate()) {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_page_item);
        String type = this.getIntent().getStringExtra("EXTRA_TYPE");
        // On recreation the fragment manager restores the fragment already in the container, so
        // adding one only on a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            BaseItemFragment fragment;
            if (type.equals("SECTION_BACKGROUND")) {
                fragment = new SectionBackgroundFragment();
            } else {
                fragment = new SectionEditFragment();
            }

            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.containerActivityItem, fragment);
            transaction.commit();
        }
    }
}
