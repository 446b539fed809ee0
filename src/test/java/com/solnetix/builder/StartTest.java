/*
 * Checks the first screen the main activity opens. With nothing stored it starts the new-website
 * screen. With a stored website it shows that site's name in the drawer and its home page.
 */
package com.solnetix.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solnetix.builder.common.AppStateManager;
import com.solnetix.builder.item.app.appNew.AppNewActivity;
import com.solnetix.builder.page.main.MainActivity;
import com.solnetix.wb.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void freshInstallOpensTheNewWebsiteScreen() throws Exception {
        // The activity is built straight through setup so its launch logic runs. nextStarted then
        // reads the intent it started, which must name AppNewActivity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AppNewActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void storedWebsiteOpensItsHomePage() throws Exception {
        // The site is stored before openMain because the main screen picks the site to show as it
        // starts. The text "home" is then expected on screen.
        AppStateManager.createAppWithData(context, "Bakery Site", 10);
        MainActivity activity = openMain();
        TextView drawerName = activity.findViewById(R.id.txtDrawerAppName);
        assertEquals("Bakery Site", drawerName.getText().toString());
        assertTrue(visibleTexts(activity).contains("home"));
    }
}
