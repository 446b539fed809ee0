/*
 * Gives settings tests an opening and a closing step for AppEditActivity. closeSettings must get
 * the same main screen that openSettings was given, because that screen receives the result and
 * starts the next main screen.
 */
package com.solnetix.builder.item.app.app;

import android.view.View;

import com.solnetix.builder.AppTest;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.wb.R;

/**
 * Drives the website settings screens the way the app joins them: main screen, drawer settings
 * entry, AppEditActivity and the editors it opens.
 */
public abstract class AppSettingsBase extends AppTest {

    /** Taps the drawer's settings entry and starts the screen the app asked for, loaded. */
    protected AppEditActivity openSettings(MainActivity main) throws Exception {
        main.findViewById(R.id.actionSettings).performClick();
        // No request code is checked here. openNext takes whatever screen main started.
        AppEditActivity edit = openNext(main, AppEditActivity.class);
        waitFor(() -> edit.findViewById(R.id.divContent).getVisibility() == View.VISIBLE);
        return edit;
    }

    /** Closes the settings screen by its back arrow and lets the main screen handle the result. */
    protected MainActivity closeSettings(MainActivity main, AppEditActivity edit) throws Exception {
        // The toolbar's navigation button acts as back. The result then reaches main, which starts
        // a fresh main screen, and that screen is returned.
        tapNavigation(edit, R.id.toolbar_page);
        returnResult(main, edit);
        return openNext(main, MainActivity.class);
    }
}
