/*
 * Hosts the spacer editor by placing one SpacerFragment into a container layout; back presses pop
 * any stacked fragments first and close the activity once none remain.
 */
package com.solnetix.builder.item.page.spacer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class PageItemSpacerActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container_page_item);

        // On recreation the fragment manager restores the fragment it already holds, so adding
        // another here would duplicate it.
        if (savedInstanceState == null) {
            FragmentTransaction st = getSupportFragmentManager().beginTransaction();
            st.replace(R.id.containerActivityItem, new SpacerFragment());
            st.commit();
        }
    }
}
