/*
 * Activity shell that shows the number-field editor fragment in the common item container and lets
 * Back unwind the fragment back stack before closing.
 */
package com.solnetix.builder.item.form.number;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

/**
 * Hosts a single FormNumberFragment in the shared item container layout.
 */
public class FormNumberActivity extends AppCompatActivity {

	@Override
    public void onBackPressed() {
		// Back first pops the fragment back stack; the activity finishes only when nothing was
		// popped.
		if (!getSupportFragmentManager().popBackStackImmediate())
	    	finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container_page_item);
		// Skipped on recreation because the restored fragment is already in the container.
		if (savedInstanceState == null && getIntent() != null){
			// replace swaps out whatever already sits in the container view.
			FragmentTransaction f = getSupportFragmentManager().beginTransaction();
			f.replace(R.id.containerActivityItem, new FormNumberFragment());
			// commit is asynchronous, so the fragment and its views are attached only after
			// onCreate has returned.
			f.commit();
		}
	}
}
