/*
 * Hosts the radio-field editor. On a fresh launch it places a new FormRadioFragment in the
 * container layout; after recreation it leaves the fragment manager to restore it. Back pops a
 * back-stack entry first and finishes the activity only when nothing was popped.
 */
package com.solnetix.builder.item.form.radio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class FormRadioActivity extends AppCompatActivity {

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
        // if first launch
        if (savedInstanceState==null && getIntent()!=null){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.containerActivityItem,new FormRadioFragment());
            ft.commit();
        }
    }
}
