/*
 * Hosts the linker item fragment in a single container. Back first pops the fragment back stack
 * and finishes the activity only when nothing was popped. The fragment is added only on first
 * creation, because the fragment manager restores it after recreation.
 */
package com.solnetix.builder.item.page.linker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class PageItemLinkerActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        if (!getSupportFragmentManager().popBackStackImmediate())
            finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container_page_item);

        if (savedInstanceState == null) {
            final FragmentTransaction fts = getSupportFragmentManager().beginTransaction();

            fts.replace(R.id.containerActivityItem, new PageItemLinkerFragment());
            fts.commit();
        }
    }
}
