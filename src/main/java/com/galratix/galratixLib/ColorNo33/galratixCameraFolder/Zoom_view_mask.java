/*
 * Shows a source bitmap in a view you can pan and pinch-zoom, and lets the user mark its pixels as
 * cells of a boolean grid, colored[x][y], which is mirrored into maskBitmap at maskScale mask
 * pixels per cell. Touches go through onTouchEvent: a drag pans, a hold (the gesture detector's
 * long press, or 0.3 s within 100 px) turns the drag into a stroke handled by drawStroke, and a
 * tap marks one cell. paintMode picks pen, eraser or ink; ink is a flood fill run through
 * workHandler by floodFill, with its drawing posted back to uiHandler. setSourceBitmap must come
 * first; the first onDraw then shows a spinner, sets busy and posts loadTask, whose
 * setupCanvasState sizes the grids, paints and scales before real drawing starts. busy blocks
 * touches and buttons while setup or a fill runs, and release removes pending work, quits the
 * worker thread and recycles the source.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.galratixPushButton.PushButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Zoom_view_mask extends View {
    /**
     * Display density from setupCanvasState, used only to turn the view's smaller side into dp
     * when sizing moveThreshold.
     */
    float density;

/**
 * Touch modes kept in mode: DRAG for a one-finger move, ZOOM once a second finger lands, NONE
 * otherwise; ACTION_UP treats NONE or a short DRAG as a tap.
 */
private static int 	MODE_NONE = 0;
private static int 	MODE_DRAG = 1;
private static int 	MODE_ZOOM = 2;

private int mode;

private Activity activity;
private ProgressDialog progressDialog;		//処理中ダイアログ

private ScaleGestureDetector scaleDetector 	= null;				//ジェスチャインスタンス
private Paint bitmapPaint					= null;				//キャンバスのペイント
private Paint gridPaint						= null;				//グリッドの描画
private Paint maskPaint						= null;				//マスクの描画
private Paint eraserPaint						= null;				//消しゴムの描画
private Paint currentPaint					= null;				//現在使用しているペイント（マスクか消しゴム)
/**
 * setupCanvasState may lower this to cap the mask size, so maskRect, maskBitmap and every drawCell
 * on the mask must use the value left after setup.
 */
private float maskScale 					= 7f;				//マスクの大きさ

private float initialZoomFactor 			= 3;				//初期のズーム倍率
private float minZoom 						= 1f;				//ズームの最小値
private float maxZoom 						= 30f;				//ズームの最大値
/**
 * Set in setupCanvasState to initialZoomFactor × viewWidth / source width, so at zoom 1 the image
 * is three view widths wide; a 1080 px view and a 360 px source give 9.
 */
private float pixelScale 					= 1f;				//ボックス内の一ピクセルの縦横のピクセル数
private float scaledWidth 					= 0f;				//画面上での、描画エリア横幅ピクセル
private float scaledHeight 					= 0f;				//画面上での、描画エリア縦幅ピクセル

private Rect imageRect 						= null;				//画像の矩形
private Rect maskRect 						= null;				//マスクの矩形
private Rect scaledRect 					= null;				//画面上での描画エリアの矩形

float viewWidth;														//描画する画面の横ピクセル数（View）
float viewHeight;														//描画する画面の縦ピクセル数（View）
float topBound;														//描画エリアの上端位置

/**
 * viewWidth / scaledWidth, which is 1 / initialZoomFactor; zoom is clamped to [minZoom × fitScale,
 * maxZoom × fitScale], and zoom equal to fitScale means fully zoomed out, which makes onTouchEvent
 * recentre the image.
 */
private float fitScale 				= 1f;				//フィット時の拡大率
private float zoom 					= 1f;				//拡大率
/**
 * Zoom of the previous frame; onDraw and drawStroke divide by scaledWidth × lastZoom to map screen
 * points back into the image, so it has to match what was last drawn.
 */
private float lastZoom 					= 1f;				//過去の拡大率
private float touchOffsetX			= 0f;				//タッチし始めたときの、タッチ位置とキャンバス左上位置とのずれ　X
private float touchOffsetY			= 0f;				//タッチし始めたときの、タッチ位置とキャンバス左上位置とのずれ　Y
private float panX					= 0f;				//移動Ｘ位置
private float panY					= 0f;				//移動Ｙ位置
private boolean moved	 			= false;  			//タッチ移動検知
private float lastPanX					= 0f;				//過去の移動Ｘ
private float lastPanY					= 0f;				//過去の移動Ｙ
private double moveDistance 			= 0;				//移動距離

private boolean multiTouch	 		= false;  			//マルチタッチ検知

private float lastX 					= 0;				//描画途中時の押し始めX座標の保持用
private float lastY 					= 0;				//描画途中時の押し始めY座標の保持用

private Bitmap sourceBitmap				= null;				//元画像の状態保持用
private Bitmap maskBitmap 					= null;				//マスクの状態保持用

    /**
     * Pixels a finger must move from its down point before a move counts as a slide;
     * setupCanvasState recomputes it to between 10 and 20.
     */
    int moveThreshold = 10;
/**
 * Indexed [x][y] in source pixels, true for a marked cell. It holds the mask state itself:
 * maskBitmap is only its drawing, and the flood fill treats true cells as walls.
 */
boolean colored[][] = null;									//準備したボックスの状態保持用
/**
 * Copied from colored at the start of every drawStroke, so it holds the state before the latest
 * stroke; the ink button's long press restores it.
 */
boolean colorSnapshot[][] = null;							//塗りＵＮＤＯ用ボックスの状態保持用

ArrayList<Integer> maskColors = null;						//マスクの色


/**
 * System.nanoTime() at ACTION_DOWN, restarted by each scale step, and compared in ACTION_MOVE to
 * detect a hold.
 */
Long downTime;												//指を下ろした時刻
/**
 * While true, a one-finger drag draws instead of panning, and drawStroke interpolates between
 * samples.
 */
Boolean longPressed = false;								//長押しを検知
final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {	//長押し検知
    public void onLongPress(MotionEvent e) {
        longPressed = true;
    }
});

/**
 * Pan after onDraw's clamping keeps the image in range; ACTION_DOWN starts panning from it, so a
 * drag always begins from the position actually shown.
 */
private float drawOffsetX			= 0f;				//描画オフセットＸ
private float drawOffsetY			= 0f;				//描画オフセットＹ
/**
 * Last cell touched by drawStroke, -1 when none.
 */
int lastCellX 					= -1;
int lastCellY 					= -1;
/**
 * Screen point of the previous stroke sample; 0 means none, which makes drawStroke take one step
 * to the new point instead of interpolating.
 */
float lastTouchX					= 0f;
float lastTouchY					= 0f;
int strokeCount = 0;				//ストローク数

/**
 * 0 pen, 1 ink (flood fill), 2 eraser; set by the buttons wired in bindButtons.
 */
int paintMode = 0;		//塗り種別

/**
 * True while drawCellTask runs; onDraw only stops on busy when rendering is false, so the view
 * keeps redrawing during a fill.
 */
private boolean rendering = false;

/**
 * Bound at first to the looper of the thread that creates the view; startWorkerThread replaces it
 * with a handler on a background HandlerThread, where drawCellTask and the fills then run.
 */
private Handler workHandler = new Handler();

// Both queues are filled on one thread and drained on the other (UI and worker).
private Queue<int []> pendingCells = new ConcurrentLinkedQueue<int []>();
private Queue<int [] > dirtyCells = new ConcurrentLinkedQueue<int []>();

/**
 * Takes one queued cell per run, which is why drawStroke posts it once per cell it queues. busy
 * blocks touches and buttons for the whole fill, while the fill's drawing reaches maskBitmap
 * through posts to uiHandler.
 */
private Runnable drawCellTask = new Runnable() {
    public void run() {
        int[] p = pendingCells.poll();
        Canvas cnv = new Canvas(maskBitmap);
        busy = true;
        rendering = true;
        floodFill(p[0], p[1], cnv);
        busy = false;
        rendering = false;
    }
};

/**
 * Scratch state for floodFill, reused across calls: visitedKeys holds "x_y" keys of cells already
 * queued, and floodCells is the queue, read by index and never shortened during a fill.
 */
private HashSet<String> visitedKeys = null;
private ArrayList<int[]> floodCells = null;
/**
 * Canvas offset that keeps the pinch focus over the same image point while zooming; computed in
 * onDraw and set back to 0 when the view returns to fit.
 */
float panOffsetX			= 0f;				//キャンバスオフセットＸ
float panOffsetY			= 0f;				//キャンバスオフセットＹ
/**
 * Makes onDraw set the hardware layer type on its first pass only.
 */
boolean	layerSet	= false;

private HandlerThread workerThread;

/**
 * Bound to the constructing thread's looper; loadTask and floodFill's drawing posts run through
 * it.
 */
private Handler uiHandler = new Handler();
/**
 * True from the first onDraw until loadTask finishes, and while a fill runs; touches, buttons and
 * the back key do nothing meanwhile.
 */
private boolean busy = false;

/**
 * Only stores the activity and the scale detector; sizing waits for setSourceBitmap and the first
 * onDraw, since it needs the view size.
 */
public Zoom_view_mask(Context context,final AttributeSet attrs)
{
    super(context,attrs);

setupContext(context);
}

/**
 * Maps the event's samples, history first and then the current point, to source cells and applies
 * paintMode to each new cell. It repeats onDraw's pan clamping so screen points land on the cells
 * the user actually sees.
 */
private void drawStroke(MotionEvent event)
{
    // Snapshot taken before any change, so the ink button's long press undoes this whole stroke.
    for (int y = 0; y < sourceBitmap.getHeight(); y++)
{
    for (int x = 0; x < sourceBitmap.getWidth(); x++)
    {
        colorSnapshot[x][y] = colored[x][y];
    }
}

    strokeCount++;


    float scrnScaledWidth 					=  scaledWidth 			* zoom;
    float scrnScaledHeight 					=  scaledHeight * 			zoom;

    float tmpPanX = panX;		//移動ＸＹの最終位置
    float tmpPanY = panY;		//移動ＸＹの最終位置

    // Same clamp as onDraw: the left edge may not move right of 0, and the right edge may not move
    // left of viewWidth − offsetMaxX, where offsetMaxX is half of any width by which the image is
    // narrower than the view; if both apply, the second wins.
    float offsetMaxX = Math.max((viewWidth-scrnScaledWidth)/2,0);
if(0< panX+panOffsetX) tmpPanX = -panOffsetX;
    if(panX+panOffsetX+scrnScaledWidth < viewWidth-offsetMaxX) tmpPanX = viewWidth - panOffsetX - scrnScaledWidth-offsetMaxX;

    float offsetMaxY = Math.max((viewHeight-scrnScaledHeight)/2,0);
// Vertically the top limit is topBound rather than 0, and the bottom check uses <=.
if(0< panY+panOffsetY-topBound) tmpPanY = -panOffsetY+topBound;

    if(panY+panOffsetY+scrnScaledHeight <= viewHeight-offsetMaxY) tmpPanY = viewHeight - panOffsetY - scrnScaledHeight-offsetMaxY ;

    int histSize = event.getHistorySize();
    Canvas maskCanvas = new Canvas(maskBitmap);

    if(paintMode == 2){
    currentPaint = eraserPaint;
}else{
    currentPaint = maskPaint;
}

    // Ink cells are handed to the worker; pen and eraser cells are drawn here on the touch thread.
    boolean useAsync = (paintMode == 1);

    for (int hist = 0; hist < histSize+1; hist++) {												//ストロークの履歴数分ループ
    if (hist == histSize){																	//履歴ループでMAXのとき（最新のポイントとして）
    lastX = event.getX();
    lastY = event.getY();
    }else {
    lastX = event.getHistoricalX(hist);													//ストロークの履歴を取得
    lastY = event.getHistoricalY(hist);													//ストロークの履歴を取得
    }
    // Splits the move since the previous sample into steps about one cell long, so a fast stroke
    // leaves no gaps: from (100,100) to (160,100) with 20 px cells gives 3 steps at x 120, 140 and
    // 160. A repeat sample at the same point gives 0 steps and draws nothing.
    double distance = Math.sqrt(Math.pow(lastTouchX - lastX, 2) + Math.pow(lastTouchY - lastY, 2));
    double cellSize = pixelScale*zoom;
    int step = (int)Math.ceil(distance / cellSize);
    // Without a hold or a previous sample only one step is taken, and since j × (lastX −
    // lastTouchX) + lastTouchX with j = 1 is lastX, it lands exactly on the current point.
    if (!longPressed || lastTouchX == 0 || lastTouchY == 0) step = 1;
    double stepX = (lastX - lastTouchX) / step;
    double stepY = (lastY - lastTouchY) / step;

    for (int j = 1; j <= step; j++) {
    double tmpX = j * stepX + lastTouchX;
    double tmpY = j * stepY + lastTouchY;
    // Turns the screen point into a 0..1 fraction of the drawn image by removing the canvas and
    // pan offsets and dividing by the image's on-screen size; with offsets 0, scaledWidth 3240 and
    // lastZoom 1/3, x 540 gives 0.5, which is column 180 of a 360 px source.
    float x = (-panOffsetX + (float) tmpX - tmpPanX) / (scaledWidth * lastZoom);
    float y = (-panOffsetY + (float) tmpY - tmpPanY) / (scaledHeight * lastZoom);

    if (sourceBitmap != null) {
    int srcX = (int) (sourceBitmap.getWidth() * x);        //元画像のサイズに変換
    int srcY = (int) (sourceBitmap.getHeight() * y);        //元画像のサイズに変換

    // Points off the image clamp to the edge cells, so a stroke that leaves the image keeps
    // marking the border instead of indexing out of range.
    int x2 = Math.max(Math.min(sourceBitmap.getWidth() - 1, srcX), 0);        //元画像のサイズでのＸ座標
    int y2 = Math.max(Math.min(sourceBitmap.getHeight() - 1, srcY), 0);        //元画像のサイズでのＹ座標

    // Skips samples that fall in the same cell as the previous one. lastCellX/Y are cleared when
    // the finger lifts, so a new tap on the same cell counts.
    if ((lastCellX != x2) || (lastCellY != y2)) {
    lastCellX = x2;
    lastCellY = y2;

    if (useAsync) {
    pendingCells.add(new int[]{x2,y2});
    // Each post runs drawCellTask once, matching the one cell just queued.
    workHandler.postDelayed(drawCellTask, 0);
}else {
    if (paintMode != 2) {
    // The cell is first cleared with the DST_OUT eraser, so the translucent mask colour (alpha
    // 100) goes onto an empty cell instead of darkening with each pass.
    colored[x2][y2] = true;
    if (colored[x2][y2]) {
    drawCell(maskCanvas, x2, y2, eraserPaint, maskScale);        //マスクの枠サイズ
}
    drawCell(maskCanvas, x2, y2, currentPaint, maskScale);        //マスクの枠サイズ
}else {
    // currentPaint is eraserPaint here, so the cell is cleared in maskBitmap as well as in
    // colored.
    colored[x2][y2] = false;
    drawCell(maskCanvas, x2, y2, currentPaint, maskScale);        //マスクの枠サイズ
}
}
}
}
}

    // Kept as the start of the next interpolation across events, until ACTION_UP sets it back to
    // 0.
    lastTouchX = lastX;
    lastTouchY = lastY;
    }

    invalidate();
}

/**
 * Breadth-first fill from (tx, ty) over four-connected unmarked cells; marked cells act as walls
 * and the image edges stop it. It marks cells in colored as it goes and queues them in dirtyCells,
 * and the UI thread drains that queue to draw them. On an unmarked grid every cell is reached,
 * while a closed ring of marked cells keeps the fill on the side of the ring where the tap landed.
 */
private void floodFill(int tx, int ty, Canvas cv){
    if(visitedKeys == null) {
        visitedKeys = new HashSet<String>();
    }else{
        visitedKeys.clear();
    }
    if(floodCells == null) {
        floodCells = new ArrayList<int[]>();
    }else{
        floodCells.clear();
    }

    // Cells run from 0 to width − 1 and from 0 to height − 1; canvasWidth and canvasHeight are
    // those upper limits for the neighbour checks.
    final int width = sourceBitmap.getWidth();
    final int height = sourceBitmap.getHeight();

    final Canvas canvas = cv;

    //塗りタッチポイント
    int x = tx;
    int y = ty;

    int canvasWidth	 = width - 1;
    int canvasHeight = height - 1;

    floodCells.add(new int[] {x,y});
    visitedKeys.add("" + x + "_" + y);
    // A tapped coloured cell is boundary itself, so nothing is filled from it.
    if(colored != null && colored[x][y]) return;
    // The start cell's neighbours are queued without checking their state; marked ones are skipped
    // when the loop reaches them, so they are never changed.
    if(x != 0 ){ floodCells.add(new int[] {x-1,y});visitedKeys.add("" + (x-1) + "_" + y);}
    if(x != canvasWidth) {floodCells.add(new int[] {x+1,y});visitedKeys.add("" + (x+1) + "_" + y);}
    if(y != 0) {floodCells.add(new int[] {x,y-1});visitedKeys.add("" + x + "_" + (y-1));}
    if(y != canvasHeight) {floodCells.add(new int[] {x,y+1});visitedKeys.add("" + x + "_" + (y+1));}
    for(int i = 0; i < floodCells.size(); i++){
        // At i = 200, 300 and so on, the cells found so far are drawn on the UI thread, so a large
        // fill shows progress instead of appearing only at the end.
        if(100 < i && i % 100 == 0){
            uiHandler.post(new Runnable(){
                public void run(){
                    while(0<dirtyCells.size()){
                        int[] p2 = dirtyCells.poll();
                        // Each filled cell is cleared before the mask colour is drawn, as in the
                        // pen path, so the translucent colour does not stack.
                        if(colored[p2[0]][p2[1]] == true)drawCell(canvas,p2[0],p2[1],eraserPaint,maskScale);
                        drawCell(canvas,p2[0],p2[1],currentPaint,maskScale);
                    }
                    invalidate();
                }
            });
        }
        int x2 = floodCells.get(i)[0];
        int y2 = floodCells.get(i)[1];
        if(colored != null) {
            if (colored[x2][y2] == false) {


                // A neighbour is queued only if its key is new, so each cell enters floodCells at
                // most once and the loop ends after at most width × height entries.
                if (x2 != 0)                {if(!visitedKeys.contains("" + (x2-1) + "_" + y2)){visitedKeys.add("" + (x2-1) + "_" + y2); floodCells.add(new int[] {x2-1,y2});}}
                if (x2 != canvasWidth)		{if(!visitedKeys.contains("" + (x2+1) + "_" + y2)){visitedKeys.add("" + (x2+1) + "_" + y2); floodCells.add(new int[] {x2+1,y2});}}
                if (y2 != 0)                {if(!visitedKeys.contains("" + x2 + "_" + (y2-1))){visitedKeys.add("" + x2 + "_" + (y2-1)); floodCells.add(new int[] {x2,y2-1});}}
                if (y2 != canvasHeight)		{if(!visitedKeys.contains("" + x2 + "_" + (y2+1))){visitedKeys.add("" + x2 + "_" + (y2+1)); floodCells.add(new int[] {x2,y2+1});}}

                // Marking happens here on the worker, and the drawing follows later on the UI
                // thread, so colored runs ahead of maskBitmap until the last post has run.
                colored[x2][y2] = true;
                dirtyCells.add(new int [] {x2,y2});
            }
        }else {
            return;
        }
    }
    // The final post draws whatever the periodic posts left and redraws the view.
    uiHandler.post(new Runnable(){
        public void run(){
            while(0<dirtyCells.size()){
                int[] p2 = dirtyCells.poll();
                if(colored[p2[0]][p2[1]] == true)drawCell(canvas,p2[0],p2[1],eraserPaint,maskScale);

                drawCell(canvas,p2[0],p2[1],currentPaint,maskScale);
            }
            invalidate();
        }
    });
}


// マスクの枠を描画
private void drawCell(Canvas cv,int x, int y,Paint p,float scale)
{
    // Cell (x, y) covers scale × scale pixels from (x × scale, y × scale); called with maskScale
    // when drawing into maskBitmap and with pixelScale when drawing on the view canvas.
    cv.drawRect(x*scale, y*scale, (x+1)*scale, (y+1)* scale, p);
}

/**
 * The context must be an Activity: it is cast here and later used to find the mode buttons, show
 * the progress dialog and finish on back.
 */
private void setupContext(Context context)
{
    activity = (Activity)context;
scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
}

/**
 * Runs from loadTask on the UI thread, after onDraw has set viewWidth and viewHeight; it builds
 * grids, mask sizes, scales and paints from sourceBitmap, which must already be set. Running it
 * again, as after resetState, allocates fresh, empty grids and sets zoom back to fit.
 */
private void setupCanvasState() 								//キャンバス設備
{
    bitmapPaint = new android.graphics.Paint();
        // Filtering and anti-aliasing are off, so each source pixel scales to a sharp block that
        // lines up with the grid cells.
        bitmapPaint.setColor(Color.argb(255, 255, 0, 255));  // 透明度=255,R=255,G=0,B=255
        bitmapPaint.setAntiAlias(false); //ジャギーの設定
        bitmapPaint.setFilterBitmap(false); // 拡大時のアルゴリズム

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;

     // Shrinks the mask cell size until maskScale² × width × height is at most 2,000,000. For a
     // 400×300 source (120,000 px), 7²=49 gives 5.88M and 5²=25 gives 3M, so it settles at 4,
     // where 16 gives 1.92M.
     // It stops at 1, so a source above 2,000,000 px keeps one mask pixel per cell.
     while(1 < maskScale && 2000000 < maskScale*maskScale*sourceBitmap.getWidth()*sourceBitmap.getHeight()){
         maskScale--;
}


    colored = new boolean[sourceBitmap.getWidth()][sourceBitmap.getHeight()];		//マスク有フラグ
    colorSnapshot = new boolean[sourceBitmap.getWidth()][sourceBitmap.getHeight()];

    maskColors = new ArrayList<Integer>();
        // Only one colour is added, and maskPaint uses it: red at alpha 100 of 255, so the image
        // stays visible under the mask.
        maskColors.add(Color.argb(100,255,0,0));

    //お絵かきキャンバスの座標・サイズ
    pixelScale = initialZoomFactor *  viewWidth/sourceBitmap.getWidth();
    imageRect = new Rect(0,0,sourceBitmap.getWidth(), 	sourceBitmap.getHeight());						//元画像のサイズ（rect）
    maskRect = new Rect(0,0,(int)(sourceBitmap.getWidth()*maskScale), 	(int)(sourceBitmap.getHeight()*maskScale));				//合成用マスク画像のサイズ（rect）
    scaledRect = new Rect(0,0,(int)(sourceBitmap.getWidth()*pixelScale),(int)(sourceBitmap.getHeight()*pixelScale));			//スケール後画面上の描画サイズ枠の（rect）
    scaledWidth = sourceBitmap.getWidth()*pixelScale;								//スケール後の画面上の描画サイズ（幅）
    scaledHeight = sourceBitmap.getHeight()*pixelScale;							//スケール後の画面上の描画サイズ（高さ）

    gridPaint = new android.graphics.Paint();
    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setStrokeWidth(0);
    gridPaint.setAntiAlias(false); //ジャギーの設定

    gridPaint.setColor (Color.argb(255, 100, 100, 100));

    maskPaint = new android.graphics.Paint();
    maskPaint.setStrokeWidth(0);
    maskPaint.setStyle(Paint.Style.FILL);
    maskPaint.setAntiAlias(false); //ジャギーの設定
    maskPaint.setColor(maskColors.get(0));

    currentPaint = new Paint(maskPaint);
    //消しゴム
    eraserPaint = new Paint();
    eraserPaint.setStrokeWidth(0);
    eraserPaint.setStyle(Paint.Style.FILL);
    eraserPaint.setColor(Color.argb(255,255, 255, 255));
    eraserPaint.setAntiAlias(false); //ジャギーの設定
    // モードを指定
    eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));


    // Starts fully zoomed out, with the image drawn viewWidth wide, which is zoom 1 /
    // initialZoomFactor.
    zoom = fitScale = viewWidth /scaledWidth;
    density = getResources().getDisplayMetrics().density;

    // Scales with the smaller view side in dp: 360 dp gives 10, 600 dp gives 15 and 840 dp gives
    // 20; the result is kept between 10 and 20.
    moveThreshold = Math.max(10, (int) ((Math.min(viewWidth, viewHeight)/density - 360f)/240f*5f+10f));
    moveThreshold = Math.min(20, moveThreshold);
}

/**
 * Needs the activity's layout to hold btnMaskPen, btnMaskInk and btnMaskEraser; a click only
 * changes paintMode and the button backgrounds, while the long presses rebuild the mask.
 */
private void bindButtons() {
    final Button btnMaskPen = (Button)activity.findViewById(R.id.btnMaskPen);
    final Button btnMaskInk = (Button)activity.findViewById(R.id.btnMaskInk);
    final Button btnMaskEraser = (Button)activity.findViewById(R.id.btnMaskEraser);

    //マスクペン
    btnMaskPen.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            if(busy) return;		//処理中の場合なにもしない
            paintMode = 0;
            updateModeButtons();
            return;
        }
    });

    //マスクインク
    btnMaskInk.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            if(busy) return;		//処理中の場合なにもしない
            paintMode = 1;
            updateModeButtons();
            return;
        }
    });
    //マスクインクロングクリック
    btnMaskInk.setOnLongClickListener(new View.OnLongClickListener() {
        // Undoes the last stroke: colored is restored from colorSnapshot, and a new maskBitmap is
        // repainted from it cell by cell, since the bitmap has no earlier state of its own to
        // return to.
        @Override
        public boolean onLongClick(View v) {
            if(busy) return true;		//処理中の場合なにもしない
            if(maskBitmap != null) {
                maskBitmap.recycle();
                maskBitmap = null;
            }
            maskBitmap = Bitmap.createBitmap((int)(sourceBitmap.getWidth()*maskScale), (int)(sourceBitmap.getHeight()*maskScale), Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(maskBitmap);
            currentPaint = maskPaint;
            for (int y = 0; y < sourceBitmap.getHeight(); y++)
            {
                for (int x = 0; x < sourceBitmap.getWidth(); x++)
                {
                    colored[x][y] = colorSnapshot[x][y];
                    if(colored[x][y])drawCell(maskCanvas,x,y,currentPaint,maskScale);        //マスクの枠サイズ
                }
            }

            paintMode = 1;
            updateModeButtons();
            invalidate();
            return true;
        }
    });
    //マスク消しゴム
    btnMaskEraser.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            if(busy) return;		//処理中の場合なにもしない
            paintMode = 2;
            updateModeButtons();
            return;
        }
    });
    //マスク消しゴムロングクリック
    btnMaskEraser.setOnLongClickListener(new View.OnLongClickListener() {
        // Clears every cell and swaps in a new, empty maskBitmap, leaving eraser mode on;
        // colorSnapshot is left as it was, so a later ink long press brings back the state before
        // the last stroke.
        @Override
        public boolean onLongClick(View v) {
            for (int y = 0; y < sourceBitmap.getHeight(); y++)
            {
                for (int x = 0; x < sourceBitmap.getWidth(); x++)
                {
                    colored[x][y] = false;
                }
            }
            if(maskBitmap != null) {
                maskBitmap.recycle();
                maskBitmap = null;
            }
            maskBitmap = Bitmap.createBitmap((int)(sourceBitmap.getWidth()*maskScale), (int)(sourceBitmap.getHeight()*maskScale), Bitmap.Config.ARGB_8888);
            paintMode = 2;
            updateModeButtons();
            invalidate();
            return true;
        }
    });
}

/**
 * Shows the checked background only on the button that matches paintMode.
 */
private void updateModeButtons() {
    final ToggleButton togModeColorMesh = (ToggleButton)activity.findViewById(R.id.togModeColorMesh);
    int h = togModeColorMesh.getLayoutParams().height;

    if(paintMode == 0){
        ((PushButton)activity.findViewById(R.id.btnMaskPen)).setBackgroundResource(R.drawable.comp_btn_mask_pen_checked);
    }else{
        ((PushButton)activity.findViewById(R.id.btnMaskPen)).setBackgroundResource(R.drawable.comp_btn_mask_pen);
    }

    if(paintMode == 1){
        ((PushButton)activity.findViewById(R.id.btnMaskInk)).setBackgroundResource(R.drawable.comp_btn_mask_ink_checked);
    }else{
        ((PushButton)activity.findViewById(R.id.btnMaskInk)).setBackgroundResource(R.drawable.comp_btn_mask_ink);
    }
    if(paintMode == 2){
        ((PushButton)activity.findViewById(R.id.btnMaskEraser)).setBackgroundResource(R.drawable.comp_btn_mask_eraser_checked);
    }else{
        ((PushButton)activity.findViewById(R.id.btnMaskEraser)).setBackgroundResource(R.drawable.comp_btn_mask_eraser);
    }
}

/**
 * Setting bitmapPaint to null makes the next onDraw run the spinner and loadTask setup again; the
 * mask is recycled here and recreated by onDraw when it is next needed.
 */
public void resetState() {
    bitmapPaint = null;
    if(sourceBitmap != null && colored != null && colorSnapshot != null){
        for (int y = 0; y < sourceBitmap.getHeight(); y++){
            for (int x = 0; x < sourceBitmap.getWidth(); x++){
                colored[x][y] = false;
                colorSnapshot[x][y] = false;
            }
        }
    }
    if(maskBitmap != null) {
        maskBitmap.recycle();
        maskBitmap = null;
    }

    panX					= 0f;				//移動Ｘ位置
    panY					= 0f;				//移動Ｙ位置

    drawOffsetX			= 0f;				//描画オフセットＸ
    drawOffsetY			= 0f;				//描画オフセットＹ

    lastPanX					= 0f;				//過去の移動Ｘ
    lastPanY					= 0f;				//過去の移動Ｙ

    lastTouchX					= 0f;
    lastTouchY					= 0f;

}

/**
 * After this, onDraw stops before drawing the image until a new source is set.
 */
public void recycleSourceBitmap() {
    if(sourceBitmap != null) {
        sourceBitmap.recycle();
        sourceBitmap = null;
    }
}

/**
 * Removes pending loadTask and drawCellTask posts, dismisses the dialog while the activity is
 * alive, quits the worker thread and recycles the source.
 */
public void release() {
    uiHandler.removeCallbacks(loadTask);
    workHandler.removeCallbacks(drawCellTask);

    if (this.activity != null && !this.activity.isFinishing()) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }
    // Quitting is posted to the worker so it runs after any task already running there has
    // finished. The thread is taken now: it is null if never started, and a resume may start a
    // new one before the post runs.
    final HandlerThread thread = workerThread;
    workHandler.post(new Runnable() {
        @Override
        public void run() {
            if(thread != null) thread.quit();
        }
    });
    workerThread = null;


    this.busy = false;

    recycleSourceBitmap();
}

/**
 * Each call starts a new HandlerThread and points workHandler at its looper, so fills queued after
 * this run off the UI thread; release quits it.
 */
public void startWorkerThread(){
    //他スレッド実行開始
    workerThread = new HandlerThread("other");
    workerThread.start();
    workHandler = new Handler(workerThread.getLooper());
}

/**
 * Returns the grid itself, indexed [x][y], so later strokes and fills change what the caller
 * holds.
 */
public boolean[][] getColoredMask(){
    return colored;
}

/**
 * On the first pass it starts setup. After that it clamps zoom, works out the offset that keeps
 * the focus point fixed and the clamped pan, then draws the scaled source with the mask on top. It
 * returns early while setup runs, or while busy outside a fill.
 */
public void onDraw (Canvas canvas)
{
    super.onDraw(canvas);

    if(!layerSet) {
        layerSet = true;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    viewWidth = getWidth();
    viewHeight = getHeight();

    // During setup busy is set and rendering is false, so drawing stops here; during a fill
    // rendering is true, so drawing goes on.
    if(busy == true && !rendering) return;
    if (bitmapPaint == null) {		//　未初期化ならペイント設定を初期化

        if(this.activity != null && !this.activity.isFinishing()) {
            if (this.activity != null && !this.activity.isFinishing()) {
                if(this.progressDialog != null && this.progressDialog.isShowing()) this.progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(activity);				//処理中ダイアログ生成
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
            busy = true;
            // Setup is delayed 100 ms on the UI thread so the spinner can appear before the work
            // blocks it.
            uiHandler.postDelayed(loadTask,100);
        }else{
            return;
        }
    }

    if(busy == true && !rendering) return;
    zoom = (Math.max(minZoom * fitScale, Math.min(zoom, maxZoom * fitScale)));
    lastZoom = Math.max(minZoom * fitScale, Math.min(lastZoom, maxZoom * fitScale));

        float focusX = lastX;																//押し始めX座標
        float focusY = lastY;																//押し始めY座標
        float tmpVw = viewWidth;
        float tmpVh = viewHeight;
        float tmpSw = scaledWidth;
        float tmpSh = scaledHeight;
        float tmpScaledWidth 					=  tmpSw 			* zoom;
        float tmpScaledHeight 					=  tmpSh * 			zoom;
        float focusOffsetX = -panOffsetX+focusX;
        float focusOffsetY = -panOffsetY+focusY;

        // Keeps the image point under the focus (the pinch midpoint in lastX/lastY) fixed as zoom
        // changes: with focus 500, old offset 0, pan 100, width 1000 and lastZoom 1 the point sits
        // at 0.4 of the image, and at zoom 2 the offset becomes 500 − (0.4 × 2000 + 100) = −400,
        // which puts that point back at −400 + 100 + 800 = 500.
        this.panOffsetX = tmpVw *(focusX/tmpVw) 			- 		((focusOffsetX-panX)/(tmpSw*lastZoom)*tmpScaledWidth+panX);
        this.panOffsetY = tmpVh *(focusY/tmpVh) 			- 		((focusOffsetY-panY)/(tmpSh*lastZoom)*tmpScaledHeight+panY);

        float tmpPanX = panX;		//移動ＸＹの最終位置
        float tmpPanY = panY;		//移動ＸＹの最終位置
        drawOffsetX = tmpPanX;
        drawOffsetY = tmpPanY;
        // For a 2000 px wide image in a 1080 px view offsetMaxX is 0, so a pan that puts the left
        // edge at 50 is reset to 0, and one that puts the right edge at 1000 is pushed out to
        // 1080.
        float offsetMaxX = Math.max((tmpVw-tmpScaledWidth)/2,0);

        if(0< panX+panOffsetX) drawOffsetX = -panOffsetX;
        if(panX+panOffsetX+tmpScaledWidth < tmpVw-offsetMaxX) drawOffsetX = tmpVw-panOffsetX-tmpScaledWidth-offsetMaxX;

        float offsetMaxY = Math.max((viewHeight-tmpScaledHeight)/2,0);

        // As in drawStroke, the top limit is topBound and the bottom check uses <=.
        if(0< panOffsetY+ panY-topBound) drawOffsetY = -panOffsetY + topBound;
        if(panY+panOffsetY+tmpScaledHeight <= viewHeight-offsetMaxY) drawOffsetY = viewHeight-panOffsetY-tmpScaledHeight-offsetMaxY ;

    //○ オフセット移動 ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊

    lastZoom = zoom;

    // Screen position = panOffset + drawOffset + zoom × local position, with cell (x, y) at x ×
    // pixelScale in local units; drawOffset is divided by zoom because it is applied after the
    // scale.
    canvas.save();
    canvas.translate(panOffsetX, panOffsetY);																			//キャンパスの移動オフセット移動を設定
    canvas.scale(zoom, zoom); 																							//キャンバスのズーム設定
    canvas.translate(drawOffsetX/zoom, drawOffsetY/zoom);																//描画の移動オフセット移動を設定(zoomキャンセル)
    // Visible range in cells: sw is screen pixels per cell, clipW and clipH the view size in
    // cells, and clipX and clipY the first visible cell; the extra cell on each side keeps partly
    // visible edge cells drawn.
    float sw = pixelScale * zoom;
    float clipW = viewWidth / sw;
    float clipH = viewHeight / sw;
    float clipX = -(panOffsetX + drawOffsetX) / sw;
    float clipY = -(panOffsetY + drawOffsetY) / sw;

    float clipLeft   = clipX - 1;
    float clipRight  = clipX + clipW + 1;
    float clipTop    = clipY - 1;
    float clipBottom = clipY + clipH + 1;

    // The grid fades in above 1.5× fit zoom: alpha is (zoom − 1.5 × fitScale) × 255 clamped to
    // 0..255, so with fitScale 1 zoom 1.5 gives 0, 2 gives 127 and 2.5 or more gives 255.
    int gridAlpha = (int) Math.max(Math.min((zoom - fitScale * 1.5) * 255, 255), 0);

    if(sourceBitmap == null) return;
    //背景描画(元画像) ***********************************************************************************************************
    canvas.drawBitmap(sourceBitmap, imageRect, scaledRect, bitmapPaint);	//重ね合わせ

    if(busy == true && !rendering) return;
    //グリッド描画 ***********************************************************************************************************
    //alpha
    gridPaint.setAlpha(gridAlpha);

    if(maskBitmap == null){
        maskBitmap = Bitmap.createBitmap((int)(sourceBitmap.getWidth()*maskScale), (int)(sourceBitmap.getHeight()*maskScale), Bitmap.Config.ARGB_8888);
    }

    // When 20 or fewer cells span the view, visible cells are drawn one by one from colored, with
    // an outline and the mask fill; pixelScale 9 at zoom 6 gives 54 px cells and clipW 20 on a
    // 1080 px view. A wider view uses the prebuilt maskBitmap in a single draw instead.
    if(clipW <= 20) {
        for (int y = 0; y < sourceBitmap.getHeight(); y++) {
            if (y < clipTop || clipBottom < y) continue;
            for (int x = 0; x < sourceBitmap.getWidth(); x++) {
                if (x < clipLeft || clipRight < x) continue;
                drawCell(canvas, x, y, 			gridPaint, pixelScale);			//グリッド

                if (colored[x][y]) {
                    drawCell(canvas, x, y, 		maskPaint, 	pixelScale);			//マスクのグリッド描画
                }
            }
        }
    }

if(20 < clipW) {
    // The whole mask, at maskScale pixels per cell, is stretched onto scaledRect, so each mask
    // cell lands exactly over its source pixel.
    canvas.drawBitmap(maskBitmap, maskRect, scaledRect, bitmapPaint);    //マスクの描画
}
    canvas.restore();
}

    /**
     * Back finishes the activity unless busy, and returns false either way.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {					// 戻るボタンを押されたとき;
            if(busy) return false;
            activity.finish();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

/**
 * Does nothing while busy. One finger drags the image until a hold is detected, and after that
 * moving past moveThreshold draws strokes; a second finger switches to zoom, with the midpoint as
 * focus and ScaleListener changing zoom.
 */
public boolean onTouchEvent(MotionEvent event)
{
    if(busy) return true;
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            downTime = System.nanoTime();
            longPressed = false;
            multiTouch = false;
            this.mode = MODE_NONE;
            panX = drawOffsetX; 		//移動ＸＹの最終位置を設定
            panY = drawOffsetY; 		//移動ＸＹの最終位置を設定
            lastPanX = panX;
            lastPanY = panY;
            // Down point minus pan, so panX = x − touchOffsetX follows the finger, and touchOffset
            // + lastPan gives back the down point for moveDistance.
            touchOffsetX = event.getX()-lastPanX; 			//タッチの始点を保持
            touchOffsetY = event.getY()-lastPanY; 			//タッチの始点を保持
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            multiTouch = true;
            this.mode = MODE_ZOOM;
            // The midpoint becomes onDraw's zoom focus.
            lastX =  (event.getX(0)+event.getX(1))/2;	//描画途中時の押し始めX座標の保持用(2本指の座標の座標の平均値)
            lastY =  (event.getY(0)+event.getY(1))/2;	//描画途中時の押し始めY座標の保持用(2本指の座標の座標の平均値)
            break;
       case MotionEvent.ACTION_POINTER_UP:
            invalidate();
            this.mode = MODE_NONE;
            break;
        case MotionEvent.ACTION_MOVE:
            if(!multiTouch) {//１本指のみ有効
                // 指が画面に触れたままスライドした場合

                this.mode = MODE_DRAG;

                //ACTION_DOWNからの移動量を保持
                if(!longPressed) {
                    panX = event.getX() - touchOffsetX; 		//移動ＸＹの最終位置を設定（タッチした場所の補正）
                    panY = event.getY() - touchOffsetY; 		//移動ＸＹの最終位置を設定（タッチした場所の補正）
                }
                moveDistance = Math.sqrt(Math.pow(event.getX() - (touchOffsetX+lastPanX), 2) + Math.pow(event.getY() - (touchOffsetY+lastPanY), 2));

                if(100 > moveDistance){
                    // Staying within 100 px of the down point for more than 300,000,000 ns (0.3 s)
                    // also counts as a hold.
                    if(100000*1000*3 < System.nanoTime()-downTime){
                        longPressed = true;
                    }
                }

                // Past the threshold the move is a slide and, once held, a stroke; below it the
                // pan snaps back to where the touch began, so small jitter does not move the
                // image.
                if(moveThreshold < moveDistance)
                {
                    moved = true; // スライド操作と判断
                    if(longPressed)
                        drawStroke(event);
                }else{
                    //移動しない（タッチしたまま）の場合
                    panX = lastPanX;
                    panY = lastPanY;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            // A tap (no MOVE, or a drag under 10 px) applies paintMode to the one cell under the
            // finger; because lastTouchX and lastTouchY are 0 here, drawStroke uses exactly the up
            // point.
            if(this.mode == MODE_NONE || (this.mode == MODE_DRAG && moveDistance < 10)){
                if(!multiTouch) {//１本指のみ有効
                    drawStroke(event);
                }
            }
            this.mode = MODE_NONE;

            moved 					= false;  			//タッチ移動検知
            longPressed = false;	//長押し検知のリセット
            lastPanX = panX;
            lastPanY = panY;
            // These resets make the next stroke start fresh: no interpolation from this stroke's
            // last point, and no skipping of its last cell.
            lastTouchX = 0;
            lastTouchY = 0;
            lastCellX = -1;
            lastCellY = -1;
            break;
    }

    //ScaleGestureDetector処理
    scaleDetector.onTouchEvent(event);
    // zoom equals fitScale exactly when ScaleListener clamps it to the lower bound (minZoom is 1),
    // and that is when the image is recentred.
    if(((this.mode == MODE_DRAG && moved) || (this.mode == MODE_ZOOM)) && fitScale < zoom){ 	//ズームの場合、または移動の場合
        invalidate();
    }else if(fitScale == zoom){				//既にフィット状態の場合
        if(!multiTouch){
            lastX = 0;
            lastY = 0;
        }
        // Centres the image as half the view minus half the drawn image; a 360 px source with
        // pixelScale 9 at zoom 1/3 is 1080 px wide, so in a 1080 px view panX is 0.
        panX = -sourceBitmap.getWidth()/2f*pixelScale*zoom + viewWidth/2f;
        panY = -sourceBitmap.getHeight()/2f*pixelScale*zoom + viewHeight/2f;

        panOffsetX			= 0.0f;				//キャンバスオフセットＸ
        panOffsetY			= 0.0f;				//キャンバスオフセットＹ

        drawOffsetX			= panX;				//中心位置へ移動
        drawOffsetY			= panY;				//中心位置へ移動

        lastPanX					= panX;				//過去の移動Ｘ
        lastPanY					= panY;				//過去の移動Ｙ

        lastZoom = zoom;

        invalidate();
    }

    // Every event also goes to the gesture detector, so its long-press callback can set
    // longPressed.
    gestureDetector.onTouchEvent(event);
    return true;
}

	/**
	 * Multiplies zoom by each scale step and clamps it to [minZoom, maxZoom] × fitScale; it also
	 * clears longPressed and restarts downTime, so a held pinch does not count as a hold.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
@Override
public boolean onScale(ScaleGestureDetector detector) {
        if(busy) return true;
        longPressed = false;	//長押し検知のリセット
        downTime = System.nanoTime();
        zoom *= detector.getScaleFactor();
        zoom = (Math.max(minZoom * fitScale, Math.min(zoom, maxZoom * fitScale)));
        invalidate();
        return true;
        }
        }

/**
 * Must be called before the first onDraw runs setup, since setupCanvasState reads this bitmap; it
 * also wires the mode buttons and shows the current mode.
 */
public void setSourceBitmap(Bitmap bmp){
sourceBitmap = bmp;
bindButtons();
updateModeButtons();
invalidate();
}

/**
 * Runs on the UI thread through uiHandler; busy is cleared only after setup, so onDraw and touches
 * go on only once the grids and paints exist.
 */
private Runnable loadTask = new Runnable() {
@Override
public void run() {
        setupCanvasState();	//描画の初期化
        busy = false;
        if (activity != null && !activity.isFinishing()) {
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        }
        invalidate();
        }
        };

}
