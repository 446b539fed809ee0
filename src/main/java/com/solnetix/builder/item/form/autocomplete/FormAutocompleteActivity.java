/*
 * Hosts the autocomplete item editor fragment inside a single container layout.
 */
package com.solnetix.builder.item.form.autocomplete;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.solnetix.wb.R;

public class FormAutocompleteActivity extends AppCompatActivity {

  @Override
  public void onBackPressed() {
    var fm = getSupportFragmentManager();
    // Back pops one fragment back-stack entry first, and the activity finishes only when there was
    // nothing to pop.
    if (!fm.popBackStackImmediate()) finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_container_page_item);

    // On recreation the fragment manager restores the fragment itself, so adding it again would
    // stack a duplicate.
    if (savedInstanceState == null && getIntent() != null) {
      var fm = getSupportFragmentManager();
      var t = fm.beginTransaction();
      t.replace(R.id.containerActivityItem, new FormAutocompleteFragment());
      t.commit();
    }
  }
}
