/*
 * Runs the app once as a user would open it and records what appears. MainActivity is built and
 * resumed under Robolectric, with native graphics on a 411x800 dp screen. If it starts another
 * screen, that one is built from its Intent. The name and visible texts of the resulting screen
 * are printed, and its window is drawn into a bitmap and written as a PNG.
 */
package com.solnetix.builder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solnetix.builder.page.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start (README "Start"; run by the Maven profile "start", not by the test suite):
 * the stand-in backend and the launcher MainActivity under Robolectric as the Android host. It
 * prints the visible texts of the screen that opened and saves it as target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class StartScreen extends AppTest {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The host starts the screen that the launcher asked for, as Android would.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // Only one hop is followed; a screen started by this second one is not opened.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : visibleTexts(activity)) {
            System.out.println("  " + text);
        }
        View root = activity.getWindow().getDecorView();
        // setup has laid the window out, so its size is the configured screen in pixels; a zero
        // size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
