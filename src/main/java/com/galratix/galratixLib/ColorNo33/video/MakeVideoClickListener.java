package com.galratix.galratixLib.ColorNo33.video;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.popup.AnchoredPopup;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import org.jcodec.api.android.AndroidSequenceEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The Make button of PenVideoMaker's popup. Shows a progress dialog, writes the frames
 * files/tmp/<name>_NNN.png on a worker thread (createFrames from the recorded steps, or
 * createTimedFrames from the fill order), encodes them to <storage>/share/<name>.mp4
 * (<name>_s.mp4 for the timed kind) and then shows the share/check rows.
 */
public class MakeVideoClickListener implements View.OnClickListener {

    /** Frames per second of the step video and of the timed video. */
    static final int FPS_STEPS = 5;
    static final int FPS_TIMED = 15;
    /** Frames a timed video aims at over its normal-speed stretches at speed 100 (x1). */
    static final int TIMED_FRAMES = 300;

    /** PenVideoMaker's frame builders share static bitmaps, so only one run at a time. */
    private static boolean running = false;

    private final PenVideoMaker maker;
    private final Bitmap baseBitmap;
    private final AppCompatActivity act;
    private final boolean isTimedMode;
    private final String shareName;
    private final int[][] colorMap;
    private final int[] coordinateArray;
    private final ArrayList<Integer> speedlist;
    private final Bitmap overlayTemp;
    private final Handler handler;
    private final LinearLayout shareRow;
    private final LinearLayout checkRow;

    /** popup: the video popup the button sits in (it stays open while the video is made). */
    public MakeVideoClickListener(PenVideoMaker maker, Bitmap baseBitmap, AnchoredPopup popup, AppCompatActivity act,
                                  boolean isTimedMode, String shareName, int[][] colorMap, int[] coordinateArray,
                                  ArrayList<Integer> speedlist, Bitmap overlayTemp, Handler handler,
                                  LinearLayout shareRow, LinearLayout checkRow) {
        this.maker = maker;
        this.baseBitmap = baseBitmap;
        this.act = act;
        this.isTimedMode = isTimedMode;
        this.shareName = shareName;
        this.colorMap = colorMap;
        this.coordinateArray = coordinateArray;
        this.speedlist = speedlist;
        this.overlayTemp = overlayTemp;
        this.handler = handler;
        this.shareRow = shareRow;
        this.checkRow = checkRow;
    }

    @Override
    public void onClick(final View v) {
        synchronized (MakeVideoClickListener.class) {
            if (running) return;
            running = true;
        }
        v.setEnabled(false);

        final ProgressDialog progress = new ProgressDialog(act);
        progress.setTitle(maker.popupTitle);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();

        final ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(final int percent) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setProgress(percent);
                    }
                });
            }
        };
        final int speed = maker.videoSpeed;

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    ok = makeVideo(listener, speed) != null;
                } catch (Throwable t) {
                    Log.e("MakeVideo", "making the video failed", t);
                } finally {
                    synchronized (MakeVideoClickListener.class) {
                        running = false;
                    }
                }
                final boolean made = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progress.isShowing()) progress.dismiss();
                        v.setEnabled(true);
                        if (made) {
                            shareRow.setVisibility(View.VISIBLE);
                            checkRow.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(act, R.string.video_make_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Writes the frames and encodes them. Returns the mp4 written, or null when no frames could
     * be made.
     */
    File makeVideo(ProgressListener listener, int speed) throws Exception {
        String name = shareName.replace(".png", "");
        File tmpDir = new File(act.getFilesDir(), "tmp");
        deleteFrames(tmpDir, name);

        boolean made;
        if (isTimedMode) {
            made = coordinateArray != null && speedlist != null
                    && PenVideoMaker.createTimedFrames(name + ".png", baseBitmap, colorMap, coordinateArray, act, listener,
                    timedFrameCount(speed), speedlist);
        } else {
            made = PenVideoMaker.createFrames(name + ".png", baseBitmap, colorMap, overlayTemp, act, listener);
        }
        if (!made) return null;

        File shareDir = new File(AppUtils.getStoragePath() + "share/");
        if (!shareDir.exists()) shareDir.mkdirs();
        File mp4 = new File(shareDir, name + (isTimedMode ? "_s.mp4" : ".mp4"));
        int frames = encode(tmpDir, name, mp4, isTimedMode ? FPS_TIMED : FPS_STEPS, listener);
        deleteFrames(tmpDir, name);
        listener.onProgress(100);
        return frames > 0 ? mp4 : null;
    }

    /**
     * Frames the timed video aims at: fewer at x3 (speed 300), and never more than the points
     * createTimedFrames has to split (its points per frame must stay at least 1).
     */
    int timedFrameCount(int speed) {
        int frames = TIMED_FRAMES * 100 / Math.max(speed, 1);
        int limit = (baseBitmap == null) ? 1 : baseBitmap.getWidth() * baseBitmap.getHeight();
        for (int i = 0; i + 2 < speedlist.size(); i += 3) {
            int rangeSpeed = speedlist.get(i);
            limit -= (speedlist.get(i + 2) - speedlist.get(i + 1)) * (rangeSpeed - 1) / rangeSpeed;
        }
        return Math.max(1, Math.min(frames, limit));
    }

    /**
     * Encodes tmpDir/<name>_000.png, _001.png ... (up to the first missing number) into mp4.
     * Every frame is brought to the first frame's size, rounded down to even sides for H.264.
     * Returns the number of frames encoded; with none, no file is left behind.
     */
    static int encode(File tmpDir, String name, File mp4, int fps, ProgressListener listener) throws Exception {
        int total = 0;
        while (frameFile(tmpDir, name, total).exists()) total++;
        if (total == 0) return 0;

        AndroidSequenceEncoder enc = AndroidSequenceEncoder.createSequenceEncoder(mp4, fps);
        int w = 0;
        int h = 0;
        int count = 0;
        try {
            for (int i = 0; i < total; i++) {
                Bitmap frame;
                InputStream in = new FileInputStream(frameFile(tmpDir, name, i));
                try {
                    frame = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                if (frame == null) continue;
                if (w == 0) {
                    w = frame.getWidth() & ~1;
                    h = frame.getHeight() & ~1;
                }
                if (frame.getWidth() != w || frame.getHeight() != h) {
                    Bitmap scaled = Bitmap.createScaledBitmap(frame, w, h, true);
                    frame.recycle();
                    frame = scaled;
                }
                enc.encodeImage(frame);
                frame.recycle();
                count++;
                listener.onProgress(50 + (i + 1) * 49 / total);
            }
        } finally {
            enc.finish();
        }
        if (count == 0) mp4.delete();
        return count;
    }

    static File frameFile(File tmpDir, String name, int n) {
        return new File(tmpDir, name + String.format(Locale.US, "_%03d.png", n));
    }

    /** Removes frames of an earlier run, so a shorter run does not pick up its tail. */
    static void deleteFrames(File tmpDir, String name) {
        File[] files = tmpDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String n = f.getName();
            if (n.startsWith(name + "_") && n.substring(name.length() + 1).matches("[0-9]{3}\\.png")) {
                f.delete();
            }
        }
    }
}
