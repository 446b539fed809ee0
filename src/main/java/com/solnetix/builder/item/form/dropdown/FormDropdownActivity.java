/*
 * Hosts the dropdown item editor: on a fresh start it places a FormDropdownFragment in the
 * container layout, and Back pops that fragment's back stack before it closes the activity.
 */
package com.solnetix.builder.item.form.dropdown;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class FormDropdownActivity extends AppCompatActivity {

	@Override
    public void onBackPressed() {
		if (!getSupportFragmentManager().popBackStackImmediate())
	    	finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container_page_item);
		// Skipped on recreation, when the fragment manager restores the fragment it already holds.
		if (savedInstanceState == null && getIntent() != null){
			FragmentTransaction f = getSupportFragmentManager().beginTransaction();
			f.replace(R.id.containerActivityItem, new FormDropdownFragment());
			f.commit();
		}
	}

}
