/*
 * Hosts one FormTextlongFragment inside the item container layout, adding it only on first
 * creation. Back goes through the fragment back stack before the activity closes.
 */
package com.solnetix.builder.item.form.textlong;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class FormTextlongActivity extends AppCompatActivity {


    @Override
    public void onBackPressed() {
        // Pops one back-stack entry if there is one; with an empty stack the activity finishes
        // instead.
        if (!getSupportFragmentManager().popBackStackImmediate())
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_page_item);

        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second copy.
        if (savedInstanceState == null && getIntent() != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.replace(R.id.containerActivityItem,
                    new FormTextlongFragment());
            fragmentTransaction.commit();
        }

    }
}
