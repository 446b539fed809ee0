/*
 * Hosts the date-field editor fragment; back presses pop the fragment back stack and finish the
 * activity only when there was nothing to pop.
 */
package com.solnetix.builder.item.form.date;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class FormDateActivity extends AppCompatActivity {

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

		// Skipped on recreation because the fragment manager restores the previous fragment
		// itself, so adding another would place a second editor on top.
		if (savedInstanceState == null && getIntent() != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			FormDateFragment fragment = new FormDateFragment();
			transaction.replace(R.id.containerActivityItem, fragment);
			transaction.commit();
		}
	}
}
