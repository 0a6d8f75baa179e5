/*
 * Shows a colour-by-number figure in which each pixel of a bitmap is one cell, and handles
 * zooming, panning, painting, saving and sharing. onDraw drives loading in two posted stages:
 * setupFigure through finishLoadingRunnable, then layer building and progress restore through
 * loadBitmapRunnable, with busyFlag blocking input in between. onTouchEvent classifies gestures.
 * paintAt maps touches to cells and either paints them or queues them for floodFill on the worker
 * thread, which posts drawing batches back to the UI thread. updateCounter tracks progress per
 * colour and leads to completion, zoom-out, fireworks and the share menu. startFigure must run
 * before the first draw, and release ends the worker, saves and recycles bitmaps.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.ads.RewardedVideoManager;
import com.galratix.galratixLib.ColorNo33.anim.AnimationEndCallback;
import com.galratix.galratixLib.ColorNo33.ondemand.PixelPackLoader;
import com.galratix.galratixLib.ColorNo33.explain.ExplainHint;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.BitmapSaver;
import com.galratix.galratixLib.ColorNo33.galratixPushButton.PushButton;
import com.galratix.galratixLib.ColorNo33.policy.AdPolicy;
import com.galratix.galratixLib.ColorNo33.popup.AnchoredPopup;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;
import com.galratix.galratixLib.ColorNo33.util.MediaStoreSaver;
import com.galratix.galratixLib.ColorNo33.util.ShareHelper;
import com.galratix.galratixLib.ColorNo33.video.PenVideoMaker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps all cell state in plain fields shared by the UI thread and the worker thread; only
 * setCellDone is synchronized, and the two cell queues are concurrent.
 */
public class Zoom_view extends View
{
  /**
   * Cast from the constructor's Context, so the view must be inflated by an Activity; every
   * findViewById for the toolbar goes through it.
   */
  private Activity activity;
  /**
   * Base name for stored files: <name>.png under fig/ for progress, <name>_320.png under share/
   * for sharing and <name>.mp4 under share/ for video; also the key in CompletedFigures.
   */
  private String figureName;
  /**
   * Chooses the loader in setupFigure and loadSavedProgress: -4 reads a PNG or renders an SVG, -5
   * reads from the pixel asset pack, and other values are tried as a drawable resource id, falling
   * back to loadFigureBitmap, which handles -1 and -2.
   */
  private int figureSource;
  /**
   * A file path, not a folder: loadFigureBitmap opens it directly.
   */
  private String subDir;

  /**
   * Selects the render path in onDraw: 0 draws white backgrounds and outlines per cell, other
   * values draw the prebuilt grayLayer when zoomed out, and 2 and 3 also keep coloredLayer drawn
   * when zoomed in.
   */
  private int mode = 0;

  /**
   * Pixels per cell in grayLayer; setupFigure shrinks it together with cellSize.
   */
  private float gridSpacing = 7.f;
  /**
   * Pixels per cell in coloredLayer, which is the figure width times cellSize wide; the layer is
   * stretched into dstRect when drawn, so this sets layer resolution, not on-screen size.
   */
  private float cellSize = 7.f;
  /**
   * At scale 1 the figure is minCellSize view widths wide, so targetScale, the fit scale, equals
   * 1/minCellSize. Example: with 3, a 100-cell figure on a 1080 px view gets baseScale 32.4 and
   * fits at scale 1/3, 10.8 px per cell.
   */
  private float minCellSize = 3.f;
  /**
   * minZoom and maxZoom multiply targetScale, so scale stays between the fit scale and 30 times
   * it; with fit 1/3 the top is 10, which is 324 px per cell in the example above.
   */
  private float minZoom = 1.f;
  private float maxZoom = 30.f;
  /**
   * Set by loadBitmapRunnable; until then neither the autosave in updateTotalCount nor the
   * snapshots in setCellDone run.
   */
  private boolean figureLoaded = false;
  /**
   * baseScale is screen pixels per cell at scale 1; imageWidthScaled and imageHeightScaled are the
   * figure size in those pixels, before scale is applied.
   */
  private float baseScale = 1.f,
    imageWidthScaled = 0.f,
    imageHeightScaled = 0.f;
  /**
   * srcRect covers the figure in bitmap pixels, the two layer rects each cover a whole layer, and
   * dstRect is the figure at baseScale; every bitmap is stretched from its own rect into dstRect,
   * so all of them line up.
   */
  private Rect srcRect = null, grayLayerRect = null, coloredLayerRect = null, dstRect = null;
  /**
   * Palette index of the active colour; cellLabels holds indices as decimal strings, so matches
   * compare against String.valueOf(selectedColor).
   */
  private int selectedColor = 0;
  /**
   * targetScale is the fit scale, scale the current zoom, and lastScale the zoom at the previous
   * draw, which onDraw and paintAt use to turn screen points into figure positions.
   */
  private float targetScale = 1.f, scale = 1.f, lastScale = 1.f;
  /**
   * touchDownX/Y store the finger position minus the offset at ACTION_DOWN, so during a drag
   * offset = finger - touchDown keeps the grabbed point under the finger; onDraw clamps offsetX/Y
   * into anchorX/Y.
   */
  private float touchDownX = 0.f, touchDownY = 0.f, offsetX = 0.f, offsetY = 0.f;
  private boolean dragging = false;
  private float lastOffsetX = 0.f, lastOffsetY = 0.f;
  /**
   * Distance of the finger from the ACTION_DOWN point, used for the tap test, the long-press test
   * and the drag threshold.
   */
  private double moveDistance = 0.f;
  /**
   * True from a second finger going down until the next ACTION_DOWN, so lifting after a pinch
   * never paints.
   */
  private boolean pinching = false;
  /**
   * Pinch centre in screen pixels, set to 0,0 once the zoom snaps back to fit; paintAt also writes
   * its touch points here.
   */
  private float touchX = 0.f, touchY = 0.f;
  private Bitmap figureBitmap = null, grayscaleBitmap = null, grayLayer = null, coloredLayer = null;
  private ColorByNumberActivity parentActivity = null;
  private boolean vibrationEnabled = true;
  /**
   * Pixels a finger must move before a drag pans; setupFigure sets it between 10 and 20 by screen
   * size.
   */
  int dragThreshold = 10;
  private final static int touchNone = 0;
  private final static int touchDrag = 1;
  private final static int touchPinch = 2;
  /**
   * Holds one of the three touch constants for the current gesture; ACTION_UP treats touchNone, or
   * a drag under 10 px, as a tap.
   */
  private int touchMode;
  private ScaleGestureDetector scaleDetector;
  /**
   * Per-cell tables indexed [x][y], sized from the figure in initCellData. A label is "-1" for a
   * transparent pixel, "white" for opaque white, or the cell's palette index.
   */
  String[][] cellLabels = null;
  /**
   * Either "" or the palette index of a wrong colour placed on the cell; drawn as a faint tint and
   * saved in that colour.
   */
  String[][] cellMarks = null;
  int[][] cellColors = null;
  /**
   * Correct-colour flag; change it through setCellDone so filledCount and the snapshots stay in
   * step.
   */
  boolean[][] cellDone = null;
  /**
   * palette lists colours in order of first appearance, scanning row by row; totalCounts,
   * doneCounts and darkText share its indices, and colorIndex maps each ARGB value back to its
   * index.
   */
  ArrayList<Integer> palette = null;
  ArrayList<Integer> totalCounts = null;
  ArrayList<Integer> doneCounts = null;
  /**
   * True when the colour's weighted luminance is under 127, which turns the button's number white.
   */
  ArrayList<Boolean> darkText = null;
  HashMap<Integer, Integer> colorIndex = null;

  private Toast toast;
  private float zoomStep;
  /**
   * Runs on the UI thread every 5 ms after startZoomAnimation. It steps scale by zoomStep until
   * scale is within 0.1 of targetScale, then snaps, recentres and finishes the completion
   * sequence.
   */
  private Runnable scaleRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      scale += zoomStep;
      invalidate();

      // Example: going from 2.0 to 1/3 with step -0.1, the 16th step leaves 0.4, within 0.1 of the
      // target, so the else branch snaps to the target.
      if (0.1 < Math.abs(targetScale - scale))
        uiHandler.postDelayed(this, 5);
      else
      {
        scale = targetScale;
        if (pinching == false)
        {
          touchX = 0;
          touchY = 0;
        }
        // Centres the figure by subtracting half its on-screen size from the view centre. A
        // 100-cell figure at baseScale 32.4 and scale 1/3 is 1080 px wide, so on a 1080 px view
        // offsetX is 0.
        offsetX = -(figureBitmap.getWidth() / 2.f) * baseScale * scale + viewWidth / 2.f;
        offsetY = -(figureBitmap.getHeight() / 2.f) * baseScale * scale + viewHeight / 2.f;
        // Zeroing the pinch offset and copying the offset into the anchor and last values gives
        // onDraw's pinch formula a clean start at the new scale.
        panOffsetX = 0;
        panOffsetY = 0;
        anchorX = offsetX;
        anchorY = offsetY;
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
        lastScale = scale;
        invalidate();

        // celebrate is set only when something is painted, so fireworks, and through their end
        // callback the complete menu, follow only a zoom-out after painting; reopening a finished
        // figure just shows the toast.
        if (celebrate)
        {
          celebrate = false;
          playFireworks();
        }

        // Cancels the previous toast first so repeated messages don't queue up.
        if (toast != null)
          toast.cancel();
        toast = Toast
          .makeText(activity, activity.getString(R.string.alertDialog_common_ok), Toast.LENGTH_SHORT);
        toast.show();
        busy = false;
      }
    }
  };
  
  boolean celebrate = false;
  private TextView videoLoadingText = null;
  private boolean hintRequested = false;
  
  /**
   * Pinch zoom: multiplies scale by the detector's factor and clamps it, and does nothing while
   * busyFlag is set. Clearing longPressed and restarting lastTouchTime keeps a slow pinch from
   * turning into a painting long press.
   */
  private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
  {
    @Override
    public boolean onScale(final ScaleGestureDetector detector){
      if(busyFlag == true){
        return true;
      }
      longPressed = false;
      lastTouchTime = System.nanoTime();
      scale *= detector.getScaleFactor();
      // Same bounds onDraw applies: from targetScale to 30 times it.
      scale = Math.max(minZoom * targetScale, Math.min(scale, maxZoom * targetScale));
      invalidate();
      return true;
    }
  }
  
  /**
   * Reports the platform's long press by setting longPressed, which makes moves paint instead of
   * pan and turns on stroke interpolation in paintAt.
   */
  private class gestureListener extends GestureDetector.SimpleOnGestureListener
  {
    @Override
    public void onLongPress(MotionEvent e)
    {
      longPressed = true;
    }
  };
  
  /**
   * Time of ACTION_DOWN or of the last pinch step; the long-press test in onTouchEvent needs 300
   * ms since then.
   */
  Long lastTouchTime;
  Boolean longPressed = false;
  final GestureDetector gestureDetector = new GestureDetector(new gestureListener());
  /**
   * The offset actually used to draw, after onDraw has clamped offsetX/Y to keep the figure on
   * screen.
   */
  private float anchorX = 0, anchorY = 0;
  /**
   * Last cell paintAt handled; -1 means none.
   */
  int lastCellX = -1, lastCellY = -1;
  /**
   * Previous stroke point for interpolation; 0 means there is none, and ACTION_UP resets it.
   */
  float prevTouchX = 0f, prevTouchY = 0f;
  /**
   * Counts paintAt calls and hint fills. While it is 0 setCellDone makes no snapshots, and
   * updateTotalCount autosaves at 100, 200 and so on.
   */
  int paintCount = 0;
  /**
   * Translation from pinch anchoring, recomputed on each draw so the point under the pinch centre
   * stays put.
   */
  float panOffsetX = 0, panOffsetY = 0;
  /**
   * Refreshed at the start of each onDraw; setupFigure reads them, which is why it runs from a
   * draw.
   */
  float viewWidth;
  float viewHeight;
  private boolean busy;
  private boolean gridVisible;
  private Paint bitmapPaint;
  private Paint cellPaint;
  private Paint whitePaint;
  /**
   * highlightPaint carries the selected colour for correct cells, dimPaint is the faint tint for
   * marks, and eraserPaint clears pixels with DST_OUT before a cell is redrawn.
   */
  private Paint highlightPaint;
  private Paint dimPaint;
  private Paint strokePaint;
  private Paint textPaint;
  private Paint eraserPaint;
  private Paint selectionPaint;
  /**
   * toolbarHeight is 70 dp: the top band the figure may not be panned under, and the size of the
   * mini map.
   */
  float density, toolbarHeight;
  ArrayList<PushButton> colorButtons;
  ArrayList<TextView> counterViews;
  /**
   * Worker thread that runs floodFill. Until startFigure replaces workerHandler with one on this
   * thread's looper, workerHandler posts to the thread that built the view.
   */
  private HandlerThread workerThread;
  private boolean drawingLayer = false;
  private Handler workerHandler = new Handler();
  // The UI thread and the worker both use these queues, so they are thread-safe.
  private Queue<int[]> pendingCells = new ConcurrentLinkedQueue<int[]>();
  /**
   * Cells floodFill has marked done on the worker, waiting to be drawn into coloredLayer by
   * runnables it posts to the UI thread.
   */
  private Queue<int[]> fillQueue = new ConcurrentLinkedQueue<int[]>();
  
  /**
   * Runs on the worker: takes one queued cell and flood-fills from it into coloredLayer. Every add
   * to pendingCells comes with one post, so each run drains one cell.
   */
  private Runnable drainRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      int[] cell = pendingCells.poll();
      Canvas canvas = new Canvas(coloredLayer);
      // busyFlag blocks touches and buttons during the fill, while drawingLayer lets onDraw keep
      // drawing, so batches posted by floodFill still appear.
      busyFlag = true;
      drawingLayer = true;
      if(cell != null){
        floodFill(cell[0], cell[1], canvas);
      }
      busyFlag = false;
      drawingLayer = false;
      uiHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // In debug mode a hint started by the tool button's long press chains: each finished
          // fill asks fillNextCell for the next region until the figure is complete.
          if(AdPolicy.isDebugMode() && hintRequested){
            fillNextCell(null);
          }
        }
      });
    }
  };

  /**
   * Inflated from layout XML; the context must be an Activity.
   */
  public Zoom_view(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
    attachContext(context);
  }

  /**
   * Builds every cell table and the palette in one row-by-row pass over the figure. Fully
   * transparent pixels become "-1", and opaque white (all four channels 255) becomes "white" and
   * counts as done. Every other colour gets a palette index the first time it appears and adds one
   * to that colour's total.
   */
  private void initCellData(Bitmap bitmap)
  {
    cellLabels = new String[bitmap.getWidth()][bitmap.getHeight()];
    cellMarks = new String[bitmap.getWidth()][bitmap.getHeight()];
    cellColors = new int[bitmap.getWidth()][bitmap.getHeight()];
    cellDone = new boolean[bitmap.getWidth()][bitmap.getHeight()];
    colorIndex = new HashMap<Integer, Integer>();
    palette = new ArrayList<Integer>();
    totalCounts = new ArrayList<Integer>();
    doneCounts = new ArrayList<Integer>();
    darkText = new ArrayList<Boolean>();

    int width, height, colorNow, row;
    int[] rowData;

    try{
      width = bitmap.getWidth();
      for (height = bitmap.getHeight(), rowData = new int[width], row = 0; row < height; row++){
        bitmap.getPixels(rowData, 0, width, 0, row, width, 1);
        for (int col = 0; col < width; col++){
          colorNow = rowData[col];
          int alpha = colorNow >> 24 & 0xFF;
          int red = colorNow >> 16 & 0xFF;          
          int green = colorNow >> 8 & 0xFF;
          int blue = colorNow & 0xFF;
          int whiteSum = alpha + red + green + blue;
          
          if(0 == alpha){
            cellLabels[col][row] = "-1";
            cellColors[col][row] = colorNow;
            cellMarks[col][row] = "";
          }else if(255*4 == whiteSum){
            // While paintCount is 0, as on first load, setCellDone only raises filledCount, so the
            // snapshot count later includes these white cells.
            setCellDone(col, row, true, activity);
            cellLabels[col][row] = "white";
            cellColors[col][row] = colorNow;
            cellMarks[col][row] = "";
          } else{
            if(!this.colorIndex.containsKey(colorNow)){
              this.colorIndex.put(colorNow, this.palette.size());
              this.palette.add(colorNow);
              totalCounts.add(0);
              doneCounts.add(0);
              // Example: 0xFF102030 has channels 16, 32 and 48; 0.3*16 + 0.59*32 + 0.11*48 =
              // 28.96, under 127, so its number is drawn white.
              if ((int) (0.3 * red + 0.59 * green + 0.11 * blue) < 127){
                darkText.add(true);
              }
              else{
                darkText.add(false);
              }
            }
            int counterArrayNum = colorIndex.get(colorNow);
            cellLabels[col][row] = String.valueOf(counterArrayNum);
            cellColors[col][row] = colorNow;
            cellMarks[col][row] = "";
            totalCounts.set(counterArrayNum, (totalCounts.get(counterArrayNum)) + 1);
          }
        }
      }
    }catch (Exception e){
      return;
    }
  }

  /**
   * Returns a lightened gray copy of the figure, keeping alpha. Each pixel's weighted luminance
   * ave is moved 60% toward white: ave 100 gives 100 + (int)(155 * 0.6) = 193, and black gives
   * 153, so every result lies between 153 and 255. Rows are read and written one at a time, and an
   * exception returns the rows done so far.
   */
  public static Bitmap toGrayscale(Bitmap bmpOriginal){
    int width, height, a, r, g, b, row, col;
    height = bmpOriginal.getHeight();
    width = bmpOriginal.getWidth();
    int[] rowData = new int[width];

    Bitmap gray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    try{
      for(row = 0; row < height; row++){
        bmpOriginal.getPixels(rowData, 0, width, 0, row, width, 1);
        for(col=0; col<width; col++){
          a = rowData[col] >> 24 & 0xFF;
          r = (rowData[col] & 0x00FF0000) >> 16;
          g = (rowData[col] & 0x0000FF00) >> 8;
          b = (rowData[col] & 0x000000FF);
          int ave = (int)(0.3 * r + 0.59 * g + 0.11 * b);
          int fromAve = 255 - ave;
          r = ave + (int) ((float) fromAve * 0.6F);
          g = ave + (int) ((float) fromAve * 0.6F);
          b = ave + (int) ((float) fromAve * 0.6F);
          rowData[col] = Color.argb(a, r, g, b);
        }
        gray.setPixels(rowData, 0, width, 0, row, width, 1);
      }
    }catch (Exception e){
      return gray;
    }
    return gray;

  }

  /**
   * The cast throws ClassCastException for a context that is not an Activity.
   */
  private void attachContext(Context context)
  {
    this.activity = (Activity)context;
    this.scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener());
  }

  /**
   * Loads the figure and sets up all derived state on the UI thread. viewWidth must already be
   * set, because baseScale, the button widths and dragThreshold depend on it.
   */
  private void setupFigure()
  {
    // With filtering off, each figure pixel scales up to a hard-edged cell.
    this.bitmapPaint = new Paint();
    this.bitmapPaint.setColor(Color.argb(255, 255, 0, 255));
    this.bitmapPaint.setAntiAlias(false);
    this.bitmapPaint.setFilterBitmap(false);
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Decodes at the file's own pixel size, since one pixel must stay one cell.
    options.inScaled = false;
    
    // Fallback chain: the source-specific loader, then loadFigureBitmap for file sources, then a
    // placeholder drawable, so the rest of setup still has a bitmap while the activity finishes.
    if(figureSource == -4){ // SVG
      this.figureBitmap = ColorByNumberFeatures.loadFigurePng(this.figureName + ".png", activity);
      if(this.figureBitmap == null){
        this.figureBitmap = ColorByNumberFeatures.renderSvg(this.figureName + ".svg", activity, false, 240, false, true);
      }
    }else if(figureSource == -5){ // pixel pack
      this.figureBitmap =
        PixelPackLoader.toColorBitmap(
          PixelPackLoader.openAsset(
            "pixel/z_fig_" + figureName + ".png", "OnDemandPack_pixel", activity));
    }else{
      this.figureBitmap = BitmapFactory.decodeResource(getResources(), this.figureSource, options);
    }

    if(this.figureBitmap == null){
      this.figureBitmap = loadFigureBitmap(figureSource, subDir, figureName);
    }

    if(this.figureBitmap == null){
      activity.finish();
      this.figureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nothing, options);
    }
    
    // shrink the cell size until the layer bitmaps stay small enough
    while(2000000.f < this.figureBitmap.getWidth() * this.cellSize * this.figureBitmap.getHeight() * this.cellSize){
      // Example: a 200x200 figure keeps 7 (1,960,000); a 250x250 figure drops to 6 (2,250,000) and
      // then to 5 (1,562,500).
      this.cellSize--;
      this.gridSpacing--;
    }

    this.grayscaleBitmap = toGrayscale(this.figureBitmap);

    // Must come before buildColorButtons, which makes one button per palette entry and reads the
    // counts.
    initCellData(this.figureBitmap);
    LinearLayout layoutButton = (LinearLayout)this.activity.findViewById(R.id.llBtn);
    // Removes buttons from an earlier setup so they aren't duplicated.
    layoutButton.removeAllViews();
    buildColorButtons();

    // Example: viewWidth 1080, a figure 100 wide and minCellSize 3 give 32.4 px per cell at scale
    // 1.
    this.baseScale = (this.minCellSize * this.viewWidth) / this.figureBitmap.getWidth();

    this.srcRect = new Rect(0, 0, this.figureBitmap.getWidth(), this.figureBitmap.getHeight());
    this.grayLayerRect = new Rect(0, 0, (int)(this.figureBitmap.getWidth() * this.gridSpacing), (int)(this.figureBitmap.getHeight() * this.gridSpacing));
    this.coloredLayerRect = new Rect(0, 0, (int)(this.figureBitmap.getWidth() * this.cellSize), (int)(this.figureBitmap.getHeight() * this.cellSize));
    this.dstRect = new Rect(0, 0, (int)(this.figureBitmap.getWidth() * this.baseScale), (int)(this.figureBitmap.getHeight() * this.baseScale));
    this.imageWidthScaled = this.figureBitmap.getWidth() * this.baseScale;
    this.imageHeightScaled = this.figureBitmap.getHeight() * this.baseScale;

    this.textPaint = new Paint();
    this.textPaint.setStyle(Paint.Style.FILL);
    this.textPaint.setAntiAlias(false);
    this.textPaint.setColor(Color.argb(255, 0, 0, 0));
    
    this.strokePaint = new Paint();
    this.strokePaint.setStyle(Paint.Style.STROKE);
    this.strokePaint.setStrokeWidth(0);
    this.strokePaint.setAntiAlias(false);
    this.strokePaint.setColor(Color.argb(255, 100, 100, 100));
    
    this.whitePaint = new Paint();
    this.whitePaint.setStrokeWidth(0);
    this.whitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    this.whitePaint.setAntiAlias(false);
    this.whitePaint.setColor(Color.argb(255, 255, 255, 255));
    
    this.cellPaint = new Paint();
    this.cellPaint.setStrokeWidth(0);
    this.cellPaint.setStyle(Paint.Style.FILL);
    this.cellPaint.setAntiAlias(false);
    this.cellPaint.setColor(Color.argb(255, 255, 255, 255));
    this.highlightPaint = new Paint(this.cellPaint);
    
    this.dimPaint = new Paint();
    this.dimPaint.setStrokeWidth(0);
    this.dimPaint.setStyle(Paint.Style.FILL);
    this.dimPaint.setAntiAlias(false);
    this.dimPaint.setColor(Color.argb(55, 255, 255, 255));
    
    this.eraserPaint = new Paint();
    this.eraserPaint.setStrokeWidth(0);
    this.eraserPaint.setStyle(Paint.Style.FILL);
    this.eraserPaint.setColor(Color.argb(255, 255, 255, 255));
    this.eraserPaint.setAntiAlias(false);
    this.eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

    this.selectionPaint = new Paint();
    this.selectionPaint.setStyle(Paint.Style.STROKE);
    this.selectionPaint.setStrokeWidth(3);
    this.selectionPaint.setAntiAlias(false);
    this.selectionPaint.setColor(Color.argb(255, 0, 200, 0));
    // Equals 1/minCellSize, since imageWidthScaled is minCellSize * viewWidth; the zoom starts
    // fitted to the width.
    this.scale = this.targetScale = this.viewWidth / this.imageWidthScaled;

    // Mode 3 draws labels into grayLayer at gridSpacing pixels per cell; the other modes draw them
    // in onDraw, in dstRect units of baseScale.
    if(mode == 3){
      setupTextPaint(gridSpacing);
    }else{
      setupTextPaint(baseScale);
    }
    
    this.density = getResources().getDisplayMetrics().density;
    this.toolbarHeight = 70 * density;
    setupRects();
    
    // Uses the shorter side in dp: 360 dp gives 10, 600 dp gives 15 and 840 dp gives 20, and the
    // result is held between 10 and 20.
    dragThreshold = Math.max(10, (int)((Math.min(this.viewWidth, this.viewHeight) / density -360) / 240 * 5 + 10));
    dragThreshold = Math.min(20, dragThreshold);
  }

  /**
   * Loads the mini map frame and sizes it. The frame is a toolbarHeight square placed 5 dp from
   * the corner, and the figure sits inside it, inset by 0.4 of that margin at top-left and by 2.5
   * times the inset at bottom-right. At density 3 the frame spans 15 to 225 px and the image 21 to
   * 210 px. drawSelectionRect repeats these numbers, so change both together.
   */
  private void setupRects()
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inScaled = false;
    this.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.comp_btn_perspective, options);
    this.iconSrcRect = new Rect(0, 0, this.iconBitmap.getWidth(), this.iconBitmap.getHeight());
    // mini map frame and the image inside it
    float margin = 5 * density;
    float innerPad = 0.4f * margin;
    this.iconRect = new Rect((int)margin, (int)margin, (int)(toolbarHeight + margin), (int)(toolbarHeight + margin));
    this.iconDstRect = new Rect((int)(margin + innerPad), (int)(margin + innerPad), (int)(margin + toolbarHeight - innerPad * 2.5f), (int)(margin + toolbarHeight - innerPad * 2.5f));
  }

  /**
   * Resets the figure: deletes the saved progress PNG, drops coloredLayer so the next draw
   * rebuilds it, clears every cell's done flag and mark, and restores each colour's counter and
   * button.
   */
  private void deleteSavedFigure(String figureFileName)
  {
    File deleteCache = new File(AppUtils.getStoragePath() + "fig/" + figureFileName);
    if (deleteCache.exists())
    {
      deleteCache.delete();
      Toast.makeText(activity, activity.getString(R.string.view_popup_long_click_deleteDone), Toast.LENGTH_LONG).show();
    }
    
    if (this.coloredLayer != null)
    {
      // With coloredLayer null, onDraw posts loadBitmapRunnable to build a fresh layer; the
      // long-click handler removes the figure from CompletedFigures before that runs, so no
      // progress is restored.
      this.coloredLayer.recycle();
      this.coloredLayer = null;
    }
    for (int row = 0; row < this.figureBitmap.getHeight(); row++){
      for (int col = 0; col < this.figureBitmap.getWidth(); col++){
        setCellDone(col, row, false, activity);
        this.cellMarks[col][row] = "";
      }
    }
    for(int i = 0; i < this.palette.size(); i++){
      counterViews.get(i).setVisibility(View.VISIBLE);
      colorButtons.get(i).setVisibility(View.VISIBLE);
      // Zeroing doneCounts before updateCounter keeps it out of the completed-colour branch.
      this.doneCounts.set(i, 0);
      counterViews.get(i).setBackgroundColor(Color.WHITE);
      counterViews.get(i).setTextColor(Color.BLACK);
      colorButtons.get(i).setText(String.valueOf(i));
      updateCounter(i);
    }
    updateCounter(0);
    this.activity.findViewById(R.id.btnComp).setVisibility(View.INVISIBLE);
    this.activity.findViewById(R.id.togGridShowHide).setVisibility(View.VISIBLE);
    invalidate();
  }

  /**
   * Reads the file at the subDir path, with plain BitmapFactory decoding for source -1 and
   * BitmapSaver.decodeFile for -2. Any other source, a missing file or an exception returns null.
   */
  public static Bitmap loadFigureBitmap(int fSource, String subDir, String fName){
    Bitmap loadBitmap = null;
    File loadFile = new File(subDir);

    if(loadFile.exists()){
      try{
      if(fSource == -1){
          FileInputStream is = new FileInputStream(loadFile);
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inScaled = false;
          loadBitmap = BitmapFactory.decodeStream(is);
          is.close();
      }else if(fSource == -2){
        loadBitmap = BitmapSaver.decodeFile(loadFile.getAbsolutePath());
      }
      }catch(Exception e){
      }
    }
    
     return loadBitmap;
  }

  /**
   * Restores progress into coloredLayer. The reference image is the figure itself when it is
   * listed as completed, so every cell matches and is marked done; otherwise it is the PNG saved
   * under fig/. A pixel equal to the cell's colour marks the cell done, another palette colour
   * becomes a mark, and anything else is ignored, reversing what saveFigure writes.
   */
  private void loadSavedProgress(String fileName)
  {
    Bitmap nowBitmap = null;
    // Creates the storage root and its fig/ folder if missing, so later saves have a place to
    // write.
    File dir = new File(AppUtils.getStoragePath());
    if(dir.exists() == false){
      dir.mkdirs();
    }
    dir = new File(AppUtils.getStoragePath() + "fig");
    if(dir.exists() == false){
      dir.mkdirs();
    }

    if(CompletedFigures.getCompleted().contains(this.figureName)){
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;

      if(figureSource == -2 || figureSource == -3 || figureSource == -4){
        if(figureSource == -2){
          // The name must split into exactly two parts on the marker; the second part names the
          // picture under user/.
          String[] subDirs = this.figureName.split("099_user__100_");
          if(subDirs.length == 2){
            File fileCamera = new File(AppUtils.getStoragePath() + "user/" + subDirs[1]);
            try{
              nowBitmap = BitmapSaver.decodeFile(fileCamera.getAbsolutePath());
            }catch (Exception e){
            }
          }
        }else if(figureSource == -4){
          nowBitmap = ColorByNumberFeatures.loadFigurePng(this.figureName + ".png", activity);
          if(nowBitmap == null){
            nowBitmap = ColorByNumberFeatures.renderSvg(this.figureName + ".svg", activity, false, 240, false, true);
          }
        }
      } else if(figureSource == -5){
          nowBitmap =
            PixelPackLoader.toColorBitmap(
              PixelPackLoader.openAsset(
                "pixel/z_fig_" + this.figureName + ".png",  "OnDemandPack_pixel", activity));
      } else{
        nowBitmap = BitmapFactory.decodeResource(activity.getResources(), this.figureSource, options);
        if(nowBitmap == null){
          nowBitmap = loadFigureBitmap(figureSource, subDir, figureName);
        }
      }
    } else{
      File inputFile = new File(AppUtils.getStoragePath() + "fig/" + fileName);
      if(inputFile.exists()){
        try{
          FileInputStream is = new FileInputStream(inputFile);
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inScaled = false;
          nowBitmap = BitmapFactory.decodeStream(is);
          is.close();
        }catch (Exception e){
        }
      }
    }

    // Restores only when the reference has exactly the figure's size, so the [x][y] lookups below
    // stay in range; otherwise nothing is restored.
    if(nowBitmap != null
      && this.figureBitmap.getWidth() == nowBitmap.getWidth()
      && this.figureBitmap.getHeight() == nowBitmap.getHeight()){

      int height, width, colorNow;
      int[] rowData;

      try
      {
        height = nowBitmap.getHeight();
        width = nowBitmap.getWidth();
        rowData = new int[width];
        // coloredLayer must already exist; loadBitmapRunnable creates it just before this call.
        Canvas canvas = new Canvas(this.coloredLayer);
        this.dimPaint.setAlpha(55);
        for(int row = 0; row < height; row++){
          nowBitmap.getPixels(rowData, 0, width, 0, row, width, 1);
          for(int col = 0; col < width; col++){
            // transparent and white cells are never painted
            if(this.cellLabels[col][row].equals("-1")
              || this.cellLabels[col][row].equals("white")){
              continue;
            }
            
            if(this.cellDone[col][row] == false){
              colorNow = rowData[col];
              if(this.cellColors[col][row] == colorNow){
                this.setCellDone(col, row, true, activity);
                this.cellPaint.setColor(this.cellColors[col][row]);
                drawCell(canvas, col, row, this.cellPaint, this.cellSize);
                this.doneCounts.set(colorIndex.get(colorNow), this.doneCounts.get(colorIndex.get(colorNow)) + 1);
              }else{
                if(this.colorIndex.containsKey(colorNow)){
                  this.cellMarks[col][row] = String.valueOf(this.colorIndex.get(colorNow));
                  this.dimPaint.setColor(this.cellColors[col][row]);
                  // Erasing first with the DST_OUT paint clears the cell, so the faint tint
                  // doesn't stack on an earlier one.
                  drawCell(canvas, col, row, this.eraserPaint, this.cellSize);
                  drawCell(canvas, col, row, this.dimPaint, this.cellSize);
                }
              }
            }
          }
        }
        // Counter 0 is left to the updateCounter(0) call that loadBitmapRunnable makes right
        // after. Colours found complete are hidden here without the vibration updateCounter would
        // give.
        for(int i=1; i< this.palette.size(); i++){
          this.counterViews.get(i).setText(
            String.valueOf(this.doneCounts.get(i)) + "/" +String.valueOf(this.totalCounts.get(i)));
          if(this.doneCounts.get(i).intValue() == this.totalCounts.get(i).intValue()){
            this.counterViews.get(i).setBackgroundColor(Color.BLACK);
            this.counterViews.get(i).setTextColor(Color.WHITE);
            this.colorButtons.get(i).setText("OK");
            this.counterViews.get(i).setVisibility(View.GONE);
            this.colorButtons.get(i).setVisibility(View.GONE);
          }
        }
      }catch (Exception e){
      }
    }
  }

  /**
   * Draws every done cell in its own colour into coloredLayer, creating the layer at figure size
   * times cellSize when it is null. It paints over the existing content without clearing it;
   * drawOverlay clears first.
   */
  private Bitmap drawColoredLayer(Bitmap coloredLayer){
    
    if(coloredLayer == null){
      coloredLayer = Bitmap.createBitmap(
        (int)(this.figureBitmap.getWidth() * this.cellSize), (int)(this.figureBitmap.getHeight() * this.cellSize),
        Bitmap.Config.ARGB_8888);
    }
    
    Canvas colorCanvas = new Canvas(coloredLayer);
    
    for(int r=0; r< this.figureBitmap.getHeight(); r++){
      for(int c=0;c<this.figureBitmap.getWidth();c++){       
        if(this.cellDone[c][r] == true && this.cellLabels[c][r] != "white"
          && this.cellLabels[c][r].equals("-1") == false ){
          this.cellPaint.setColor(this.cellColors[c][r]);
          drawCell(colorCanvas, c, r, this.cellPaint, this.cellSize);
        }
      }
    }

    return coloredLayer;
  }

  /**
   * Builds the zoomed-out grid layer. Each cell gets a background, light gray for cells of the
   * selected colour and white otherwise, plus a label in mode 3. A second pass then draws the
   * outlines, so every outline lies over all backgrounds.
   */
  private Bitmap drawGrayLayer(Bitmap grayLayer){

    if(grayLayer == null){
      grayLayer = Bitmap.createBitmap(
        (int)(this.figureBitmap.getWidth() * this.gridSpacing), (int)(this.figureBitmap.getHeight() * this.gridSpacing),
        Bitmap.Config.ARGB_8888);
    }

    Canvas canvas = new Canvas(grayLayer);
    this.whitePaint.setAlpha(255);
    for(int r=0; r< this.figureBitmap.getHeight(); r++){
      for(int c=0;c<this.figureBitmap.getWidth();c++){
        if(this.cellLabels[c][r].equals(String.valueOf(selectedColor))){
          this.whitePaint.setColor(
                  Color.argb(255, 200, 200, 200)
          );
        } else{
          this.whitePaint.setColor(Color.argb(255, 255, 255, 255));
        }
        drawCell(canvas, c, r, this.whitePaint, this.gridSpacing);
        if(mode == 3){
          if(this.cellLabels[c][r].equals(String.valueOf(this.selectedColor))){
            this.textPaint.setColor(Color.RED);
          }else{
            this.textPaint.setColor(Color.BLACK);
          }
          drawCellLabel(canvas, c, r, this.cellLabels[c][r], this.gridSpacing);
        }
      }
    }
    this.strokePaint.setAlpha(255);
    for(int r=0; r< this.figureBitmap.getHeight(); r++){
      for(int c=0;c<this.figureBitmap.getWidth();c++){
        drawCell(canvas, c, r, this.strokePaint, this.gridSpacing);
      }
    }
    
    invalidate();
    return grayLayer;
  }
  
  /**
   * Hint fill: finds the first unfinished paintable cell in row-major order, selects its colour
   * and queues it for floodFill on the worker. It does nothing once the complete button shows,
   * which also ends a debug chain started from drainRunnable.
   */
  private void fillNextCell(View view)
  {
    hintRequested = true;
    Button btnComp = (Button)this.activity.findViewById(R.id.btnComp);
    updateCounter(0);
    
    if(btnComp.getVisibility() == View.VISIBLE){
      hintRequested = false;
      return;
    }
    String selectedColorIndex = String.valueOf(this.selectedColor);
    this.highlightPaint.setColor(this.palette.get(this.selectedColor));
    celebrate = true;
    
    for(int r=0; r<this.figureBitmap.getHeight(); r++){
      for(int c=0; c<this.figureBitmap.getWidth(); c++){
        if(this.cellLabels[c][r] != "white" && this.cellLabels[c][r].equals("-1") == false && this.cellDone[c][r] == false){
          for(int i=0; i< this.palette.size();i++){
            // The palette entry with the cell's ARGB value becomes the selected colour, so
            // floodFill fills the region with it.
            if(this.palette.get(i) == this.cellColors[c][r]){
              paintCount++;
              this.selectedColor = i;
              updateCounter(i);
              this.highlightPaint.setColor(this.palette.get(this.selectedColor));
              pendingCells.add(new int[]{c, r});
              workerHandler.postDelayed(drainRunnable, 0);
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Builds and shows the completion popup. The back, video, share and save buttons and the reset
   * tap ignore taps while busyFlag is set, and the popup is dismissed before any button acts.
   */
  private void showCompleteMenu()
  {
    final Activity host = this.activity;
    final AnchoredPopup popup = new AnchoredPopup(host);
    LayoutInflater layoutInflater = host.getLayoutInflater();
    View popup_layout = layoutInflater.inflate(R.layout.popup_comp, null);

    LinearLayout ll1 = (LinearLayout)popup_layout.findViewById(R.id.ll1);
    Button btnTagInfo = (Button)popup_layout.findViewById(R.id.btnInfo);
    Button btnShareVideo = (Button)popup_layout.findViewById(R.id.btnShareVideo);
    Button btnShare = (Button)popup_layout.findViewById(R.id.btnSharePicture);
    Button btnSave = (Button)popup_layout.findViewById(R.id.btnDownloadPicture);
    Button btnReset = (Button)popup_layout.findViewById(R.id.btnReset);
    Button btnMenuBack = (Button)popup_layout.findViewById(R.id.btnBack);
    Button btnMenuClose = (Button)popup_layout.findViewById(R.id.btnClose);
    
    // The video row needs a count of at least 10 from PenVideoMaker.countBitonalFiles and API 16
    // or later.
    int countBitonalFile = PenVideoMaker.countBitonalFiles(this.figureName+".png", host);

    if(countBitonalFile >= 10 && Build.VERSION.SDK_INT >= 16){
      ll1.setVisibility(View.VISIBLE);
    }else{
      ll1.setVisibility(View.GONE);
    }
    btnMenuBack.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if(busyFlag){
          return;
        }
        
        if(popup.getPopup().isShowing()){
          popup.getPopup().dismiss();
        }
        activity.finish();
      }
    });
    btnMenuClose.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if(popup.getPopup().isShowing()){
          popup.getPopup().dismiss();
        }
      }
    });

    // Reset is hidden for source -1.
    if(figureSource == -1){
      btnReset.setVisibility(View.INVISIBLE);
    }
    
    // Tag info is offered for any source but -2 when TagInfoHelper has an entry.
    if(figureSource != -2 && TagInfoHelper.hasTagInfo(this.figureName, host)){
      btnTagInfo.setVisibility(View.VISIBLE);
      btnTagInfo.setOnClickListener(new OnClickListener(){
        @Override
        public void onClick(View view){
          if(popup.getPopup().isShowing() == true){
            popup.getPopup().dismiss();
          }
          TagInfoHelper.showTagInfo(Zoom_view.this.figureName, host);
        }
      });      
    }else{
      btnTagInfo.setVisibility(View.GONE);
    }
    
    btnShareVideo.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view) {
        if (busyFlag) {
          return;
        }

        if (popup.getPopup().isShowing()) {
          popup.getPopup().dismiss();
        }

        // Ad decision: the stored no-ads flag is overridden to false when ads are forced and then
        // to true in debug mode, so debug mode wins.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host);
        Boolean isNoAds = sp.getBoolean("isNoAds", false);

        if(AdPolicy.isAdsForced()){
          isNoAds = false;
        }
        
        if(AdPolicy.isDebugMode()){
          isNoAds = true;
        }
        
        File vid = new File(AppUtils.getStoragePath() + "share/" + figureName + ".mp4");
        RewardedVideoManager rv_ad = parentActivity.getRewardedVideoAd();

        // The rewarded-ad popup appears only when ads apply, at least two figures are completed,
        // no video file exists yet, and a rewarded ad exists without a failed load. Otherwise the
        // video maker opens directly, and its back action returns to this menu.
        if(!isNoAds && CompletedFigures.getCompleted().size() >= 2 && vid.exists() == false && (rv_ad != null && !rv_ad.hasLoadFailed() )){
          showVideoAdPopup();
        }else{
          PenVideoMaker colorVideoMaker = new PenVideoMaker()
          {
            @Override
            public void goBack()
            {
              showCompleteMenu();
            }
          };
          colorVideoMaker.showPopup((AppCompatActivity)activity, grayscaleBitmap, cellColors, figureBitmap, figureName).showAt(R.id.rlRoot);
        }
      }
    });
    
    btnShare.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if(busyFlag){
          return;
        }
        
        if(popup.getPopup().isShowing()){
          popup.getPopup().dismiss();
        }
        // Writes the 320 px copy to share/ first, since shareImage looks for that file there.
        saveFigure(true, false);
        shareImage(figureName + "_320.png");
      }
    });
    btnSave.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if(busyFlag){
          return;
        }
        
        if(popup.getPopup().isShowing()){
          popup.getPopup().dismiss();
        }
        
        // On API 30 and later the copy goes through MediaStoreSaver; earlier versions write it
        // under share/, which the toast names.
        saveFigure(true, true);
        
        if(Build.VERSION.SDK_INT >= 30){
          Toast.makeText(host, host.getString(R.string.alertDialog_common_ok), Toast.LENGTH_LONG).show();
        }else{
          String filePath = AppUtils.getStoragePath() + "share";
          Toast.makeText(host, host.getString(R.string.view_popup_long_click_downloaded_at, filePath), Toast.LENGTH_LONG).show();
        }
      }
    });
    btnReset.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view){
        if(busyFlag){
          return;
        }
        // A plain tap only explains that reset needs a long press.
        Toast.makeText(host, host.getString(R.string.view_popup_long_click_short_reset), Toast.LENGTH_LONG).show();
      }
    });
    // reset on long press
    btnReset.setOnLongClickListener(new View.OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View view)
      {
        if(popup.getPopup().isShowing()){
          popup.getPopup().dismiss();
        }
        // Deletes the progress and then removes the figure from the completed list; the redraw
        // that deleteSavedFigure requests rebuilds the layer afterwards.
        deleteSavedFigure(figureName + ".png");
        CompletedFigures.removeCompleted(figureName);
        return true;
      }
    });
    popup.setContentView(popup_layout);
    popup.setGravity(Gravity.CENTER);
    popup.setPortraitHeightRatio(-1.0);
    popup.showAt(R.id.rlRoot);
    popup.setFocusable(true);
  }

  /**
   * Offers a rewarded video before the share video is made. The loading text shows while offline
   * or before the ad has loaded. Without a loaded ad, the video button shows an explanation
   * instead, and cancel returns to the complete menu.
   */
  private void showVideoAdPopup(){
    final RewardedVideoManager rv_ad = parentActivity.getRewardedVideoAd();
    final AnchoredPopup popup = new AnchoredPopup(activity);
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    View popup_layout = layoutInflater.inflate(R.layout.popup_make_video_ad, null);

    Button btnVideo = (Button)popup_layout.findViewById(R.id.btnVideo);
    Button btnCancel = (Button)popup_layout.findViewById(R.id.btnCancel);
    videoLoadingText = (TextView)popup_layout.findViewById(R.id.txtloading);
    
    if(!AppUtils.isOnline(activity) || !rv_ad.isLoaded()){
      videoLoadingText.setText(activity.getString(R.string.watchVideo_loading));
    }else{
      videoLoadingText.setText(" ");
    }

    btnVideo.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (popup.getPopup().isShowing()) {
          popup.getPopup().dismiss();
        }

        if(rv_ad != null && rv_ad.isLoaded()){
          rv_ad.show();
        }else{
          ExplainHint onExplain = new ExplainHint(activity);
          onExplain.showHint(
            "4m", "center", activity.getString(R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20,
            true, 100);
        }
      }
    });
    
    btnCancel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (popup.getPopup().isShowing()) {
          popup.getPopup().dismiss();
        }
        showCompleteMenu();
      }
    });

    popup.setContentView(popup_layout);
    popup.setGravity(Gravity.CENTER);
    popup.setPortraitHeightRatio(-1.0);
    popup.getPopup().setOutsideTouchable(true);
    popup.getPopup().setFocusable(true);
    popup.showAt(R.id.rlRoot);
  }

  /**
   * Writes the board as a figure-sized image: done cells in their colour, marked cells in the
   * mark's palette colour, the rest transparent. With resize320 it stores a copy 320 px wide for
   * sharing; otherwise it stores the progress file under fig/ plus a record through
   * ColorByNumberData. Returns whether the write succeeded, and false for a null figure.
   */
  private boolean saveFigure(boolean resize320, boolean saveStorage)
  {
    if (figureBitmap == null)
    {
      return false;
    }

    int heightSize = figureBitmap.getHeight();
    int widthSize = figureBitmap.getWidth();
    Bitmap saveBitmap = Bitmap.createBitmap(widthSize, heightSize, Bitmap.Config.ARGB_8888);
    int colorNow;
    int transParentColor =  Color.argb(0, 0, 0, 0);

    try{
      int[] loadBitmapPixels = new int[widthSize * heightSize];
      saveBitmap.getPixels(loadBitmapPixels, 0, widthSize, 0, 0, widthSize, heightSize);
      for (int x = 0; x < widthSize; x++){
        for (int y = 0; y < heightSize; y++){
          if(true == cellDone[x][y]){
            colorNow = cellColors[x][y];
          }else{
            if(!cellMarks[x][y].equals("")){
              colorNow = this.palette.get(Integer.parseInt(cellMarks[x][y]));
            }else{
              cellLabels[x][y].equals("-1");
              colorNow = transParentColor;
            }
          }
          // Pixels are row-major, so cell (x, y) sits at widthSize * y + x.
          loadBitmapPixels[widthSize * y + x] = colorNow;
        }
      }
      saveBitmap.setPixels(loadBitmapPixels, 0, widthSize, 0, 0, widthSize, heightSize);
    }catch (Exception e){}

    boolean ret = false;
    if(resize320){
      // The height keeps the aspect ratio with integer math, so a 64x48 figure becomes 320x240;
      // filtering is off so cells stay sharp.
      Bitmap scaledBitmap = Bitmap.createScaledBitmap(saveBitmap, 320, saveBitmap.getHeight() * 320 / saveBitmap.getWidth(), false);
      if(saveStorage &&  Build.VERSION.SDK_INT >= 30){
        ret = MediaStoreSaver.saveBitmap(scaledBitmap, figureName + "_320.png", activity);
      }else{
        ret = saveBitmapToFile(scaledBitmap, figureName + "_320.png", "share", activity);
      }

      if(scaledBitmap != null)
      {
        scaledBitmap.recycle();
      }
    }else{
      ret = saveBitmapToFile(saveBitmap, figureName + ".png", "fig", activity);
    }

    if(saveBitmap != null)
    {
      saveBitmap.recycle();
    }

    if(false == resize320){
      ColorByNumberData.saveRecord(figureSource, figureName, subDir, activity, false, false);
    }

    return ret;
  }

  /**
   * Writes a PNG into the storage root's extendDir folder, creating folders as needed, and asks
   * the media scanner to index it. Returns false if writing fails. The bitmap is recycled in every
   * case, so callers must not use it afterwards.
   */
  public static boolean saveBitmapToFile(Bitmap saveBitmap, String saveFileName, String extendDir, Context ctx)
  {
    boolean ret = true;
    File dir = new File(AppUtils.getStoragePath());
    if(dir.exists() == false){
      dir.mkdirs();
    }
    
    dir = new File(AppUtils.getStoragePath() + extendDir);
    if(dir.exists() == false){
      dir.mkdirs();
    }
    File file = new File(dir, saveFileName);
    FileOutputStream out = null;
    try{
      out = new FileOutputStream(file);
      // PNG is lossless, so the quality argument has no effect.
      saveBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.flush();
      out.close();
      try{
        MediaScannerConnection.scanFile(ctx, new String[] { file.getAbsolutePath() }, null, null);
      }catch (Exception e){
      }
    }catch (Exception e){
      ret = false;
      try{
        if(out != null){
          out.close();
        }
      }catch (Exception e2){
      }
    }
    
    if(saveBitmap != null)
    {
      saveBitmap.recycle();
    }
    
    return ret;
  }

  /**
   * Starts the completion zoom-out toward targetScale. The step is a thirtieth of the distance,
   * but scale drops by at least 0.1 per tick. Any running animation is removed first so that two
   * never step at once.
   */
  private void startZoomAnimation()
  {
    if(this.figureBitmap == null)
    {
      return;
    }
    this.zoomStep = (this.targetScale - this.scale) / 30.0F;
    this.zoomStep = Math.min(this.zoomStep, -(0.1f));
    this.uiHandler.removeCallbacks(this.scaleRunnable);
    this.uiHandler.postDelayed(this.scaleRunnable, 10);
  }

  /**
   * Centres the view on the first unfinished cell of the selected colour, scanning row by row, at
   * the current zoom. Example: cell (10, 4) at 10.8 px per cell on a 1080 px wide view gives
   * offsetX = -10.5 * 10.8 + 540 = 426.6. onDraw still clamps the result, so cells near an edge
   * end up off centre.
   */
  private void jumpToNextColor(View view)
  {
    if(busyFlag)
    {
      return;
    }
    
    if(this.figureBitmap == null)
    {
      return;
    }
    
    outerBlock: for (int ry = 0; ry < this.figureBitmap.getHeight(); ry++){
      for (int rx = 0; rx < this.figureBitmap.getWidth(); rx++){
        if (this.cellDone[rx][ry] == false && this.cellLabels[rx][ry].equals(String.valueOf(selectedColor))){
          touchX = 0;
          touchY = 0;
          offsetX = -(rx + 0.5f) * this.baseScale * this.scale + this.viewWidth / 2.f;
          offsetY = -(ry + 0.5f) * this.baseScale * this.scale + this.viewHeight / 2.f;
          panOffsetX = 0;
          panOffsetY = 0;
          anchorX = offsetX;
          anchorY = offsetY;
          lastOffsetX = offsetX;
          lastOffsetY = offsetY;
          lastScale = scale;
          invalidate();
          break outerBlock;
        }
      }
    }
  }

  /**
   * Refreshes one colour's done/total text and the overall total. When the colour is complete, its
   * counter turns black with white text, the button reads OK, both are hidden, and the first
   * incomplete colour is selected; if none is left, the figure is complete. Example: 12/12 takes
   * this branch, while 11/12 only updates the text.
   */
  private void updateCounter(int colorIndex)
  {
    this.counterViews.get(colorIndex).setText(
      String.valueOf(this.doneCounts.get(colorIndex)) + "/" +
        String.valueOf(this.totalCounts.get(colorIndex)));
    updateTotalCount();
    if(this.doneCounts.get(colorIndex).intValue() == this.totalCounts.get(colorIndex).intValue()){
      this.counterViews.get(colorIndex).setBackgroundColor(Color.BLACK);
      this.counterViews.get(colorIndex).setTextColor(Color.WHITE);
      this.colorButtons.get(colorIndex).setText("OK");
      // Vibration fires only the first time (counter still visible), only after loading finished
      // (progressLoaded), and only if enabled.
      if((this.counterViews.get(colorIndex).getVisibility() == View.VISIBLE) && progressLoaded && vibrationEnabled)
        ((Vibrator)this.activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
      this.counterViews.get(colorIndex).setVisibility(View.GONE);
      this.colorButtons.get(colorIndex).setVisibility(View.GONE);
      boolean allComplete = true;
      for(int b=0; b<palette.size(); b++){
        if (this.doneCounts.get(b).intValue() != this.totalCounts.get(b).intValue()){
          allComplete = false;
          selectColor(colorButtons.get(b));
          break;
        }
      }
      if(allComplete){   
        showCompletion();
      }
    }
  }

  /**
   * Sums all colours into "done/total(percent%)", rounding down, so 37 of 150 shows 24%. With no
   * palette colours both sums are 0; 0.0/0.0 is NaN, and the int cast turns that into 0%.
   */
  private void updateTotalCount(){
    int complete = 0, all = 0;
    for (int i = 0; i < this.doneCounts.size(); i++)
    {
      complete += doneCounts.get(i);
      all += totalCounts.get(i);
    }
    ((TextView)this.activity.findViewById(R.id.txtTotalCount)).setText(complete + "/" + all + "(" + (int)Math.floor(100.0 * (double)complete / (double)all) + "%)");
    // Autosaves progress once loading has finished, whenever paintCount is a multiple of 100 above
    // 10, that is at 100, 200 and so on.
    if(figureLoaded && (paintCount%100 == 0) && 10 < paintCount){
      saveFigure(false, false);
    }
  }

  /**
   * Rebuilds coloredLayer from the tables. It clears the layer with the DST_OUT eraser over the
   * whole area, redraws the done cells, and when the grid is on outlines the unfinished cells of
   * the selected colour. Wrong-colour tints are not redrawn here.
   */
  private Bitmap drawOverlay(Bitmap overlay){
    if(overlay == null){
      overlay = Bitmap.createBitmap(
        (int)(this.figureBitmap.getWidth() * this.cellSize), (int)(this.figureBitmap.getHeight() * this.cellSize),
        Bitmap.Config.ARGB_8888);
    }
    
    Canvas overlayCanvas = new Canvas(overlay);

    // clear the whole layer before redrawing the painted cells
    this.eraserPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    overlayCanvas.drawRect(0 * this.cellSize, 0 * this.cellSize,
            this.figureBitmap.getWidth() * this.cellSize, this.figureBitmap.getHeight() * this.cellSize,
            this.eraserPaint);

    this.eraserPaint.setStyle(Paint.Style.FILL);
    overlay = drawColoredLayer(overlay);
    
    if(gridVisible)
    {
      this.strokePaint.setColor(Color.argb(255, 0, 0, 0));
      String sc = String.valueOf(this.selectedColor);
      for(int r=0; r< figureBitmap.getHeight(); r++)
      {
        for(int c=0;c<figureBitmap.getWidth();c++)
        {
          if(this.cellLabels[c][r].equals(sc) && this.cellDone[c][r] == false){
            drawCellBorder(overlayCanvas, c, r, this.strokePaint, this.cellSize);
          }
        }
      }
    }
    return overlay;
  }

  private Bitmap getBmpColoredRect(){ 
    return drawColoredLayer(null);
  }
  
  /**
   * Shares the named file from share/ with the app name as subject and the hashtag text, which is
   * also copied to the clipboard. On API 24 and later the file goes out as a FileProvider content
   * URI with a read grant; earlier versions use a file URI. Without the file, only the text is
   * shared.
   */
  private void shareImage(String imageFileName) {
    String text = activity.getString(R.string.app_name);

    String shareText =
      AppUtils.buildHashtags(activity)
        + "\n" + "https://play.google.com/store/apps/details?id="
        + "com.galratix.ColorNo33_poupelle";

    ShareCompat.IntentBuilder shareIntent = ShareCompat.IntentBuilder.from(activity);
    shareIntent.setChooserTitle(activity.getString(R.string.setting_share) + ":" + activity.getString(R.string.app_name));
    shareIntent.setSubject(text);
    shareIntent.setText(shareText);

    new ShareHelper(activity).copyToClipboard(null, shareText);
    
    boolean existsFile = true;
    File shareFile = new File(AppUtils.getStoragePath() + "share/" + imageFileName);
    if (shareFile.exists()) {
      if (Build.VERSION.SDK_INT >= 24){
        shareIntent.setStream(
          FileProvider.getUriForFile(
            activity
            , "com.galratix.ColorNo33_poupelle.fileprovider"
            , shareFile)
        );
        shareIntent.setType("image/png");
        Intent chooserIntent = shareIntent.createChooserIntent();
        chooserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(chooserIntent);
        return;

      } else {
        shareIntent.setStream(Uri.fromFile(shareFile));
        shareIntent.setType("image/png");
      }
    }else{
      existsFile = false;
    }
    if(existsFile == false){
      shareIntent.setType("text/plain");
    }

    shareIntent.startChooser();
  }

  /**
   * Creates one column per palette colour, a done/total counter above a numbered button tinted
   * with the colour, and wires the tool button. Each column is a fifth of the width left beside
   * the tool button, and each button is the bar height divided by 1.3.
   */
  private void buildColorButtons(){
    LinearLayout buttonLayout = (LinearLayout)this.activity.findViewById(R.id.llBtn);
    this.colorButtons = new ArrayList<PushButton>();
    this.counterViews = new ArrayList<TextView>();
    int buttonLayout_width = (int)((this.viewWidth - this.activity.findViewById(R.id.btnTool).getLayoutParams().width) / 5);
    int buttonLayout_height = (int)(buttonLayout.getHeight() / 1.3);
    for(int i=0; i<this.palette.size(); i++){
      LinearLayout ll = new LinearLayout(this.activity);
      ll.setOrientation(LinearLayout.VERTICAL);
      TextView textCount = new TextView(this.activity);
      textCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonLayout_height / 5);
      textCount.setTextColor(Color.BLACK);
      textCount.setGravity(Gravity.CENTER);
      textCount.setIncludeFontPadding(false);
      PushButton color = new PushButton(this.activity);
      if(i == selectedColor){
        color.setBackgroundResource(R.drawable.comp_btn_color_big);
      } else{
        color.setBackgroundResource(R.drawable.comp_btn_color_small);
      }
      // mutate() gives each button its own drawable state, so one colour filter doesn't tint the
      // others.
      color.getBackground().mutate();
      color.getBackground().setColorFilter(
        this.palette.get(i), PorterDuff.Mode.MULTIPLY);
      
      if(darkText.get(i)){
        color.setTextColor(Color.WHITE);
      }else{
        color.setTextColor(Color.BLACK);
      }
      
      ll.addView(textCount);
      ll.addView(color);
      buttonLayout.addView(ll);
      this.counterViews.add(textCount);
      this.colorButtons.add(color);
      
      textCount.getLayoutParams().width = buttonLayout_width;
      textCount.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
      color.getLayoutParams().width = buttonLayout_width;
      color.getLayoutParams().height = buttonLayout_height;

      color.setText(String.valueOf(i));
      color.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonLayout_height / 2.5f);
      color.setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          if(busyFlag)
          {
            return;
          }
          
          selectColor(view);
        }
      });
      // counterViews and colorButtons already hold index i here, which updateCounter reads.
      updateCounter(i);
    }
    Button tool = (Button)this.activity.findViewById(R.id.btnTool);
    tool.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if(busyFlag)
        {
          return;
        }
        jumpToNextColor(view);
      }
    });
    tool.setOnLongClickListener(new OnLongClickListener()
    {
      @Override
      public boolean onLongClick(View view)
      {
        if(busyFlag)
        {
          return true;
        }
        
        // The long press starts the hint chain only in debug mode, and it always consumes the
        // event.
        if(AdPolicy.isDebugMode()){
          fillNextCell(view);
        }
        return true;
      }
    });
  }

  /**
   * Queues a neighbour for the worker's flood fill when it is paintable, unfinished and of the
   * selected colour.
   */
  private void floodCell(int x, int y, Canvas canvas, String selectedColorIndex){
    if(this.cellLabels[x][y] != "white" && this.cellLabels[x][y].equals("-1") == false 
      && this.cellDone[x][y] == false)
    {
      if(this.cellLabels[x][y].equals(String.valueOf(this.selectedColor)))
      {
        pendingCells.add(new int[]{x, y});
        workerHandler.postDelayed(drainRunnable, 0);
      }
    }
  }
  
  /**
   * filledCount counts the cells marked done, white ones included; totalCells and
   * checkpointInterval are set lazily in setCellDone.
   */
  int filledCount = 0;
  int totalCells = 0;
  int checkpointInterval = 0;

  // saves a progress snapshot every one percent of filled cells
  synchronized void setCellDone(int col, int row, boolean done, Context ctx)
  {
    cellDone[col][row] = done;
    if(done){
      filledCount++;
    }else{
      filledCount--;
    }
    if(paintCount == 0){
      return;
    }
    // Computed once, on the first counted change after painting starts; figures under 100 cells
    // get an interval of 0 and no snapshots.
    if(totalCells == 0 && figureBitmap != null){
      totalCells = figureBitmap.getWidth() * figureBitmap.getHeight();
      checkpointInterval = totalCells/100;
      AdPolicy.isDebugMode();
    }
    // Example: a 100x80 figure has 8000 cells and an interval of 80; when filledCount reaches 160,
    // snapshot 002 is written, and "last" is rewritten at every checkpoint.
    if(figureLoaded && checkpointInterval > 0 && ((filledCount%checkpointInterval) == 0)){
      int checkPointNum = filledCount/checkpointInterval;
      if(0 < checkPointNum){
        PenVideoMaker.saveBitonal(this.figureName, String.format("%03d", checkPointNum), grayscaleBitmap, cellDone, true, ctx);
        PenVideoMaker.saveBitonal(this.figureName, "last", grayscaleBitmap, cellDone, false, ctx);
      }
    }
  }
  
  /**
   * Paints along one touch event. It repeats onDraw's clamping to find where the figure is drawn,
   * then maps each historical and current point to a cell. Each cell is painted, marked with the
   * selected colour or queued for flood fill, and at the end the counter is updated and the view
   * redrawn.
   */
  private void paintAt(MotionEvent event)
  {
    paintCount++;
    String selectedColorIndex = String.valueOf(this.selectedColor);
    int hist = event.getHistorySize();
    float contentWidth = this.imageWidthScaled * this.scale;
    float contentHeight = this.imageHeightScaled * this.scale;
    // fitOffsetX/Y mirror anchorX/Y from onDraw, so points map onto the figure as it is drawn.
    float fitOffsetX = this.offsetX;
    float fitOffsetY = this.offsetY;
    float pMinX = Math.max((this.viewWidth - contentWidth) / 2.0f, 0);
    if(0 < this.offsetX + this.panOffsetX){
      fitOffsetX = -this.panOffsetX;
    }
    if(this.offsetX + this.panOffsetX + contentWidth < this.viewWidth - pMinX){
      fitOffsetX = this.viewWidth - this.panOffsetX - contentWidth - pMinX;
    }
    float pMinY = Math.max((this.viewHeight - contentHeight) / 2.0f, 0);
    if(0 < this.offsetY + this.panOffsetY - this.toolbarHeight){
      fitOffsetY = -this.panOffsetY + this.toolbarHeight;
    }
    if(this.offsetY + this.panOffsetY + contentHeight <= this.viewHeight - pMinY){
      fitOffsetY = this.viewHeight - this.panOffsetY - contentHeight - pMinY;
    }
    float scaledCellSize = this.baseScale * this.scale;
    if(this.coloredLayer == null)
    {
      return;
    }
    Canvas canvas = new Canvas(this.coloredLayer);
    this.highlightPaint.setColor(this.palette.get(this.selectedColor));
    this.dimPaint.setColor(this.palette.get(this.selectedColor));
    this.dimPaint.setAlpha(55);
    // 0: paint single cells, 1: flood fill, 2: flood fill and check neighbours
    int fillMode = 0;
    // Figures narrower than 20 cells paint single cells; wider ones flood-fill, and also check
    // neighbours while the grid toggle is visible.
    if (figureBitmap.getWidth() >= 20)
    {
      if (activity.findViewById(R.id.togGridShowHide).getVisibility() == View.VISIBLE)
      {
        fillMode = 2;
      }else{
        fillMode = 1;
      }
    }

    for(int i=0; i<(hist + 1); i++){
      if(i == hist){
        this.touchX = event.getX();
        this.touchY = event.getY();
      }else{
        this.touchX = event.getHistoricalX(i);
        this.touchY = event.getHistoricalY(i);
      }

      // interpolate between touch points so no cell is skipped
      double distance = Math.sqrt(Math.pow(this.prevTouchX - this.touchX, 2.0) + Math.pow(this.prevTouchY - this.touchY, 2.0));
      double cellWidthPx = scaledCellSize;
      int numSteps = (int)Math.ceil(distance / cellWidthPx);

      // Only long-press strokes with a previous point are interpolated; a tap or a first point
      // uses one step. Example: moving 50 px at 10.8 px per cell gives 5 steps of 10 px.
      if(longPressed == false || this.prevTouchX == 0 || this.prevTouchY == 0){
        numSteps = 1;
      }

      double dx = (this.touchX - this.prevTouchX) / (float)numSteps;
      double dy = (this.touchY - this.prevTouchY) / (float)numSteps;

      for(int step = 1; step <= numSteps; step++){
        double interpX = this.prevTouchX + step * dx;
        double interpY = this.prevTouchY + step * dy;

        float lastContentWidth = this.imageWidthScaled * this.lastScale;
        float lastContentHeight = this.imageHeightScaled * this.lastScale;

        // Position as a fraction of the content drawn at lastScale: x 540 with offsets 0 and 1080
        // px of content gives 0.5, cell 50 of 100. Points outside the figure are clamped to the
        // nearest edge cell.
        float nx = (-this.panOffsetX + (float)interpX - fitOffsetX) / lastContentWidth;
        float ny = (-this.panOffsetY + (float)interpY - fitOffsetY) / lastContentHeight;
        if(this.figureBitmap == null){
          continue;
        }
        int figureX = (int)(this.figureBitmap.getWidth() * nx);
        int figureY = (int)(this.figureBitmap.getHeight() * ny);
        figureX = Math.max(Math.min(this.figureBitmap.getWidth() - 1, figureX), 0);
        figureY = Math.max(Math.min(this.figureBitmap.getHeight() - 1, figureY), 0);
        // A cell just handled is skipped so dragging inside one cell doesn't repeat it.
        // lastCellX/Y are cleared when the finger lifts, so a new tap on the same cell counts.
        if(this.lastCellX == figureX && this.lastCellY == figureY){
          continue;
        }

        this.lastCellX = figureX;
        this.lastCellY = figureY;
        if(this.cellLabels[figureX][figureY] == "white" || this.cellLabels[figureX][figureY].equals("-1")){
          continue;
        }

        // isMarking stays true for wrong colours and for cells already done, so in mode 2 those
        // taps still fill matching neighbours.
        boolean isMarking = true;
        if(this.cellDone[figureX][figureY] == false){
          celebrate = true;

          // Right colour: wider figures send the cell to the worker, while narrow ones paint and
          // count it here.
          if(this.cellLabels[figureX][figureY].equals(selectedColorIndex)){
            if(fillMode != 0)
            {
              pendingCells.add(new int[]{figureX, figureY});
              workerHandler.postDelayed(drainRunnable, 0);
            }else{
              setCellDone(figureX, figureY, true, activity);
              drawCell(canvas, figureX, figureY, this.highlightPaint, cellSize);
              this.doneCounts.set(this.selectedColor, this.doneCounts.get(this.selectedColor)+1);
            }
            isMarking = false;
          }else{
            // Wrong colour: stores the mark and tints the cell faintly; the cell stays unfinished.
            this.cellMarks[figureX][figureY] = selectedColorIndex;
            drawCell(canvas, figureX, figureY, this.eraserPaint, cellSize);
            drawCell(canvas, figureX, figureY, this.dimPaint, cellSize);
          }
        }

        // fill matching cells among the eight neighbours
        if(isMarking && fillMode == 2){
          int cx = this.figureBitmap.getWidth() - 1;
          int cy = this.figureBitmap.getHeight() - 1;
          if(figureX != 0){
            this.floodCell(figureX - 1, figureY, canvas, selectedColorIndex);
          }
          if(figureX != cx){
            this.floodCell(figureX + 1, figureY, canvas, selectedColorIndex);
          }
          if(figureY != 0){
            this.floodCell(figureX, figureY - 1, canvas, selectedColorIndex);
          }
          if(figureY != cy){
            this.floodCell(figureX, figureY + 1, canvas, selectedColorIndex);
          }
          if(figureX != 0 && figureY != 0){
            this.floodCell(figureX - 1, figureY - 1, canvas, selectedColorIndex);
          }
          if(figureX != 0 && figureY != cy){
            this.floodCell(figureX - 1, figureY + 1, canvas, selectedColorIndex);
          }
          if(figureX != cx && figureY != 0){
            this.floodCell(figureX + 1, figureY - 1, canvas, selectedColorIndex);
          }
          if(figureX != cx && figureY != cy){
            this.floodCell(figureX + 1, figureY + 1, canvas, selectedColorIndex);
          }
        }

      }

      this.prevTouchX = this.touchX;
      this.prevTouchY = this.touchY;
    }

    updateCounter(selectedColor);

    invalidate();
  }
  
  /**
   * Reused by each floodFill call on the worker; fills never overlap because the single worker
   * thread runs them one after another.
   */
  private HashSet<String> visitedKeys = null;
  private ArrayList<int[]> floodQueue = null;
  /**
   * Breadth-first, 8-connected fill on the worker thread. floodQueue is read by index rather than
   * emptied, and visitedKeys holds "x_y" strings, so each cell is queued at most once. Matching
   * unfinished cells are marked done, counted and put in fillQueue for the UI thread to draw.
   */
  private void floodFill(final int x, final int y, final Canvas canvas){
    if(visitedKeys == null){
      visitedKeys = new HashSet<String>();
    }else{
      visitedKeys.clear();
    }
    if(floodQueue == null){
      floodQueue = new ArrayList<int[]>();
    }else{
      floodQueue.clear();
    }
    final int w = this.figureBitmap.getWidth();
    final int h = this.figureBitmap.getHeight();
    final int cx = w - 1;
    final int cy = h - 1;
    int xNow = x;
    int yNow = y;
    final String selectedColorIndex = String.valueOf(this.selectedColor);

    // seed with the touched cell and its eight neighbours
    floodQueue.add(new int[]{x, y});
    // Seeding the neighbours means a tap on a done or wrong cell still fills a matching region
    // that touches it.
    visitedKeys.add(String.valueOf(xNow) + "_" + String.valueOf(yNow));
    if(xNow != 0){
      floodQueue.add(new int[]{xNow - 1, yNow});
      visitedKeys.add(String.valueOf(xNow - 1) + "_" + String.valueOf(yNow));
    }
    if(xNow != cx){
      floodQueue.add(new int[]{xNow + 1, yNow});
      visitedKeys.add(String.valueOf(xNow + 1) + "_" + String.valueOf(yNow));
    }
    if(yNow != 0){
      floodQueue.add(new int[]{xNow, yNow - 1});
      visitedKeys.add(String.valueOf(xNow) + "_" + String.valueOf(yNow - 1));
    }
    if(yNow != cy){
      floodQueue.add(new int[]{xNow, yNow + 1});
      visitedKeys.add(String.valueOf(xNow) + "_" + String.valueOf(yNow + 1));
    }
    if(xNow != 0 && yNow != 0){
      floodQueue.add(new int[]{xNow - 1, yNow - 1});
      visitedKeys.add(String.valueOf(xNow - 1) + "_" + String.valueOf(yNow - 1));
    }
    if(xNow != 0 && yNow != cy){
      floodQueue.add(new int[]{xNow - 1, yNow + 1});
      visitedKeys.add(String.valueOf(xNow - 1) + "_" + String.valueOf(yNow + 1));
    }
    if(xNow != cx && yNow != 0){
      floodQueue.add(new int[]{xNow + 1, yNow - 1});
      visitedKeys.add(String.valueOf(xNow + 1) + "_" + String.valueOf(yNow - 1));
    }    
    if(xNow != cx && yNow != cy){
      floodQueue.add(new int[]{xNow + 1, yNow + 1});
      visitedKeys.add(String.valueOf(xNow + 1) + "_" + String.valueOf(yNow + 1));
    }    

    for(int floodQueueIndex = 0; floodQueueIndex < floodQueue.size(); floodQueueIndex++){
      // draw the filled cells in batches while the fill is running
      if(100 < floodQueueIndex){
        // Batches are posted at indices 200, 300 and so on, and each one drains whatever fillQueue
        // holds when it runs.
        if(0 == (floodQueueIndex % 100)){
          this.uiHandler.post(new Runnable()
          {
            @Override
            public void run()
            {
              while(fillQueue.size() > 0){
                int[] cell = fillQueue.poll();
                if(cell!=null){
                  // A translucent highlight is drawn over a cleared cell, so the earlier tint
                  // doesn't show through.
                  if(highlightPaint.getAlpha() != 255){
                    drawCell(canvas, cell[0], cell[1], eraserPaint, cellSize);
                  }
                  drawCell(canvas, cell[0], cell[1], highlightPaint, cellSize);
                }
              }
              updateCounter(selectedColor);
              invalidate();
            }
          });
        }
      }

      xNow = floodQueue.get(floodQueueIndex)[0];
      yNow = floodQueue.get(floodQueueIndex)[1];
      
      // Stops if the tables have been dropped while the fill was running.
      if(this.cellDone == null)
      {
        return;
      }

      if(this.cellLabels == null
      || selectedColorIndex == null || this.cellLabels[xNow][yNow] == null)
      {
        return;
      }
      
      // Non-matching or finished cells are visited but not expanded, so the fill stops at region
      // borders.
      if(this.cellDone[xNow][yNow] || !this.cellLabels[xNow][yNow].equals(selectedColorIndex)){
        continue;
      }
      // queue the unvisited neighbours of a matching cell
      if(xNow != 0){
        if(!visitedKeys.contains(String.valueOf(xNow - 1) + "_" + String.valueOf(yNow))){
          visitedKeys.add(String.valueOf(xNow - 1) + "_" + String.valueOf(yNow));
          floodQueue.add(new int[]{xNow - 1, yNow});
        }
      }
      if(xNow != cx){
        if(!visitedKeys.contains(String.valueOf(xNow + 1) + "_" + String.valueOf(yNow))){
          visitedKeys.add(String.valueOf(xNow + 1) + "_" + String.valueOf(yNow));
          floodQueue.add(new int[]{xNow + 1, yNow});
        }
      }
      if(yNow != 0){
        if(!visitedKeys.contains(String.valueOf(xNow) + "_" + String.valueOf(yNow - 1))){
          visitedKeys.add(String.valueOf(xNow) + "_" + String.valueOf(yNow - 1));
          floodQueue.add(new int[]{xNow, yNow - 1});
        }
      }
      if(yNow != cy){
        if(!visitedKeys.contains(String.valueOf(xNow) + "_" + String.valueOf(yNow + 1))){
          visitedKeys.add(String.valueOf(xNow) + "_" + String.valueOf(yNow + 1));
          floodQueue.add(new int[]{xNow, yNow + 1});
        }
      }
      if(xNow != 0 && yNow != 0){
        if(!visitedKeys.contains(String.valueOf(xNow - 1) + "_" + String.valueOf(yNow - 1))){
          visitedKeys.add(String.valueOf(xNow - 1) + "_" + String.valueOf(yNow - 1));
          floodQueue.add(new int[]{xNow - 1, yNow - 1});
        }
      }
      if(xNow != 0 && yNow != cy){
        if(!visitedKeys.contains(String.valueOf(xNow - 1) + "_" + String.valueOf(yNow + 1))){
          visitedKeys.add(String.valueOf(xNow - 1) + "_" + String.valueOf(yNow + 1));
          floodQueue.add(new int[]{xNow - 1, yNow + 1});
        }
      }
      if(xNow != cx && yNow != 0){
        if(!visitedKeys.contains(String.valueOf(xNow + 1) + "_" + String.valueOf(yNow - 1))){
          visitedKeys.add(String.valueOf(xNow + 1) + "_" + String.valueOf(yNow - 1));
          floodQueue.add(new int[]{xNow + 1, yNow - 1});
        }
      }    
      if(xNow != cx && yNow != cy){
        if(!visitedKeys.contains(String.valueOf(xNow + 1) + "_" + String.valueOf(yNow + 1))){
          visitedKeys.add(String.valueOf(xNow + 1) + "_" + String.valueOf(yNow + 1));
          floodQueue.add(new int[]{xNow + 1, yNow + 1});
        }
      }
      // setCellDone is synchronized because the UI thread also calls it.
      setCellDone(xNow, yNow, true, this.activity);
      this.fillQueue.add(new int[]{xNow, yNow});
      this.doneCounts.set(this.selectedColor, this.doneCounts.get(this.selectedColor)+1);
    }

    // Final batch: draws whatever is left, refreshes the counter, which may complete the colour,
    // and redraws.
    this.uiHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        while(fillQueue.size() > 0){
          int[] cell = fillQueue.poll();
          if(cell!=null){
            if(highlightPaint.getAlpha() != 255){
              drawCell(canvas, cell[0], cell[1], eraserPaint, cellSize);
            }
            drawCell(canvas, cell[0], cell[1], highlightPaint, cellSize);
          }
        }
        updateCounter(selectedColor);
        invalidate();
      }
    });
  }

  /**
   * Makes the tapped button the selected colour. It gets the big background and the others the
   * small one, and the layers are redrawn so highlights and borders follow. The colour filter is
   * applied again because a new background resource replaces the tinted drawable.
   */
  private void selectColor(View view)
  {
    if(busyFlag)
    {
      return;
    }
    
    for(int i=0; i<palette.size();i++){
      if(this.colorButtons.get(i) == view){
        if(view.equals("OK")){
          continue;
        }
        this.colorButtons.get(i).setBackgroundResource(R.drawable.comp_btn_color_big);
        this.selectedColor = i;
        if(mode != 0){
          drawGrayLayer(this.grayLayer);
        }
        drawOverlay(this.coloredLayer);
      } else{
        this.colorButtons.get(i).setBackgroundResource(R.drawable.comp_btn_color_small);
      }
      this.colorButtons.get(i).getBackground().mutate();
      this.colorButtons.get(i).getBackground().setColorFilter(
        this.palette.get(i), PorterDuff.Mode.MULTIPLY);
    }
    invalidate();
  }

  /**
   * Marks the figure complete: shows the complete button, hides the grid toggle, records the name
   * and starts the zoom-out, whose end plays fireworks if anything was painted.
   */
  private void showCompletion(){
    Button btnComplete = (Button)this.activity.findViewById(R.id.btnComp);
    btnComplete.setVisibility(View.VISIBLE);
    this.activity.findViewById(R.id.togGridShowHide).setVisibility(View.INVISIBLE);
    
    CompletedFigures.addCompleted(this.figureName);
    startZoomAnimation();
  }
  /**
   * Label baseline offsets set by setupTextPaint.
   */
  float textBaseline = 0, textBaselineY = 0;
  /**
   * Sizes labels to half a cell. textBaselineY is the baseline's offset from the top of the cell:
   * half of the cell height minus the ascent minus half the descent, where the ascent is negative.
   */
  private void setupTextPaint(float gridSize)
  {
    this.textPaint.setTextSize(gridSize * 0.5f);
    Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
    this.textBaseline = -(fontMetrics.ascent + fontMetrics.descent * 0.5f);
    this.textBaselineY = (gridSize + this.textBaseline) * 0.5f;
    this.textPaint.setTextAlign(Paint.Align.CENTER);
  }

  /**
   * Draws the mini map in screen coordinates after onDraw has restored the canvas: the frame, the
   * grayscale figure, the coloured layer on top, then the viewport rectangle.
   */
  private void drawOverlays(Canvas canvas)
  {
    this.bitmapPaint.setAlpha(255);
    canvas.drawBitmap(this.iconBitmap, this.iconSrcRect, this.iconRect, this.bitmapPaint);
    canvas.drawBitmap(this.grayscaleBitmap, this.srcRect, this.iconDstRect, this.bitmapPaint);
    canvas.drawBitmap(this.coloredLayer, this.coloredLayerRect, this.iconDstRect, this.bitmapPaint);
    drawSelectionRect(canvas);
  }

  /**
   * Maps the screen rectangle into the mini map as fractions of the content size, clamped to the
   * map. Example: 3240 px of content with its left edge at -1080 is visible from 1/3 to 2/3 of its
   * width, so in a map 189 px wide the rectangle runs from 63 px to 126 px. A 3 px yellow frame is
   * drawn with 1 px black lines just outside and inside it.
   */
  private void drawSelectionRect(Canvas canvas)
  {
    // visible area shown on the mini map
    float currentScale = this.baseScale * this.scale;
    float imgWorldW = this.figureBitmap.getWidth() * currentScale;
    float imgWorldH = this.figureBitmap.getHeight() * currentScale;

    float imgLeftScreen = -(this.panOffsetX + this.anchorX);
    float imgTopScreen = -(this.panOffsetY + this.anchorY);
    float imgRightScreen = imgLeftScreen + this.viewWidth;
    float imgBottomScreen = imgTopScreen + this.viewHeight;

    float margin = 5 * this.density;
    float innerPad = 0.4f * margin;
    float miniL = margin + innerPad;
    float miniT = margin + innerPad;
    float miniR = margin + this.toolbarHeight - innerPad*2.5f;
    float miniB = margin + this.toolbarHeight - innerPad*2.5f;
    float miniW = miniR - miniL;
    float miniH = miniB - miniT;

    float rectLeft = Math.max((imgLeftScreen / imgWorldW) * miniW + miniL, miniL);
    float rectTop = Math.max((imgTopScreen / imgWorldH) * miniH + miniT, miniT);
    float rectRight = Math.min((imgRightScreen / imgWorldW) * miniW + miniL, miniR);
    float rectBottom = Math.min((imgBottomScreen / imgWorldH) * miniH + miniT, miniB);

    this.selectionPaint.setStrokeWidth(3);
    this.selectionPaint.setColor(Color.argb(255, 255, 200, 0));
    canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, this.selectionPaint);
    this.selectionPaint.setStrokeWidth(1);
    this.selectionPaint.setColor(Color.argb(255, 0, 0, 0));
    canvas.drawRect(rectLeft - 1.5f, rectTop - 1.5f, rectRight + 1.5f, rectBottom + 1.5f, this.selectionPaint);
    canvas.drawRect(rectLeft + 1.5f, rectTop + 1.5f, rectRight - 1.5f, rectBottom - 1.5f, this.selectionPaint);
  }

  /**
   * Fills one cell's square at cellSize_i pixels per cell, skipping transparent and white cells. A
   * FILL_AND_STROKE paint is drawn as a fill and then a stroke, and its style is restored
   * afterwards; with stroke width 0 the stroke is a hairline edge.
   */
  private void drawCell(Canvas canvas, int cx, int cy, Paint paint, float cellSize_i)
  {
    if(this.cellLabels[cx][cy].equals("-1") || this.cellLabels[cx][cy] == "white" ){
      return;
    }
    float pDrawY, pDrawX, pDrawU, pDrawV;
    
    if(paint.getStyle() == Paint.Style.FILL_AND_STROKE){
      paint.setStyle(Paint.Style.FILL);
      pDrawY = cy * cellSize_i;
      pDrawX = cx * cellSize_i;
      pDrawV = (cx + 1) * cellSize_i;
      pDrawU = (cy + 1) * cellSize_i;
     
      canvas.drawRect(pDrawX, pDrawY, pDrawV, pDrawU, paint);
      
      paint.setStyle(Paint.Style.STROKE);
      canvas.drawRect(pDrawX, pDrawY, pDrawV, pDrawU, paint);
      
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }else{      
      pDrawY = cy * cellSize_i;
      pDrawX = cx * cellSize_i;
      pDrawV = (cx + 1) * cellSize_i;
      pDrawU = (cy + 1) * cellSize_i;
      
      canvas.drawRect(pDrawX, pDrawY, pDrawV, pDrawU, paint);
    }
  }

  /**
   * Outlines a cell inset by 1 px on every side, so the borders of neighbouring cells don't
   * overlap.
   */
  private void drawCellBorder(Canvas canvas, int cx, int cy, Paint paint, float cellSize_i){
    if(this.cellLabels[cx][cy].equals("-1") || this.cellLabels[cx][cy] == "white" ){
      return;
    }
    float borderPadding_i = 1.f;
    canvas.drawRect(
      cx * cellSize_i + borderPadding_i, cy * cellSize_i + borderPadding_i,
      (cx + 1) * cellSize_i - borderPadding_i, (cy + 1) * cellSize_i - borderPadding_i, paint);
  }

  /**
   * Draws a label centred across the cell, unless the cell is transparent or done.
   */
  private void drawCellLabel(Canvas canvas, int cx, int cy, String label, float cellSize_i){
    if(this.cellLabels[cx][cy].equals("-1") || this.cellDone[cx][cy]){
      return;
    }
    canvas.drawText(label, (cx+0.5f) * cellSize_i, cy * cellSize_i + this.textBaselineY, this.textPaint);
  }

  private AnimationDrawable fireworksAnimation;
  
  /**
   * Plays the fireworks frame animation; when it ends the view hides it and opens the complete
   * menu. A running animation is stopped first, so start restarts it.
   */
  private void playFireworks()
  {
    final ImageView iv_fireworks = (ImageView)activity.findViewById(R.id.iv_fireworks);
    iv_fireworks.setVisibility(View.VISIBLE);
    iv_fireworks.setBackgroundResource(R.drawable.animation_list);
    fireworksAnimation = (AnimationDrawable)iv_fireworks.getBackground();
    fireworksAnimation.setCallback(new AnimationEndCallback(fireworksAnimation, iv_fireworks)
    {
      @Override
      public void onAnimationEnd()
      {
        iv_fireworks.setVisibility(View.INVISIBLE);
        showCompleteMenu();
      }
    });
    if(this.fireworksAnimation.isRunning() == true)
    {
      this.fireworksAnimation.stop();
    }
    this.fireworksAnimation.start();
  }

  /**
   * Recycles and nulls every bitmap the view owns and removes the colour buttons.
   */
  public void recycleBitmaps()
  {
    if(this.grayscaleBitmap != null)
    {
      this.grayscaleBitmap.recycle();
      this.grayscaleBitmap = null;
    }
    if(this.figureBitmap != null)
    {
      this.figureBitmap.recycle();
      this.figureBitmap = null;
    }
    if(this.grayLayer != null)
    {
      this.grayLayer.recycle();
      this.grayLayer = null;
    }
    if(this.coloredLayer != null)
    {
      this.coloredLayer.recycle();
      this.coloredLayer = null;
    }
    if(this.iconBitmap != null)
    {
      this.iconBitmap.recycle();
      this.iconBitmap = null;
    }
    LinearLayout layoutButton = (LinearLayout)this.activity.findViewById(R.id.llBtn);
    layoutButton.removeAllViews();
  }

  private Handler uiHandler = new Handler();
  private boolean busyFlag = false;
  boolean layerSet = false;

  /**
   * Cancels pending work and dismisses the spinner. Quitting the worker is posted, so a fill
   * already running finishes first; release waits for it, then drops the drawing batches it
   * posted and the cells still queued. Progress is saved only if loading had finished, and the
   * bitmaps are recycled last.
   */
  public void release()
  {
    // Pending load and zoom steps are removed first, so none of them runs against recycled
    // bitmaps.
    this.uiHandler.removeCallbacks(this.finishLoadingRunnable);
    this.uiHandler.removeCallbacks(this.loadBitmapRunnable);
    this.uiHandler.removeCallbacks(this.scaleRunnable);
    this.workerHandler.removeCallbacks(this.drainRunnable);
    
    if(this.activity != null){
      if(!activity.isFinishing() && this.loadingDialog != null && this.loadingDialog.isShowing()){
        this.loadingDialog.dismiss();
      }
    }

    // Kept in a local because the posted runnable clears the field before join returns.
    final HandlerThread worker = this.workerThread;
    this.workerHandler.post(new Runnable(){
      @Override
      public void run()
      {
        workerThread.quit();
        workerThread = null;
      }
    });
    try{
      // Blocks the UI thread until the worker has quit.
      worker.join();
    }catch(InterruptedException e){
    }
    // Drops the drawing batches floodFill posted, which would otherwise draw into a recycled
    // layer.
    this.uiHandler.removeCallbacksAndMessages(null);
    this.pendingCells.clear();
    this.fillQueue.clear();

    this.busyFlag = false;

    if(progressLoaded == true){
      saveFigure(false, false);
      progressLoaded = false;
    }
    
    recycleBitmaps();
  }

  /**
   * Non-cancelable spinner shown while either loading stage runs.
   */
  private ProgressDialog loadingDialog;

  /**
   * figureLoaded is set before restoring so the counters work. coloredLayer must exist before
   * loadSavedProgress draws into it. progressLoaded is set last, so vibration and saving on
   * release only happen once the figure is fully loaded.
   */
  private Runnable loadBitmapRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      figureLoaded = true;
      coloredLayer = getBmpColoredRect();
      loadSavedProgress(figureName + ".png");
      busyFlag = false;
      // Refreshes counter 0 and the total, which the counter loop in loadSavedProgress leaves out;
      // on a completed figure this also starts the completion sequence.
      updateCounter(0);
      if(activity != null){
        if(!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()){
          loadingDialog.dismiss();
        }
      }
      if(gridVisible){
        drawOverlay(coloredLayer);
      }
      invalidate();

      progressLoaded = true;
    }
  };

  /**
   * First loading stage: runs setupFigure on the UI thread after a draw has set viewWidth, then
   * clears busyFlag and the spinner. The next draw finds coloredLayer null and starts the second
   * stage.
   */
  private Runnable finishLoadingRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      setupFigure();
      busyFlag = false;
      if(activity != null){
        if(!activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()){
          loadingDialog.dismiss();
        }
      }
      Zoom_view.this.invalidate();
    }
  };
  
  private Rect iconRect = null;
  private Rect iconSrcRect = null;
  private Rect iconDstRect = null;
  Bitmap iconBitmap = null;
  boolean progressLoaded = false;

  /**
   * Prepares a figure session: reads the vibration setting, starts the worker thread and its
   * handler, stores the figure identifiers and wires the complete, back and grid toggle buttons.
   * Loading itself starts on the next draw.
   */
  public void startFigure(int figureSource, String figureName, String subDir){
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    this.vibrationEnabled = prefs.getBoolean("flagVibration", true);
    activity.findViewById(R.id.iv_fireworks).setVisibility(View.INVISIBLE);

    this.workerThread = new HandlerThread("other");
    this.workerThread.start();
    this.workerHandler = new Handler(this.workerThread.getLooper());
    
    this.figureSource = figureSource;

    this.figureName = figureName;

    this.subDir = subDir;
    
    Button btnComplete = (Button)activity.findViewById(R.id.btnComp);
    btnComplete.setVisibility(View.INVISIBLE);
    btnComplete.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        if(busyFlag)
        {
          return;
        }
        showCompleteMenu();
      }
    });

    Button btnBack = (Button)activity.findViewById(R.id.btnBack);
    btnBack.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        if(busyFlag)
        {
          return;
        }
        
        activity.finish();
      }
    });

    final ToggleButton btnTogShowHide = (ToggleButton)this.activity.findViewById(R.id.togGridShowHide);
    btnTogShowHide.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        // A tap while busy flips the toggle back, so it keeps matching gridVisible.
        if(busyFlag)
        {
          ((ToggleButton)v).toggle();
          return;
        }

        if(((ToggleButton)v).isChecked()){
          gridVisible = true;
        } else{
          gridVisible = false;
        }
        drawOverlay(coloredLayer);
        invalidate();
        // Logs native and Java heap sizes in MB (bytes divided by 1,000,000) on each toggle.
        Log.i("hogehoge",
          ":" + String.format("native(MB) allnow:%.1f used:%.1f free:%.1f"
          , (double)Debug.getNativeHeapSize()/1000000
          , (double)Debug.getNativeHeapAllocatedSize()/1000000
          , (double)Debug.getNativeHeapFreeSize() /1000000)
        );

        Log.i("hogehoge",
          ":" + String.format("java  (MB) allnow:%.1f used:%.1f free:%.1f all:%.1f"
            , (double)Runtime.getRuntime().totalMemory()/1000000
            , (double)(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1000000
            , (double)Runtime.getRuntime().freeMemory()/1000000
            , (double)Runtime.getRuntime().maxMemory()/1000000)
        );
      };
    });
    btnTogShowHide.setVisibility(View.VISIBLE);
    // Starts with the grid on: the toggle is checked and gridVisible is set to match.
    btnTogShowHide.toggle();
    this.gridVisible = true;

    this.invalidate();
    
    // a figure completed before shows the complete button right away
    if(CompletedFigures.getCompleted().contains(this.figureName)){
      btnComplete.setVisibility(View.VISIBLE);
      this.activity.findViewById(R.id.togGridShowHide).setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * Opens the video maker popup on the current figure; its back action returns to the complete
   * menu.
   */
  public void showShareDialog()
  {
    PenVideoMaker penVideoMaker = new PenVideoMaker()
    {
      @Override
      public void goBack()
      {
        showCompleteMenu();
      }
    };
    penVideoMaker.showPopup((AppCompatActivity)activity, grayscaleBitmap, cellColors, figureBitmap, figureName).showAt(R.id.rlRoot);
  }
  
  /**
   * Returns the loading text of the last video ad popup, or null before one has been shown.
   */
  public TextView getPopup_video_txt()
  {
    return videoLoadingText;
  }

  /**
   * Draws the figure and drives loading. Each draw refreshes the view size, starts one loading
   * stage when its bitmap is missing, and clamps scale and pan. It then draws the grayscale image,
   * the grid layer or visible cells, the coloured layer, and the mini map or back button. While
   * busyFlag is set, drawing stops early unless the worker is drawing.
   */
  @Override
  public void onDraw(Canvas canvas){
    super.onDraw(canvas);

    if(!this.layerSet) {
      this.layerSet = true;
      // The hardware layer is set once, on the first draw.
      if (Build.VERSION.SDK_INT > 10) {
        this.setLayerType(LAYER_TYPE_HARDWARE, null);
      }
    }

    viewWidth = (float)this.getWidth();
    viewHeight = (float)this.getHeight();
    if(busyFlag && this.drawingLayer == false){
      return;
    }

    // First stage: with no figure, a spinner blocks input and finishLoadingRunnable runs
    // setupFigure 100 ms later.
    if(this.figureBitmap == null){
      if(activity == null || activity.isFinishing()){
        return;
      }
      if(activity != null && !activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()){
        loadingDialog.dismiss();
      }
      loadingDialog = new ProgressDialog(activity);
      loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      loadingDialog.setCancelable(false);
      loadingDialog.show();
      busyFlag = true;
      this.uiHandler.postDelayed(this.finishLoadingRunnable, 100);
    }

    if(busyFlag  && this.drawingLayer == false){
      return;
    }

    // constrains
    float minScale = this.minZoom * this.targetScale;
    float maxScale = this.maxZoom * this.targetScale;
    scale = Math.max(minScale, Math.min(scale, maxScale));

    minScale = this.minZoom * this.targetScale;
    maxScale = this.maxZoom * this.targetScale;
    lastScale = Math.max(minScale, Math.min(lastScale, maxScale));

    // keep the pinch centre in place while the scale changes
    this.panOffsetX = touchX / viewWidth * viewWidth - ((-this.panOffsetX + touchX - this.offsetX) / (this.imageWidthScaled * lastScale) * (this.imageWidthScaled * this.scale) + this.offsetX);
    this.panOffsetY = viewHeight * (touchY / viewHeight) - ((-this.panOffsetY + touchY - this.offsetY) / (lastScale * this.imageHeightScaled) * (this.imageHeightScaled * this.scale) + this.offsetY);

    // clamping the translate
    anchorX = offsetX;
    anchorY = offsetY;
    float contentWidth = this.imageWidthScaled * this.scale;
    float contentHeight = this.imageHeightScaled * this.scale;

    // The left edge may not move right of 0 and the right edge not left of viewWidth - pMinX.
    // pMinX is half the spare width when the content is narrower than the view, which centres it.
    // Vertically, the top edge stops at toolbarHeight.
    float pMinX = Math.max((this.viewWidth - contentWidth) / 2.0f, 0);
    if(0 < offsetX + this.panOffsetX){
      anchorX = -this.panOffsetX;
    }
    if(offsetX + this.panOffsetX + contentWidth < this.viewWidth - pMinX){
      anchorX = this.viewWidth - this.panOffsetX - contentWidth - pMinX;
    }
    float pMinY = Math.max((this.viewHeight - contentHeight) / 2.0f, 0);
    if(0 < offsetY + this.panOffsetY - this.toolbarHeight){
      anchorY = -this.panOffsetY + this.toolbarHeight;
    }
    if(offsetY + this.panOffsetY + contentHeight <= this.viewHeight - pMinY){
      anchorY = this.viewHeight - this.panOffsetY - contentHeight - pMinY;
    }

    // Saving this scale lets the next draw and paintAt relate positions to the zoom just shown.
    lastScale = this.scale;
    
    canvas.save();

    // Together these map a point p in dstRect units to pan + anchor + scale * p on screen, so one
    // cell spans baseScale * scale pixels.
    canvas.translate(this.panOffsetX, this.panOffsetY);
    canvas.scale(this.scale, this.scale);
    canvas.translate(this.anchorX / this.scale, this.anchorY / this.scale);

    float cellSpacing_i = this.baseScale * this.scale;
    // Cells visible across and down; the index range is widened by one cell on each side, so
    // partly shown cells are drawn too.
    float widthChunk_i = this.viewWidth / cellSpacing_i;
    float heightChunk_i = this.viewHeight / cellSpacing_i;
    float leftIter_i = -(this.panOffsetX + this.anchorX) / cellSpacing_i;
    float topIter_i = -(this.panOffsetY + this.anchorY) / cellSpacing_i;
    float rightIter_i = leftIter_i + widthChunk_i + 1.f;
    float downIter_i = topIter_i + heightChunk_i + 1.f;
    leftIter_i = leftIter_i - 1.f;
    topIter_i = topIter_i - 1.f;
    
    // grid opacity grows with the zoom level
    int alpha = (int)Math.max(Math.min((255.0 * ((double)this.scale - this.targetScale*1.5)), 255), 0);
    // and fades out again when too many cells are visible
    int columnsAlpha = (int)(255.0 - Math.max(Math.min(51.0 * (widthChunk_i - 15), 255), 0));
    // Grid alpha goes from 0 at 1.5 times the fit scale to 255 one scale unit later; with a fit
    // scale of 1/3 that is 0 at 0.5 and 255 at 1.5. columnsAlpha takes 51 off for each visible column
    // beyond 15, so 16 columns give 204 and 20 columns give 0.
    alpha = Math.min(alpha, columnsAlpha);
    // The grayscale image fades out as the grid fades in.
    int baseAlpha = 255 - alpha;
    this.bitmapPaint.setAlpha(baseAlpha);
    if(this.grayscaleBitmap == null){
      return;
    }
    canvas.drawBitmap(this.grayscaleBitmap, this.srcRect, this.dstRect, this.bitmapPaint);

    // grayLayer is built once, for modes other than 0.
    if(this.grayLayer == null && mode != 0){
      this.grayLayer = drawGrayLayer(null);
    }
    if(busyFlag  && this.drawingLayer == false){
      return;
    }
    
    // Second stage: with no coloredLayer, loadBitmapRunnable builds it and restores progress 100
    // ms later.
    if(this.coloredLayer == null){
      if(activity == null || activity.isFinishing()){
        return;
      }
      if(activity != null && !activity.isFinishing() && loadingDialog != null && loadingDialog.isShowing()){
        loadingDialog.dismiss();
      }
      loadingDialog = new ProgressDialog(activity);
      loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      loadingDialog.setCancelable(false);
      loadingDialog.show();
      busyFlag = true;
      this.uiHandler.postDelayed(this.loadBitmapRunnable, 100);
    }
    if(busyFlag  && this.drawingLayer == false){
      return;
    }
    
    strokePaint.setAlpha(alpha);

    int cx, cy;

    // Zoomed out, with 20 or more columns visible, modes other than 0 draw the prebuilt grid layer
    // instead of cells, and strokePaint's alpha fades it.
    if(20 <= widthChunk_i && mode != 0){
      if(this.grayLayer == null){
        return;
      }
      canvas.drawBitmap(this.grayLayer, this.grayLayerRect, this.dstRect, this.strokePaint);
    }
    
    // draw the visible cells one by one when zoomed in
    if(widthChunk_i <= 20){
      // With the 100-cell example, 20 columns show at scale 1080 / (32.4 * 20), about 1.67, which
      // is 54 px per cell.
      for (int y = 0; y < this.figureBitmap.getHeight(); y++) {
        if(y < topIter_i || downIter_i < y){
          continue;
        }
          for (int x = 0; x < this.figureBitmap.getWidth(); x++) {
            if(x < leftIter_i || rightIter_i < x){
              continue;
            }
            if(this.cellLabels[x][y] == "white" || this.cellLabels[x][y].equals("-1")){
              continue;
            }
            cx = x;
            cy = y;
            // Mode 0 draws each cell's background at the grid alpha: light gray for the selected
            // colour, white otherwise.
            if(mode == 0){
              if(cellLabels[cx][cy].equals(String.valueOf(selectedColor))){
                this.whitePaint.setColor(Color.argb(255, 200, 200, 200));
              }else{
                this.whitePaint.setColor(Color.argb(255, 255, 255, 255));
              }
              whitePaint.setAlpha(alpha);
              drawCell(canvas, cx, cy, this.whitePaint, this.baseScale);
            }
            if(mode == 0 || mode == 1 || mode == 2){
              if(cellLabels[x][y].equals(String.valueOf(selectedColor))){
                this.textPaint.setColor(Color.RED);
              }else{
                this.textPaint.setColor(Color.BLACK);
              }
              drawCellLabel(canvas, cx, cy,  cellLabels[cx][cy], this.baseScale);
            }
            // Done cells show their colour; unfinished cells with a mark show a faint tint of the
            // marked colour.
            if(mode == 0 || mode == 1){
              if(cellDone[cx][cy] == true){
                this.cellPaint.setColor(this.cellColors[cx][cy]);
                drawCell(canvas, cx, cy, this.cellPaint, this.baseScale);
              }else{
                if(!cellMarks[cx][cy].equals("")){
                  this.dimPaint.setColor(this.palette.get(Integer.parseInt(cellMarks[cx][cy])));
                  this.dimPaint.setAlpha(55);
                  drawCell(canvas, cx, cy, this.dimPaint, this.baseScale);
                }
              }
             }   
            if(mode == 0){
               drawCell(canvas, cx, cy, this.strokePaint, this.baseScale);
            }
          }
        }
      }

    // When zoomed in with mode 0 or 1, colours come from the per-cell pass and the grid toggle is
    // hidden. Otherwise the coloured layer is drawn, and the toggle shows unless the figure is
    // complete.
    if(!(20 < widthChunk_i) && mode != 2 && mode != 3){
      this.activity.findViewById(R.id.togGridShowHide).setVisibility(View.INVISIBLE);
    }else{
      this.cellPaint.setAlpha(255);
      if(this.coloredLayer == null){
        return;
      }
      canvas.drawBitmap(this.coloredLayer, this.coloredLayerRect, this.dstRect, this.cellPaint);
      
      if(this.activity.findViewById(R.id.btnComp).getVisibility() == View.VISIBLE)
      {
        this.activity.findViewById(R.id.togGridShowHide).setVisibility(View.INVISIBLE);
      }else{
        this.activity.findViewById(R.id.togGridShowHide).setVisibility(View.VISIBLE);
      }
    }
    
    canvas.restore();

    // the mini map is shown only while zoomed in
    if(255 <= baseAlpha
      && !(widthChunk_i < this.imageWidthScaled / this.baseScale * 0.9))
    {
        this.activity.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
    } else{
        drawOverlays(canvas);
        this.activity.findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Back finishes the activity unless the view is busy; the key is reported as not handled either
   * way.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event){
    switch (keyCode){
      case KeyEvent.KEYCODE_BACK:
        if(busyFlag){
          return false;
        }
        activity.finish();
        return false;
      }
    return super.onKeyDown(keyCode, event);
  }
 
  /**
   * Consumes every event. Taps paint, drags pan once past dragThreshold, long presses paint while
   * moving, and two-finger gestures go to the scale detector. Panning and pinching redraw only
   * when zoomed in past the fit scale; at the fit scale the figure is recentred and can't be
   * moved.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if(busyFlag){
      return true;
    }

    switch (event.getAction() & MotionEvent.ACTION_MASK)
    {
      case MotionEvent.ACTION_DOWN:
        lastTouchTime = System.nanoTime();
        longPressed = false;
        pinching = false;
        touchMode = touchNone;
        // Starts from the clamped position last drawn, so a drag never jumps back to an off-screen
        // offset.
        offsetX = anchorX;
        offsetY = anchorY;
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
        touchDownX = event.getX() - lastOffsetX;
        touchDownY = event.getY() - lastOffsetY;
        break;
      case MotionEvent.ACTION_UP:
        // A tap is a gesture with no move, or a drag under 10 px; a gesture that included a pinch
        // never paints.
        if(touchMode == touchNone || touchMode == touchDrag && moveDistance < 10){
          if(pinching == false)
          {
           paintAt(event); 
          }
        }
        touchMode = touchNone;
        dragging = false;
        longPressed = false;
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
        // Resetting the stroke state makes the next touch start fresh, with no interpolation from
        // this point, so the same cell can be tapped again.
        prevTouchX = 0f;
        prevTouchY = 0f;
        lastCellX = -1;
        lastCellY = -1;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        pinching = true;
        touchMode = touchPinch;
        // The pinch centre is the midpoint of the first two pointers.
        touchX = (event.getX(0) + event.getX(1)) / 2.f;
        touchY = (event.getY(0) + event.getY(1)) / 2.f;
        break;
      case MotionEvent.ACTION_POINTER_UP:
        if(gridVisible){
          invalidate();
        }
        touchMode = touchNone;
        break;
      case MotionEvent.ACTION_MOVE:
        if(pinching == false)
        {
          touchMode = touchDrag;
          // During a long press the figure stays put, so the finger paints instead of panning.
          if(longPressed == false)
          {
            offsetX = event.getX() - touchDownX;
            offsetY = event.getY() - touchDownY;
          }
          moveDistance = Math.sqrt(Math.pow(event.getX()-(touchDownX + lastOffsetX), 2.f) + Math.pow(event.getY()-(touchDownY + lastOffsetY), 2.f));
          // Also counts as a long press: still within 100 px of the down point after 300 ms.
          if((moveDistance < 100.f) && (300000000 < System.nanoTime() - lastTouchTime))
          {
            longPressed = true;
          }
          // Movement below dragThreshold snaps the offset back, so small jitter neither pans nor
          // counts as dragging.
          if(moveDistance > this.dragThreshold)
          {
            dragging = true;
            if(longPressed)
            {
              paintAt(event);
            }
          } else{
            offsetX = lastOffsetX;
            offsetY = lastOffsetY;
          }
        }
        
        break;
    }

    if(touchMode == touchPinch)
    {
      scaleDetector.onTouchEvent(event);
    }

    if(((touchMode == touchDrag && dragging == true) || touchMode == touchPinch) && this.targetScale < this.scale)
    {
      invalidate();
    } else if(this.targetScale == this.scale)
    {
      if(pinching == false){
        touchX = 0;
        touchY = 0;
      }
      if(figureBitmap == null)
      {
        activity.finish();
      }else{
        offsetX = -(figureBitmap.getWidth() / 2.f) * baseScale * scale + viewWidth / 2.f;
        offsetY = -(figureBitmap.getHeight() / 2.f) * baseScale * scale + viewHeight / 2.f;
        panOffsetX = 0;
        panOffsetY = 0;
        anchorX = offsetX;
        anchorY = offsetY;
        lastOffsetX = offsetX;
        lastOffsetY = offsetY;
        lastScale = scale;
        invalidate();
      }
    }
    gestureDetector.onTouchEvent(event);

    return true;
  }

  /**
   * Must be set before the video share button is used, since that button reads the rewarded ad
   * from this activity.
   */
  public void setParentActivity(ColorByNumberActivity activity)
  {
    this.parentActivity = activity;
  }
}
