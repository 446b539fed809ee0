/*
 * Hosts a page-picking screen. On first creation it places a PagesFragment in the container, and
 * that fragment reports back through PagesCallback. A chosen page's alias and id go back to the
 * caller as a RESULT_OK intent, and then the screen closes with a slide-out animation.
 */
package com.solnetix.builder.page.pages;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solnetix.wb.R;

public class PagesActivity extends AppCompatActivity
		implements PagesCallback {

    @Override
    public void onBackPressed()
    {
        FragmentManager fm = getSupportFragmentManager();
        // Nothing happens once state is saved, because popping the back stack then would throw.
        // Otherwise back pops a fragment first and closes the screen only when there is nothing
        // left to pop.
        if (!fm.isStateSaved() && !fm.popBackStackImmediate()) onClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_pages);
        // After recreation the fragment manager restores the existing fragment, so adding one
        // again would duplicate it.
        if (savedInstanceState == null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            PagesFragment fragMain = new PagesFragment();
            fm.replace(R.id.containerActivityMain, fragMain);
            fm.commit();
        }
    }

    @Override
    public void onPageChosen(String pageAlias, String pageId) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_PAGE_ALIAS", pageAlias);
        intent.putExtra("EXTRA_PAGE_ID", pageId);
        setResult(RESULT_OK, intent);
        onClose();
    }

    @Override
    public void onClose() {
        finish();
        overridePendingTransition(0, R.anim.exit_to_right);
    }
}
