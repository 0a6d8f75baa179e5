/*
 * A Robolectric run that builds and sets up the real main activity, advances the main looper, then
 * reports what is on screen. It walks the decor view tree and prints each visible, non-empty text
 * indented by depth, then draws the decor view into an ARGB bitmap and saves it as a PNG. It
 * asserts nothing, so the printed list and the image file are its only output.
 */
package com.galratix.galratixLib.ColorNo33;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -Pstart test): Robolectric hosts the real MainActivity, runs its posted work,
 * prints the texts of the visible views and writes a screenshot to target/start-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty idle steps of 500 ms move the simulated clock ten seconds ahead, so delayed tasks
        // posted during setup come due and run before the screen is read.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== MainActivity: visible texts ==");
        printTexts(root, 0);
        // The bitmap takes the decor view's laid-out size, which setup() provides; createBitmap
        // rejects a zero width or height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/start-main.png");
        // Creates target/ when it is missing, since FileOutputStream cannot create parent folders.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath() + " ==");
    }

    /**
     * Depth-first walk. A view that is not VISIBLE returns at once, so its whole subtree is
     * skipped, even children that are themselves visible. Each level adds two spaces of indent.
     */
    private static void printTexts(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  ".repeat(depth) + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), depth + 1);
            }
        }
    }
}
