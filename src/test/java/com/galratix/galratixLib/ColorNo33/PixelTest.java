/*
 * Robolectric tests, with native graphics, that colour figures on ColorByNumberActivity and its
 * Zoom_view and check what the screen shows and writes. open starts the screen with the imageId,
 * imageName and imagePath extras and runs a few draw and idle rounds so loading completes. label
 * then numbers the expected figure's colour cells so palette button indices can be chosen. tap
 * turns a cell into view coordinates at the fit zoom, and paint selects the cell's button and taps
 * it. Tests check the "done/total(percent)" counter, the completion popup, saved progress, share
 * and download files, flood fill, colour data records and each figure source id. setUp clears the
 * FileProvider cache and fixes two preferences before each test, and open sets the shared fields
 * the helpers read.
 */
package com.galratix.galratixLib.ColorNo33;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.explain.ExplainHint;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.BitmapSaver;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberActivity;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberData;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.CompletedFigures;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.TagInfo;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.TagInfoHelper;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.Zoom_view;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Colouring a pixel figure, driven through ColorByNumberActivity and its Zoom_view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PixelTest {

    /**
     * Kept so tests can pause, stop and destroy the screen, which saves progress, before reopening
     * it.
     */
    private ActivityController<ColorByNumberActivity> controller;
    private ColorByNumberActivity activity;
    private Zoom_view zoom;
    /**
     * The figure the test expects on screen; tap and colourCells read its size and labels, so both
     * need a non-null figure.
     */
    private Bitmap figure;
    /** Palette index of every cell as Zoom_view numbers them (first appearance, row by row); -1 for none. */
    private int[][] labels;
    /**
     * Number of distinct colours label found, compared against the palette button count.
     */
    private int paletteSize;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots across tests, whose storage folders differ
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Sets the static context before any activity is built.
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the screen started right after reads panelMode and
        // flagVibration as false.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("panelMode", false).putBoolean("flagVibration", false).commit();
    }

    /**
     * Advances the paused main looper's clock, running posts that fall due within ms.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Draws the zoom view offscreen; it must have a non-zero size, because createBitmap rejects 0.
     */
    private void draw() {
        Bitmap b = Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888);
        zoom.draw(new Canvas(b));
    }

    /** Opens the screen as the grid does and runs its two-step loading. */
    private void open(int id, String name, String path, Bitmap figureBitmap) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColorByNumberActivity.class);
        intent.putExtra("imageId", id);
        intent.putExtra("imageName", name);
        intent.putExtra("imagePath", path);
        controller = Robolectric.buildActivity(ColorByNumberActivity.class, intent).setup();
        activity = controller.get();
        zoom = (Zoom_view) activity.findViewById(R.id.zoom_view);
        // Three draw-then-idle rounds let the two-step loading advance, about 950 ms of looper
        // time in all.
        idle(50);
        for (int i = 0; i < 3; i++) {
            draw();
            idle(300);
        }
        figure = figureBitmap;
        // A null figure skips labelling, so tests that pass null must not tap or paint.
        if (figure != null) {
            label(figure);
        }
    }

    /**
     * Cells are scanned row by row and each new colour gets the next index; transparent and pure
     * white cells get -1. In the 24x3 wide figure, red at (0, 0) gets 0 and blue at (12, 0) gets
     * 1.
     */
    private void label(Bitmap bmp) {
        Map<Integer, Integer> index = new HashMap<Integer, Integer>();
        // Indexed [x][y], like the cells passed to paint and tap.
        labels = new int[bmp.getWidth()][bmp.getHeight()];
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                int c = bmp.getPixel(x, y);
                if (Color.alpha(c) == 0 || c == Color.WHITE) {
                    labels[x][y] = -1;
                    continue;
                }
                if (!index.containsKey(c)) {
                    index.put(c, index.size());
                }
                labels[x][y] = index.get(c);
            }
        }
        // Only colours that got an index count, so white and transparent never add a button.
        paletteSize = index.size();
    }

    private static Bitmap asset(String path) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Without density scaling, one bitmap pixel stays one figure cell.
        o.inScaled = false;
        return BitmapFactory.decodeStream(in, null, o);
    }

    private static Bitmap decode(File f) throws Exception {
        InputStream in = new java.io.FileInputStream(f);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    private LinearLayout buttons() {
        return (LinearLayout) activity.findViewById(R.id.llBtn);
    }

    /**
     * Each palette entry is a LinearLayout whose child 1 is the view that selects the colour.
     */
    private void selectColor(int i) {
        ((LinearLayout) buttons().getChildAt(i)).getChildAt(1).performClick();
    }

    /** A tap on cell (cx, cy) at the fit zoom, where the figure fills the width and is centred. */
    private void tap(int cx, int cy) {
        // Worked example: with a 480 px wide view and the 24-wide figure, the cell is 20 px, and
        // tap(2, 1) lands at x = 50, y = (height - 60) / 2 + 30.
        float cell = zoom.getWidth() / (float) figure.getWidth();
        float x = (cx + 0.5f) * cell;
        float y = (zoom.getHeight() - figure.getHeight() * cell) / 2f + (cy + 0.5f) * cell;
        // Both events share the down time, and the up comes 10 ms later, so the pair is one short
        // tap; idle(20) then runs what the tap posted.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0);
        zoom.onTouchEvent(down);
        zoom.onTouchEvent(up);
        idle(20);
    }

    /**
     * Only cells with a label, in row order, so element 0 is the first colour cell in the top row
     * that has one.
     */
    private List<int[]> colourCells() {
        List<int[]> cells = new ArrayList<int[]>();
        for (int y = 0; y < figure.getHeight(); y++) {
            for (int x = 0; x < figure.getWidth(); x++) {
                if (labels[x][y] >= 0) {
                    cells.add(new int[]{x, y});
                }
            }
        }
        return cells;
    }

    private void paint(int[] cell) {
        // The cell's label is its palette index, so the matching colour is selected before the
        // tap.
        selectColor(labels[cell[0]][cell[1]]);
        tap(cell[0], cell[1]);
    }

    private String totalText() {
        return ((TextView) activity.findViewById(R.id.txtTotalCount)).getText().toString();
    }

    private PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Paints the cells, then lets the zoom-out and the fireworks run until the menu shows. */
    private void completeAll(List<int[]> cells) {
        for (int[] c : cells) {
            paint(c);
        }
        // Polls for up to 20 rounds of 500 ms of looper time until the completion popup exists.
        for (int i = 0; i < 20 && latestPopup() == null; i++) {
            idle(500);
        }
    }

    @Test
    public void colouringEveryCellCompletesAndShowsTheMenu() throws Exception {
        String name = "animal_001";
        // Cleared first so a completion left from an earlier test does not open the figure as
        // done.
        CompletedFigures.removeCompleted(name);
        // Id -4 opens a bundled figure; the asset copy is the expected picture.
        open(-4, name, null, asset("figure/animal_001.png"));
        assertEquals(paletteSize, buttons().getChildCount());
        List<int[]> cells = colourCells();
        assertTrue(totalText().startsWith("0/" + cells.size()));

        // a wrong colour only marks the cell
        int[] first = cells.get(0);
        if (paletteSize > 1) {
            // Picks the next colour cyclically, so it always differs from the cell's own: label 2
            // of 3 gives 0. With one colour there is no wrong choice and the step is skipped.
            selectColor((labels[first[0]][first[1]] + 1) % paletteSize);
            tap(first[0], first[1]);
            assertTrue(totalText().startsWith("0/"));
        }

        completeAll(cells);
        // The counter reads done/total with the percentage, for example 40/40(100%).
        assertEquals(cells.size() + "/" + cells.size() + "(100%)", totalText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnComp).getVisibility());
        assertTrue(CompletedFigures.getCompleted().contains(name));

        // fireworks played, then the completion menu
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_fireworks).getVisibility());
        PopupWindow menu = latestPopup();
        assertNotNull(menu);
        assertTrue(menu.isShowing());
        View content = menu.getContentView();
        assertNotNull(content.findViewById(R.id.btnSharePicture));
        // the bundled figure has a tag row
        assertEquals(View.VISIBLE, content.findViewById(R.id.btnInfo).getVisibility());
        content.findViewById(R.id.btnInfo).performClick();
        idle(100);
        PopupWindow info = latestPopup();
        assertTrue(info.isShowing());
        String text = ((TextView) info.getContentView().findViewById(R.id.txtInfo)).getText().toString();
        assertTrue(text, text.contains("#animal"));

        // on a Japanese device, an id with no Japanese row shows its default tags
        info.dismiss();
        // Removes the Japanese row for "001" and sets a Japanese default locale; finally restores
        // both so later tests see the static map and locale unchanged.
        TagInfo ja = TagInfoHelper.tagInfoJa.remove("001");
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            content.findViewById(R.id.btnInfo).performClick();
        } finally {
            Locale.setDefault(locale);
            TagInfoHelper.tagInfoJa.put("001", ja);
        }
        idle(100);
        text = ((TextView) latestPopup().getContentView().findViewById(R.id.txtInfo)).getText().toString();
        // Even without a Japanese row, the default tags that contain #animal are shown.
        assertTrue(text, text.contains("#animal"));
    }

    @Test
    public void hintsPastTheFlagStringAndADismissedBlinkingHint() throws Exception {
        open(-4, "animal_003", null, null);
        ExplainHint hint = new ExplainHint(activity);
        hint.resetFlags();
        // The length of the stored flag string is the first index past its last flag.
        int past = PreferenceManager.getDefaultSharedPreferences(activity).getString("strFlagExplain", "").length();
        // An index past the string is not reported pending, yet markShown accepts it and showHint
        // below still shows it.
        assertFalse(ExplainHint.isFlagPending(past, activity));
        ExplainHint.markShown(past, activity);
        // a hint past the flags shows on every call
        hint.showHint("4m", "center", "hint", R.id.rlRoot, R.id.rlRoot, 20, false, past);
        idle(100);
        // The hint view carries the index as its tag, so it is found by that tag.
        View shown = activity.findViewById(R.id.rlRoot).findViewWithTag(past);
        assertNotNull(shown);

        // a tap dismisses the centred hint, and it blinks no more
        shown.performClick();
        Drawable background = shown.getBackground();
        idle(3000);
        // The background object is unchanged after 3 s of looper time, so no blinking swapped it
        // after the dismiss.
        assertSame(background, shown.getBackground());
    }

    @Test
    public void progressIsSavedOnLeavingAndRestoredOnReopening() throws Exception {
        String name = "animal_002";
        CompletedFigures.removeCompleted(name);
        // Progress is written to fig/<name>.png; deleting it makes the existence check below
        // depend on this run.
        File saved = new File(AppUtils.getStoragePath() + "fig/" + name + ".png");
        saved.delete();
        open(-4, name, null, asset("figure/animal_002.png"));
        List<int[]> cells = colourCells();
        for (int i = 0; i < 3; i++) {
            paint(cells.get(i));
        }
        assertTrue(totalText().startsWith("3/" + cells.size()));
        // Leaving the screen through pause, stop and destroy writes the progress file.
        controller.pause().stop().destroy();
        assertTrue(saved.exists());
        Bitmap progress = decode(saved);
        int[] c0 = cells.get(0);
        // A painted cell holds the figure's own colour in the saved progress.
        assertEquals(figure.getPixel(c0[0], c0[1]), progress.getPixel(c0[0], c0[1]));
        assertTrue(ColorByNumberData.getBitonalNames().contains(name));

        open(-4, name, null, figure);
        // The reopened screen resumes at three done cells instead of 0.
        assertTrue(totalText(), totalText().startsWith("3/" + cells.size()));
        // the rest completes the figure
        completeAll(cells.subList(3, cells.size()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnComp).getVisibility());
    }

    @Test
    public void shareAndDownloadWriteTheirFiles() throws Exception {
        String name = "flower_011";
        CompletedFigures.removeCompleted(name);
        open(-4, name, null, asset("figure/flower_011.png"));
        completeAll(colourCells());
        View menu = latestPopup().getContentView();

        // Sharing writes share/<name>_320.png, a 320 px wide copy, then starts a chooser.
        File shared = new File(AppUtils.getStoragePath() + "share/" + name + "_320.png");
        shared.delete();
        menu.findViewById(R.id.btnSharePicture).performClick();
        assertTrue(shared.exists());
        assertEquals(320, decode(shared).getWidth());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // the download goes through the media store (API 30 and later)
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        menu.findViewById(R.id.btnDownloadPicture).performClick();
        assertEquals(name + "_320.png", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // Robolectric's media provider keeps the first entry as .../images/media/1
        InputStream in = activity.getContentResolver().openInputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
        // The downloaded copy is also 320 px wide.
        Bitmap downloaded = BitmapFactory.decodeStream(in);
        in.close();
        assertEquals(320, downloaded.getWidth());
    }

    @Test
    public void reopeningACompletedFigureShowsItDoneAndResetClearsIt() throws Exception {
        String name = "flower_012";
        // Not cleared beforehand: completeAll marks it completed, and the reopen below must show
        // it done.
        open(-4, name, null, asset("figure/flower_012.png"));
        completeAll(colourCells());
        controller.pause().stop().destroy();

        open(-4, name, null, figure);
        int all = colourCells().size();
        assertEquals(all + "/" + all + "(100%)", totalText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnComp).getVisibility());

        activity.findViewById(R.id.btnComp).performClick();
        idle(100);
        View reset = latestPopup().getContentView().findViewById(R.id.btnReset);
        // A long click on btnReset clears the completion and the counter returns to 0 done.
        reset.performLongClick();
        idle(100);
        assertFalse(CompletedFigures.getCompleted().contains(name));
        assertTrue(totalText().startsWith("0/" + all));
    }

    @Test
    public void aTapOnAWideFigureFloodFillsTheConnectedCellsOfItsColour() throws Exception {
        // 24 cells wide (20 or more fill through the worker), a blue column splits the red
        Bitmap wide = Bitmap.createBitmap(24, 3, Bitmap.Config.ARGB_8888);
        // All 72 cells are coloured; column 12 is blue, and the 12 red columns to its left are cut
        // off from the 11 to its right.
        wide.eraseColor(Color.RED);
        for (int y = 0; y < 3; y++) {
            wide.setPixel(12, y, Color.BLUE);
        }
        File file = new File(AppUtils.getStoragePath() + "user/wide_colBN33");
        file.getParentFile().mkdirs();
        BitmapSaver.save(wide, file.getAbsolutePath());
        open(-2, "099_user__100_wide_colBN33", file.getAbsolutePath(), wide);
        assertTrue(totalText().startsWith("0/72"));

        selectColor(0);
        // Red has index 0, so tapping red cell (2, 1) fills the connected left block: 12 columns x
        // 3 rows = 36 cells.
        tap(2, 1);
        // The fill runs on a worker thread, so real sleeps alternate with looper idles, for up to
        // 100 rounds, until the counter reaches 36.
        for (int i = 0; i < 100 && !totalText().startsWith("36/"); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(totalText(), totalText().startsWith("36/72"));
    }

    @Test
    public void colourDataFollowsRecordsAndDeletion() throws Exception {
        String name = "fish_test";
        // A bitonal_i/<name> folder under the files dir, together with a completion record, makes
        // the name count as bitonal data after the refresh.
        File frames = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bitonal_i/" + name);
        frames.mkdirs();
        CompletedFigures.addCompleted(name);
        ColorByNumberData.refreshCache(RuntimeEnvironment.getApplication(), true);
        assertTrue(ColorByNumberData.getBitonalNames().contains(name));
        assertFalse(ColorByNumberData.getSvgNames().contains(name));

        // Deleting drops the bitonal name and the completion record and removes the frames folder.
        ColorByNumberData.deleteColorData(name);
        assertFalse(ColorByNumberData.getBitonalNames().contains(name));
        assertFalse(CompletedFigures.getCompleted().contains(name));
        assertFalse(frames.exists());

        // an SVG history file makes an SVG name; a reset drops it
        File history = new File(AppUtils.getStoragePath() + "fig/svg/" + name + ".txt");
        history.getParentFile().mkdirs();
        new FileOutputStream(history).close();
        ColorByNumberData.refreshCache(null, false);
        assertTrue(ColorByNumberData.getSvgNames().contains(name));
        // The reset deletes the history file, and the SVG name list no longer holds the name.
        ColorByNumberData.resetColorData(name, null);
        assertFalse(history.exists());
        assertFalse(ColorByNumberData.getSvgNames().contains(name));
    }

    @Test
    public void everyFigureSourceOpens() throws Exception {
        // pack figure (-5), once the pack is delivered
        AssetPackManagerFactory.getInstance(RuntimeEnvironment.getApplication())
                .fetch(Collections.singletonList("OnDemandPack_pixel"));
        idle(2000);
        open(-5, "food_021", null, asset("OnDemandPack_pixel/pixel/z_fig_food_021.png"));
        assertFalse(activity.isFinishing());
        assertEquals(paletteSize, buttons().getChildCount());
        controller.pause().stop().destroy();

        // user picture (-2) and a plain file (-1)
        Bitmap user = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        user.eraseColor(Color.RED);
        user.setPixel(1, 1, Color.BLUE);
        File userFile = new File(AppUtils.getStoragePath() + "user/test_colBN33");
        userFile.getParentFile().mkdirs();
        BitmapSaver.save(user, userFile.getAbsolutePath());
        // Id -2 opens a user picture from its path, named in the 099_user__100_<name>_colBN33
        // form.
        open(-2, "099_user__100_test_colBN33", userFile.getAbsolutePath(), user);
        assertEquals(2, buttons().getChildCount());
        // a user picture gets no tag info
        assertFalse(TagInfoHelper.hasTagInfo("099_user__100_test_colBN33", activity));
        controller.pause().stop().destroy();

        File plain = new File(AppUtils.getStoragePath() + "plain.png");
        FileOutputStream os = new FileOutputStream(plain);
        user.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        // Id -1 opens a plain PNG from the given path and gives the same two buttons.
        open(-1, "plain", plain.getAbsolutePath(), user);
        assertEquals(2, buttons().getChildCount());
        controller.pause().stop().destroy();

        // a drawable id
        open(R.drawable.comp_btn_perspective, "perspective", null, null);
        assertEquals(1, buttons().getChildCount());
        controller.pause().stop().destroy();

        // nothing to load: the screen closes
        open(-1, "missing", AppUtils.getStoragePath() + "missing.png", null);
        assertTrue(activity.isFinishing());
    }
}
