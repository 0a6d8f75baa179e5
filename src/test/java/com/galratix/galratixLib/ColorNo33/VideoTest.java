/*
 * Tests the time-lapse video that PenVideoMaker makes, checks and shares. setUp points AppUtils at
 * the application and turns panel mode and vibration off, so figures open in Zoom_view. open loads
 * a bundled PNG figure in ColorByNumberActivity and decodes the same asset unscaled, so colourAll
 * can tap every coloured cell in view coordinates. make presses the make button and sleeps in real
 * time while idling the looper, until the worker re-enables the button. Frame counts read from the
 * mp4 with jcodec's demuxer are compared with recorded step files, or sampled points, plus twelve
 * fixed frames.
 */
package com.galratix.galratixLib.ColorNo33;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberActivity;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberFeatures;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.CompletedFigures;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.Zoom_view;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;
import com.galratix.galratixLib.ColorNo33.video.PenVideoMaker;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.time.Duration;

/** Making, checking and sharing the time-lapse video, from the screens that open PenVideoMaker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {

    /**
     * Set by open and used by colourAll and the assertions: the screen, its view and the decoded
     * figure.
     */
    private ColorByNumberActivity activity;
    private Zoom_view zoom;
    private Bitmap figure;

    @Before
    public void setUp() {
        // Set before anything resolves the storage path or reads preferences through AppUtils.
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        AppUtils.storageMode = 0;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("panelMode", false).putBoolean("flagVibration", false).commit();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens a bundled pixel figure in the colouring screen, as the grid does. */
    private void open(String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColorByNumberActivity.class);
        intent.putExtra("imageId", -4);
        intent.putExtra("imageName", name);
        activity = Robolectric.buildActivity(ColorByNumberActivity.class, intent).setup().get();
        zoom = (Zoom_view) activity.findViewById(R.id.zoom_view);
        idle(50);
        // Three draw-and-idle rounds give the view time to load and lay out the figure before any
        // tap. The bitmap uses the view's size, so layout must already have run.
        for (int i = 0; i < 3; i++) {
            zoom.draw(new Canvas(Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888)));
            idle(300);
        }
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("figure/" + name + ".png");
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Without inScaled false, density scaling would change the bitmap size, and x and y would
        // no longer match figure cells.
        o.inScaled = false;
        figure = BitmapFactory.decodeStream(in, null, o);
    }

    /** Colours every cell with its own colour (buttons numbered by first appearance, row by row). */
    private void colourAll() {
        // Buttons are numbered by first appearance in row order, so the map assigns indices the
        // same way. Transparent and white cells need no colour and are skipped. Each entry holds
        // x, y and its button index.
        java.util.Map<Integer, Integer> index = new java.util.HashMap<Integer, Integer>();
        java.util.List<int[]> cells = new java.util.ArrayList<int[]>();
        for (int y = 0; y < figure.getHeight(); y++) {
            for (int x = 0; x < figure.getWidth(); x++) {
                int c = figure.getPixel(x, y);
                if (Color.alpha(c) == 0 || c == Color.WHITE) continue;
                if (!index.containsKey(c)) index.put(c, index.size());
                cells.add(new int[]{x, y, index.get(c)});
            }
        }
        LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.llBtn);
        // The figure fills the view's width and is centred vertically. For example, a 1080-wide
        // view and a 40-pixel figure give 27 px cells, so column 3's centre is 3.5 × 27 = 94.5.
        float cell = zoom.getWidth() / (float) figure.getWidth();
        for (int[] c : cells) {
            ((LinearLayout) buttons.getChildAt(c[2])).getChildAt(1).performClick();
            float x = (c[0] + 0.5f) * cell;
            float y = (zoom.getHeight() - figure.getHeight() * cell) / 2f + (c[1] + 0.5f) * cell;
            long t = SystemClock.uptimeMillis();
            zoom.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            zoom.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
            idle(20);
        }
        // Three seconds of looper time let the completion work after the last cell run before the
        // menu is read.
        idle(3000);
    }

    /** Clicks Make and runs the main looper until the worker has finished (the button is enabled again). */
    private void make(View popup) throws Exception {
        View btn = popup.findViewById(R.id.btnMakeVideo);
        btn.performClick();
        assertFalse(btn.isEnabled());
        // Up to 1200 rounds of 100 ms, two minutes of real time, while the worker encodes. The
        // idle lets the worker's posted re-enable run.
        for (int i = 0; i < 1200 && !btn.isEnabled(); i++) {
            Thread.sleep(100);
            idle(10);
        }
        assertTrue("the video run did not end", btn.isEnabled());
    }

    private static int mp4Frames(File mp4) throws Exception {
        SeekableByteChannel ch = NIOUtils.readableChannel(mp4);
        try {
            // The channel is closed in finally, even when demuxing fails.
            return MP4Demuxer.createMP4Demuxer(ch).getVideoTrack().getMeta().getTotalFrames();
        } finally {
            ch.close();
        }
    }

    @Test
    public void makeFromTheCompletionMenuEncodesOneFramePerStepThenChecksAndShares() throws Exception {
        String name = "animal_001";
        // Clears any earlier completion and video, so the completion menu appears and the mp4 is
        // freshly made.
        CompletedFigures.removeCompleted(name);
        File mp4 = new File(AppUtils.getStoragePath() + "share/" + name + ".mp4");
        mp4.delete();
        open(name);
        colourAll();

        // The completion menu offers the video once enough steps were recorded.
        View menu = latestPopup().getContentView();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ll1).getVisibility());
        menu.findViewById(R.id.btnShareVideo).performClick();
        idle(100);
        PopupWindow videoPopup = latestPopup();
        assertTrue(videoPopup.isShowing());
        View popup = videoPopup.getContentView();
        // Before making, the result row is hidden and the x3 choice is invisible for a video built
        // from step images.
        assertEquals(View.GONE, popup.findViewById(R.id.ll1).getVisibility());
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.chbX3).getVisibility());

        make(popup);
        assertTrue(mp4.exists());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.ll1).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.ll2).getVisibility());
        // Frames: blank, one per recorded step, full colour, logo and its nine copies.
        File[] steps = new File(activity.getFilesDir(), "bitonal_i/" + name).listFiles();
        int stepCount = 0;
        for (File f : steps) {
            if (f.getName().startsWith("b_") && !f.getName().equals("b_last.png")) stepCount++;
        }
        assertTrue(stepCount >= 10);
        assertEquals(stepCount + 12, mp4Frames(mp4));
        // The frame files are cleared after encoding.
        assertFalse(new File(activity.getFilesDir(), "tmp/" + name + "_000.png").exists());

        // Check plays it in VideoDialog.
        popup.findViewById(R.id.btnCheck).performClick();
        idle(100);
        assertFalse(videoPopup.isShowing());
        assertEquals(mp4.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(activity).getString("path_mp4", ""));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DialogFragment"));

        // Share hands the mp4 on through the app's FileProvider.
        popup.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galratix.ColorNo33_poupelle.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/share/" + name + ".mp4"));
    }

    @Test
    public void timedVideoAtX3FollowsTheFillOrderIntoTheSFile() throws Exception {
        String name = "test_vid";
        File dir = new File(AppUtils.getStoragePath() + "figure/");
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, name + ".svg"));
        w.write("<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 100 100'>"
                + "<rect x='0' y='0' width='50' height='100' fill='#ff0000'/>"
                + "<rect x='50' y='0' width='50' height='100' fill='#0000ff'/></svg>");
        w.close();
        open("animal_002");
        // Region 1 is the blue right half. Filling it gives prepareVideo a fill order to trace on
        // a 40-point grid.
        ColorByNumberFeatures f = new ColorByNumberFeatures(activity, 100, 1);
        f.loadSvg(name + ".svg");
        f.buildRegionMap();
        f.fillRegion(1);
        f.prepareVideo(name + ".svg", 40);
        int points = f.videoPoints.length;
        assertTrue(points > 0);

        // As Zoom_view_svg opens it after prepareVideo.
        new PenVideoMaker() {
            @Override
            public void goBack() {
            }
        }.showTimedPopup(activity, f.videoBase, f.videoColors, f.videoColored, name, f.videoPoints, f.videoSpeeds)
                .showAt(R.id.rlRoot);
        idle(100);
        View popup = latestPopup().getContentView();
        View x3 = popup.findViewById(R.id.chbX3);
        assertEquals(View.VISIBLE, x3.getVisibility());
        x3.performClick();
        make(popup);

        File mp4 = new File(AppUtils.getStoragePath() + "share/" + name + "_s.mp4");
        assertTrue(mp4.exists());
        // With x3 checked, only the _s file is written.
        assertFalse(new File(AppUtils.getStoragePath() + "share/" + name + ".mp4").exists());
        // x3 aims at 100 frames over 40x40 points: one every 16 points, plus blank, full, logo and nine copies.
        int every = 40 * 40 / 100;
        assertEquals((points + every - 1) / every + 12, mp4Frames(mp4));
    }

    @Test
    public void makeWithoutRecordedStepsSaysSoAndWithOneStepThatAddedNothingMakesTheVideo() throws Exception {
        String name = "animal_002";
        open(name);
        File mp4 = new File(AppUtils.getStoragePath() + "share/nosteps.mp4");
        // An 8×8 blank bitmap with no step folder: making fails, shows the failure toast, writes
        // no mp4 and keeps the result row hidden.
        Bitmap gray = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        new PenVideoMaker() {
            @Override
            public void goBack() {
            }
        }.showPopup(activity, gray, null, gray, "nosteps").showAt(R.id.rlRoot);
        idle(100);
        View popup = latestPopup().getContentView();
        make(popup);
        assertFalse(mp4.exists());
        assertEquals(View.GONE, popup.findViewById(R.id.ll1).getVisibility());
        assertEquals(activity.getString(R.string.video_make_failed), ShadowToast.getTextOfLatestToast());

        // One recorded step that painted nothing new: blank, that step, full colour, logo and its nine copies.
        File steps = new File(activity.getFilesDir(), "bitonal_i/nosteps");
        steps.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(steps, "b_000.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The same popup is reused after the failure. One step gives 1 + 12 = 13 frames.
        make(popup);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.ll1).getVisibility());
        assertEquals(13, mp4Frames(mp4));
    }
}
