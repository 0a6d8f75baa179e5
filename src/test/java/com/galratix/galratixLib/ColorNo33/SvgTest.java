/*
 * Tests panel colouring of an SVG figure. setUp writes a small figure to the figure/ folder under
 * the storage path and builds a plain host activity. The first two tests drive
 * ColorByNumberFeatures directly: loading, region building, filling, hatching, saving, restoring,
 * resetting and rendering. The others open ColorByNumberActivity with an intent and tap region
 * labels on Zoom_view_svg, reading its private fields by reflection. Because the figure loads on a
 * worker, waitLoaded must finish before any tap. Saved progress is found by figure name, so a test
 * that reopens the figure sees what its earlier steps saved.
 */
package com.galratix.galratixLib.ColorNo33;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.android.billingclient.api.BillingClient;
import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberActivity;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberFeatures;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.CompletedPuzzles;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.Zoom_view_svg;
import com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling.Util_ActivityBilling;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import mbanje.kurt.fabbutton.FabButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;

/** SVG (panel) colouring: the ColorByNumberFeatures engine and Zoom_view_svg in ColorByNumberActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgTest {
    /**
     * One name keys the .svg file, the saved history (.txt), the grid thumbnail and the completion
     * image.
     */
    private static final String NAME = "test_901";
    // Regions in document order: 0 red, 1 green, 2 red, 3 blue, 4 blue circle over region 0,
    // 5 a tiny green square inside region 1, 6 an empty rect; a stroke-only path is line art.
    private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 100 100'>"
            + "<g stroke='#000000' stroke-width='1'>"
            + "<rect x='0' y='0' width='50' height='50' fill='#ff0000'/>"
            + "<rect x='50' y='0' width='50' height='50' style='fill:#00ff00'/>"
            + "<rect x='0' y='50' width='50' height='50' fill='#f00'/>"
            + "<path d='M50 50 H100 V100 H50 Z' fill='rgb(0,0,255)'/>"
            + "<circle cx='25' cy='25' r='10' fill='#0000ff'/>"
            + "<rect x='75' y='20' width='1' height='1' fill='#00ff00' stroke='none'/>"
            + "<rect x='10' y='80' width='0' height='0' fill='#ff0000'/>"
            + "<path d='M0 75 H50' fill='none'/>"
            + "</g></svg>";

    /**
     * Plain activity used only as the context for the engine and for renderSvg.
     */
    private Activity host;

    @After
    public void tearDown() {
        // Clears the no_ads ownership that the home-screen test sets, so it does not carry into
        // later tests.
        BillingClient.setOwnedForTest("no_ads", false);
    }

    @Before
    public void setUp() throws Exception {
        // Set before getStoragePath is called, so the figure is written where the engine reads it.
        AppUtils.storageMode = 0;
        File dir = new File(AppUtils.getStoragePath() + "figure/");
        dir.mkdirs();
        // Rewritten before every test, so each test starts from the same figure file.
        FileWriter w = new FileWriter(new File(dir, NAME + ".svg"));
        w.write(SVG);
        w.close();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void engineBuildsRegionsPaletteCountsAndSmallRegionLinks() {
        // Size 200 at scale 1 maps the 100-unit viewBox onto 200 pixels, doubling SVG coordinates.
        // For example, region 2 (x 0–50, y 50–100) covers pixels x 0–99, y 100–199.
        ColorByNumberFeatures f = new ColorByNumberFeatures(host, 200, 1);
        f.loadSvg(NAME + ".svg");
        assertNotNull(f.bitmap);
        f.buildRegionMap();
        // All seven filled shapes become regions, including the zero-size rect. The stroke-only
        // path adds none.
        assertEquals(7, f.regionColors.length);
        // Palette order is first appearance: red 0, green 1, blue 2.
        assertEquals(3, f.palette.size());
        assertEquals(Color.RED, (int) f.palette.get(0));
        assertEquals(Integer.valueOf(2), f.colorIndexMap.get(Color.BLUE));
        // regionMap is row-major with width 200, so the index is y*200+x. Pixel (50,50) is SVG
        // (25,25), the circle's centre, so the later shape wins over rect 0 beneath it. Pixel
        // (30,150) is SVG (15,75), in region 2.
        assertEquals(0, f.regionMap[10 * 200 + 10]);
        assertEquals(4, f.regionMap[50 * 200 + 50]);
        assertEquals(2, f.regionMap[150 * 200 + 30]);
        // Red: two rects (the empty one is not counted); green: rect + tiny square; blue: two.
        assertEquals(2, (int) f.totalCounts.get(0));
        assertEquals(2, (int) f.totalCounts.get(1));
        assertEquals(2, (int) f.totalCounts.get(2));
        // Region 6 covers no pixels, so it starts both filled and skipped.
        assertTrue(f.filled[6] && f.skipped[6]);
        // The 1×1 square is only 2×2 pixels here. It is skipped and linked to green host region 1,
        // and the panel test checks that filling 1 also fills 5.
        assertTrue(f.skipped[5]);
        assertTrue(f.smallRegions.get(1).contains(5));
        assertFalse(f.darkColors.get(1));
        assertTrue(f.darkColors.get(2));
        // The label of region 2 lies inside it (canvas units = pixels at scale 1).
        int lx = (int) f.labels[2 * 3], ly = (int) f.labels[2 * 3 + 1];
        assertEquals(2, f.regionMap[Math.min(199, ly) * 200 + lx]);
        // Unfilled regions are white; a fill paints the region's colour and is recorded.
        assertEquals(Color.WHITE, f.bitmap.getPixel(30, 170));
        f.fillRegion(2);
        assertEquals(Color.RED, f.bitmap.getPixel(30, 170));
        // Pixel (30,150) lies on the stroke-only path M0 75 H50, which stays black over the red
        // fill.
        assertEquals(Color.BLACK, f.bitmap.getPixel(30, 150)); // the line art stays over the fill
        // Index 0 is red: one of its two counted regions is now filled.
        assertEquals(1, (int) f.filledCounts.get(0));
        assertEquals(1, f.history.size());
        // Filling an already filled region adds no second history entry.
        f.fillRegion(2);
        assertEquals(1, f.history.size());
        // The pattern hatches only the unfilled regions of the chosen colour.
        f.showPattern(0);
        boolean grey = false;
        for (int x = 2; x < 40; x++) {
            grey |= f.bitmap.getPixel(x, 90) == 0xFFC8C8C8;
        }
        assertTrue(grey);
        assertEquals(Color.WHITE, f.bitmap.getPixel(150, 40));
        // -1 selects no colour and removes the hatch, so (12,90) is white again.
        f.showPattern(-1);
        assertEquals(Color.WHITE, f.bitmap.getPixel(12, 90));
    }

    @Test
    public void historyIsSavedRestoredAndReset() {
        ColorByNumberFeatures f = new ColorByNumberFeatures(host, 200, 1);
        f.loadSvg(NAME + ".svg");
        f.buildRegionMap();
        f.fillRegion(3);
        f.fillRegion(0);
        // Two fills are saved under the figure name and counted back by name.
        f.saveHistory(NAME + ".txt");
        assertEquals(2, ColorByNumberFeatures.getSavedHistoryCount(NAME));

        // Nothing is filled on g, yet after buildRegionMap it shows the saved fills, applied at
        // size 120 instead of 200. Pixel (100,100) is SVG (83,83), in blue region 3.
        ColorByNumberFeatures g = new ColorByNumberFeatures(host, 120, 1);
        g.loadSvg(NAME + ".svg");
        g.buildRegionMap();
        assertTrue(g.filled[3] && g.filled[0] && !g.filled[1]);
        assertEquals(Color.BLUE, g.bitmap.getPixel(100, 100));
        // The grid picture shows the saved progress.
        Bitmap grid = ColorByNumberFeatures.renderSvg(NAME + ".svg", host, false, 100, true, false);
        assertEquals(Color.BLUE, grid.getPixel(80, 80));
        assertEquals(Color.WHITE, grid.getPixel(20, 80));
        // The original renders in full colour.
        Bitmap original = ColorByNumberFeatures.renderSvg(NAME + ".svg", host, false, 100, false, false);
        assertEquals(Color.RED, original.getPixel(20, 80));

        // reset drops the saved history as well as the in-memory fills, and repaints the region
        // white.
        g.reset();
        assertEquals(0, ColorByNumberFeatures.getSavedHistoryCount(NAME));
        assertFalse(g.filled[3]);
        assertEquals(Color.WHITE, g.bitmap.getPixel(100, 100));
        // A missing figure yields null rather than an exception.
        assertNull(ColorByNumberFeatures.renderSvg("missing_1.svg", host, false, 100, false, false));
    }

    // ------------------------------------------------------------ through the activity

    private ActivityController<ColorByNumberActivity> open() {
        // Every opening uses the same extras, so a reopened screen finds the history saved under
        // NAME.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColorByNumberActivity.class);
        intent.putExtra("imageId", -4);
        intent.putExtra("imageName", NAME);
        intent.putExtra("imagePath", "figure/" + NAME + ".svg");
        return open(intent);
    }

    private ActivityController<ColorByNumberActivity> open(Intent intent) {
        // setup() runs the lifecycle through resume. The figure then loads on a worker, so this
        // waits for it before handing the controller back.
        ActivityController<ColorByNumberActivity> c = Robolectric.buildActivity(ColorByNumberActivity.class, intent).setup();
        waitLoaded((Zoom_view_svg) c.get().findViewById(R.id.zoom_view));
        return c;
    }

    private static void waitLoaded(Zoom_view_svg view) {
        // Draw until the worker has loaded the figure and the controls are built.
        long deadline = System.currentTimeMillis() + 180000;
        while (System.currentTimeMillis() < deadline) {
            draw(view);
            ColorByNumberFeatures p = (ColorByNumberFeatures) get(view, "puzzle");
            if (p != null && p.regionMap != null && get(view, "countLabels") != null && !(Boolean) get(view, "busy")) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertNotNull(get(view, "countLabels"));
    }

    private static void draw(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        // Math.max(1, …) keeps createBitmap valid before layout gives the view a size. Idling on
        // both sides runs work posted before and during the draw.
        Bitmap b = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object get(Object o, String field) {
        try {
            // getDeclaredField looks only at the object's own class, so each name must be declared
            // there. Any failure is rethrown unchecked.
            Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static float num(Object o, String field) {
        // Reads any numeric field, such as an int or float, as a float.
        return ((Number) get(o, field)).floatValue();
    }

    /** Taps the label of a region, after selecting its colour's button. */
    private static void tapRegion(Zoom_view_svg view, int region) {
        ColorByNumberFeatures p = (ColorByNumberFeatures) get(view, "puzzle");
        // Finds the colour's button index. For example, region 1 is green, which maps to index 1.
        int ci = p.colorIndexMap.get(p.regionColors[region]);
        java.util.List<?> buttons = (java.util.List<?>) get(view, "colorButtons");
        ((View) buttons.get(ci)).performClick();
        draw(view);
        float scale = num(view, "pixelScale");
        float zoom = num(view, "lastZoom");
        // Converts the label from bitmap pixels to view coordinates. Dividing by pixelScale and
        // size gives a fraction of the figure, which is then scaled by the canvas size and zoom
        // and shifted by pan and draw offset. y is raised by 0.35 of the label's third value.
        float x = p.labels[region * 3] / scale / p.size * num(view, "canvasWidth") * zoom + num(view, "panX") + num(view, "drawOffsetX");
        float y = (p.labels[region * 3 + 1] - p.labels[region * 3 + 2] * 0.35f) / scale / p.size * num(view, "canvasHeight") * zoom
                + num(view, "panY") + num(view, "drawOffsetY");
        // DOWN and UP at the same point, 50 ms apart, form a tap rather than a drag.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        draw(view);
    }

    @Test
    public void withTheItemOwnedHomeOpensInPanelModeAndAPictureColouredNowOffersItsVideo() {
        HomeTest.resetHome();
        BillingClient.setOwnedForTest("no_ads", true);
        // The billing screen reads the purchase; the home screen then opens in panel mode.
        Robolectric.buildActivity(Util_ActivityBilling.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ColorByNumberFeatures.useSvgLayout(home.get()));
        assertTrue(cell(home.get(), "animal_101").performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the cell click started is reused, so the figure opens exactly as home asked.
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ColorByNumberActivity.class.getName(), intent.getComponent().getClassName());

        home.pause();
        ActivityController<ColorByNumberActivity> c = open(intent);
        Zoom_view_svg view = (Zoom_view_svg) c.get().findViewById(R.id.zoom_view);
        ColorByNumberFeatures p = (ColorByNumberFeatures) get(view, "puzzle");
        // Sky, face, muzzle, two eyes and the nose; five colours, one button each.
        assertEquals(6, p.regionColors.length);
        assertEquals(5, p.palette.size());
        assertEquals(5, ((android.widget.LinearLayout) c.get().findViewById(R.id.llBtn)).getChildCount());
        // The format is filled/total(percent), and nothing is filled yet.
        assertEquals("0/6(0%)", ((android.widget.TextView) c.get().findViewById(R.id.txtTotalCount)).getText().toString());
        tapRegion(view, 0);
        tapRegion(view, 1);
        // Tearing the screen down is what saves the two fills that the menu later reacts to.
        c.pause().stop().destroy();

        // Back home, the long-press menu offers the video of the picture just coloured.
        home.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cell(home.get(), "animal_101").performLongClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The long-press menu is the most recent popup window the application has shown.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnShareVideo).getVisibility());
        menu.findViewById(R.id.btnShareVideo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        PopupWindow video = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(video.isShowing());
        assertEquals(View.VISIBLE, video.getContentView().findViewById(R.id.chbX3).getVisibility());
    }

    /** The grid cell of a picture on the home screen's animal page, laid out. */
    private static View cell(MainActivity main, String name) {
        ImageGridFragment fragment = GridTest.page(main, "animal");
        for (int k = 0; k < fragment.images.size(); k++) {
            if (fragment.images.get(k).name.equals(name)) return GridTest.cell(fragment, k);
        }
        throw new AssertionError("no cell " + name);
    }

    @Test
    public void hintsAreSpentThenARewardedVideoOfferRefillsThem() {
        // Panel mode is stored before opening, so the screen reads it on creation.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("panelMode", true).commit();
        ActivityController<ColorByNumberActivity> c = open();
        View tool = c.get().findViewById(R.id.btnTool);
        FabButton fab = (FabButton) c.get().findViewById(R.id.btnPopupToolProg);
        // Two uses bring toolCounter to 0. The -9 default would show up if the key were missing.
        tool.performClick();
        tool.performClick();
        c.pause().resume();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(c.get()).getInt("toolCounter", -9));
        assertEquals(View.INVISIBLE, fab.getVisibility());
        // With no hint left, the offer ring shows 5 to 9 minutes later and fills in about 7 s.
        waitLoaded((Zoom_view_svg) c.get().findViewById(R.id.zoom_view));
        // Nine minutes covers the latest start of the offer, and the extra 20 s covers the roughly
        // 7 s fill.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9).plusSeconds(20));
        assertEquals(View.VISIBLE, fab.getVisibility());
        // The ring is full: its left side, reached at 75 %, is drawn in the progress colour.
        Bitmap ring = Bitmap.createBitmap(fab.getWidth(), fab.getHeight(), Bitmap.Config.ARGB_8888);
        fab.draw(new Canvas(ring));
        int size = Math.min(fab.getWidth(), fab.getHeight());
        // Samples mid-height just inside the ring's left edge. For example, a 100 px button gives
        // stroke 10 and x = 50 − (50 − 10) = 10.
        float stroke = Math.max(2, size / 10f);
        assertEquals(Color.rgb(0, 150, 0), ring.getPixel((int) (fab.getWidth() / 2f - (size / 2f - stroke)), fab.getHeight() / 2));
        // Watching the offered video gives at least three hints, kept in toolCounter.
        assertTrue(c.get().getRewardedVideoAd().isLoaded());
        // The click starts the offered video, and watchRewardedVideo plays it to its reward.
        fab.performClick();
        MoneyTest.watchRewardedVideo(c);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(c.get()).getInt("toolCounter", -9));

        // A fill made after the video is kept when the user leaves.
        Zoom_view_svg view = (Zoom_view_svg) c.get().findViewById(R.id.zoom_view);
        waitLoaded(view);
        tapRegion(view, 1);
        // Destroying the screen saves the fill, and the reopened screen must show region 1 filled.
        c.pause().stop().destroy();
        view = (Zoom_view_svg) open().get().findViewById(R.id.zoom_view);
        assertTrue(((ColorByNumberFeatures) get(view, "puzzle")).filled[1]);
    }

    @Test
    public void panelFigureIsColouredSavedOnPauseRestoredAndCompleted() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("panelMode", true).commit();
        ActivityController<ColorByNumberActivity> c = open();
        Zoom_view_svg view = (Zoom_view_svg) c.get().findViewById(R.id.zoom_view);
        ColorByNumberFeatures p = (ColorByNumberFeatures) get(view, "puzzle");
        // Inside the activity the engine works at 1080 pixels, not the 200 used above.
        assertEquals(1080, p.size);
        tapRegion(view, 1);
        assertTrue(p.filled[1]);
        assertTrue(p.filled[5]); // the tiny square comes with its host
        tapRegion(view, 3);
        assertTrue(p.filled[3]);

        // Leaving saves the fills and the grid thumbnail; reopening restores them.
        c.pause().stop().destroy();
        // The count is three, not two, because tiny region 5, filled together with region 1,
        // counts as well.
        assertEquals(3, ColorByNumberFeatures.getSavedHistoryCount(NAME));
        assertTrue(new File(AppUtils.getStoragePath() + "fig_svg/" + NAME + ".png").exists());
        Bitmap thumb = ColorByNumberFeatures.renderSvg(NAME + ".svg", host, false, 100, true, false);
        assertEquals(Color.BLUE, thumb.getPixel(80, 80));

        c = open();
        view = (Zoom_view_svg) c.get().findViewById(R.id.zoom_view);
        p = (ColorByNumberFeatures) get(view, "puzzle");
        assertTrue(p.filled[1] && p.filled[3] && !p.filled[0]);
        // Six regions are counted (the empty one is excluded). Regions 1, 3 and 5 are filled, so
        // 3/6 is 50%.
        assertEquals("3/6(50%)", ((android.widget.TextView) c.get().findViewById(R.id.txtTotalCount)).getText().toString());

        // Regions 0, 2 and 4 are the last unfilled ones. Filling them shows btnComp, records the
        // name as completed and writes the completion image.
        for (int r : new int[]{0, 2, 4}) {
            tapRegion(view, r);
        }
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.btnComp).getVisibility());
        assertTrue(CompletedPuzzles.getCompletedList().contains(NAME));
        assertTrue(new File(AppUtils.getStoragePath() + "comp/svg/" + NAME + ".png").exists());
    }
}
