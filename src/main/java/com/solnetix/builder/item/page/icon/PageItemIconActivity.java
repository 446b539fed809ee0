/*
 * Hosts the icon item editor. onCreate places an IconFragment into the layout's container, and
 * back presses unwind the fragment back stack before the activity closes.
 */
package com.solnetix.builder.item.page.icon;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

/**
 * <p>This Activity is a Host to {@link IconFragment}.
 */
public class PageItemIconActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns false when there is nothing to pop, and only then does the
        // activity finish.
        if(!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container_page_item);

        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // first launch avoids a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction =this. getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.containerActivityItem, new IconFragment());
            transaction.commit();
        }
    }
}
