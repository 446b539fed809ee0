/*
 * Hosts the form item editing fragment in the activity's single container, and lets back presses
 * unwind the fragment back stack before the activity closes.
 */
package com.solnetix.builder.item.page.form;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

/**
 * Activity hosting the form item fragment
 */
public class FormItemFormActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // The activity closes only when there is no back stack entry left to pop.
        if (!getSupportFragmentManager().popBackStackImmediate())
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_page_item);

        // This is skipped after recreation because the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.containerActivityItem, new FormItemFormFragment());
            ft.commit();
        }
    }
}
