/*
 * Checks the text and colour helpers. On the text side: slugs for aliases, domains and page ids,
 * including the suffix uniquePageId adds inside a stored site. On the colour side: hex formatting,
 * alpha and darkening of ARGB ints.
 */
package com.solnetix.builder.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.solnetix.builder.AppTest;

import org.junit.Test;

public class StringUtilsTest extends AppTest {

    @Test
    public void slugsKeepWhatAnAddressCanHold() throws Exception {
        // Aliases and page ids: spaces become hyphens, accents go, other signs are dropped.
        assertEquals("my-cafe_1.2", StringUtils.sanitize("my café_1.2!?/"));
        assertEquals("shop.example.org", StringUtils.normalizeDomain(" shop_.example.org/"));

        // A page id takes the first free suffix when its slug is taken in the site.
        String appId = AppStateManager.createAppWithData(context, "Bakery", 0);
        assertEquals("about-us", PageHelper.uniquePageId(context, appId, "About Us"));
        // The new site already has a page whose slug is home, so "Home" takes the suffix -1, while
        // "About Us" is free.
        assertEquals("home-1", PageHelper.uniquePageId(context, appId, "Home"));
    }

    @Test
    public void colourHelpers() {
        assertEquals("#80336699", StringUtils.colorToHex(0x80336699));
        // The colour pickers store the hex text and read it back with parseColor.
        assertEquals(0xFF0A0B0C, Color.parseColor(StringUtils.colorToHex(0xFF0A0B0C)));
        // Half of 255 is 127.5, and the expected 0x80 (128) shows the alpha is rounded, not cut.
        // darken behaves the same way: red goes from 255 to 204 with one argument and to 128 at
        // 0.5, while alpha stays.
        assertEquals(0x80336699, StringUtils.withAlpha(0xFF336699, 0.5f));
        assertEquals(0xFFCC0000, StringUtils.darken(0xFFFF0000));
        assertEquals(0xFF800000, StringUtils.darken(0xFFFF0000, 0.5f));
    }
}
