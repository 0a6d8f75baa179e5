/*
 * Displays a color-by-number puzzle bitmap that the user pans, pinch-zooms and fills by tapping
 * regions, with numbered labels and a palette bar. Loading is driven by onDraw: a missing bitmap
 * posts renderTask to workerHandler, and a missing region map later posts regionMapTask (unless
 * the puzzle was already completed), each finishing on uiHandler. The busy flag is shared by all
 * of this: while set, drawing, touches, keys and most buttons return early. startPuzzle starts the
 * worker thread and wires the buttons; stopPuzzle saves progress, cancels tasks and quits that
 * thread. Completing every color runs a zoom-out and a popup for sharing, resetting or a
 * time-lapse video.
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
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.galratix.galratixLib.ColorNo33.explain.ExplainHint;
import com.galratix.galratixLib.ColorNo33.galratixPushButton.PushButton;
import com.galratix.galratixLib.ColorNo33.policy.AdPolicy;
import com.galratix.galratixLib.ColorNo33.popup.AnchoredPopup;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;
import com.galratix.galratixLib.ColorNo33.util.ShareHelper;
import com.galratix.galratixLib.ColorNo33.video.PenVideoMaker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;

import mbanje.kurt.fabbutton.FabButton;

/**
 * Coordinates run in three layers: puzzle bitmap pixels (0 to puzzleSize), content units scaled by
 * pixelScale (where labels live), and screen pixels, where a content point p lands at panX +
 * drawOffsetX + zoom * p. With baseScale 1, pixelScale is viewWidth / puzzleSize, so the content
 * is as wide as the view and fitZoom is 1; a 1080-pixel-wide view with a 720 bitmap gives
 * pixelScale 1.5. Zoom is kept between 1 and 30 times fitZoom.
 */
public class Zoom_view_svg extends View {
    /**
     * Each frame first checks the two loading stages, starting the worker task for whichever is
     * missing and returning while busy. It then applies the zoom anchor and pan clamps, draws the
     * bitmap and the labels of visible unfilled regions, and finally the magnifier in screen
     * coordinates.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Switched to a hardware layer once, on the first draw; the SDK check skips the call on
        // API level 10 and below.
        if (!layerSet) {
            layerSet = true;
            if (Build.VERSION.SDK_INT > 10) {
                setLayerType(LAYER_TYPE_HARDWARE, null);
            }
        }
        // The size is read on each draw; loadPuzzle computes pixelScale from viewWidth, so loading
        // is only started after a draw has recorded the real width.
        viewWidth = getWidth();
        viewHeight = getHeight();
        if (busy) {
            return;
        }
        // No bitmap yet: a non-cancelable spinner replaces any earlier one, busy is set so the
        // check below returns, and renderTask is queued once (removeCallbacks drops a duplicate).
        // Nothing is drawn until loadPuzzle's UI step clears busy and invalidates.
        if (puzzle == null || puzzle.bitmap == null) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (activity != null && !activity.isFinishing()) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(".");
            loadingDialog.show();
            busy = true;
            // Logs heap figures in megabytes (bytes divided by one million) before the load
            // starts.
            Log.i("hogehoge", ":" + String.format("java 1(MB) allnow:%.1f used:%.1f free:%.1f all:%.1f",
                    ((double) Runtime.getRuntime().totalMemory()) / 1000000
                    , ((double) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / 1000000 //used
                    , ((double) Runtime.getRuntime().freeMemory()) / 1000000 // free
                    , ((double) Runtime.getRuntime().maxMemory()) / 1000000));
            workerHandler.removeCallbacks(renderTask);
            workerHandler.postDelayed(renderTask, 0);
        }
        if (busy) {
            return;
        }
        // Both zoom values are clamped to 1 to 30 times fitZoom, so the anchor formula below works
        // with values inside the allowed range.
        zoom = Math.max(minZoom * fitZoom, Math.min(zoom, maxZoom * fitZoom));
        lastZoom = Math.max(minZoom * fitZoom, Math.min(lastZoom, maxZoom * fitZoom));

        // Keep the point under the pinch center fixed while the zoom changes
        panX = touchX / viewWidth * viewWidth - ((-panX + touchX - offsetX) / (canvasWidth * lastZoom) * (canvasWidth * zoom) + offsetX);
        // Anchor rule, shown by the X line above and repeated here for Y: (-pan + touch - offset)
        // / (size * lastZoom) is the fraction of the content under the touch point at the old
        // zoom, and pan is set so the same fraction stays under the touch at the new zoom.
        // Example: touchX 540, panX 0, offsetX 0, canvasWidth 1080, lastZoom 1, zoom 2 give
        // fraction 0.5 and panX -540; that fraction of the 2160-wide content then draws at -540 +
        // 1080 = 540. When zoom equals lastZoom the pan is unchanged.
        panY = touchY / viewHeight * viewHeight - ((-panY + touchY - offsetY) / (canvasHeight * lastZoom) * (canvasHeight * zoom) + offsetY);

        // Clamp panning for left/top side
        drawOffsetX = offsetX;
        // drawOffset starts as the drag offset and is only changed by the clamps below; offsetX
        // itself is left alone, and onTouchEvent copies the clamped value back on the next
        // finger-down.
        drawOffsetY = offsetY;
        // hw is half the empty space when the scaled content is narrower than the view, otherwise
        // 0. The left clamp stops the content's left edge from moving right of 0; the right clamp,
        // checked second and so winning when both apply, keeps the right edge from pulling left of
        // viewWidth - hw.
        float hw = Math.max((viewWidth - canvasWidth * zoom) / 2, 0);
        if (0 < offsetX + panX) {
            drawOffsetX = -panX;
        }
        // Clamp panning for right/bottom side
        if (offsetX + panX + canvasWidth * zoom < viewWidth - hw) {
            drawOffsetX = viewWidth - panX - canvasWidth * zoom - hw;
        }
        hw = Math.max((viewHeight - canvasHeight * zoom) / 2, 0);
        // Vertically the top limit is panelSize instead of 0: the content top can sit no lower
        // than panelSize below the view top. Bottom clamp example: viewHeight 1920 and content
        // height 1080 at zoom 1 give hw 420 and drawOffsetY = 420 - panY, so the content spans 420
        // to 1500 on screen and is centered.
        if (0 < offsetY + panY - panelSize) {
            drawOffsetY = -panY + panelSize;
        }
        if (offsetY + panY + canvasHeight * zoom <= viewHeight - hw) {
            drawOffsetY = viewHeight - panY - canvasHeight * zoom - hw;
        }
        // Recorded after the anchor math so the next frame measures its zoom change against this
        // one.
        lastZoom = zoom;
        // After translate(pan), scale(zoom) and translate(drawOffset / zoom), a content point p
        // draws at pan + drawOffset + zoom * p; the offset is divided by zoom because it is
        // applied inside the scale.
        canvas.save();
        canvas.translate(panX, panY);

        canvas.scale(zoom, zoom);
        canvas.translate(drawOffsetX / zoom, drawOffsetY / zoom);
        // Visible size and top-left corner in bitmap pixels, since one bitmap pixel covers
        // pixelScale * zoom screen pixels. With pixelScale 1.5 and zoom 2, a 1080-wide view shows
        // 360 bitmap pixels.
        float visibleWidth = viewWidth / (pixelScale * zoom);
        float visibleHeight = viewHeight / (pixelScale * zoom);
        float ltX = (-(panX + drawOffsetX) / (pixelScale * zoom));
        float ltY = (-(panY + drawOffsetY) / (pixelScale * zoom));
        if (puzzle == null || puzzle.bitmap == null) {
            return;
        }
        // srcRect covers the whole puzzleSize square and dstRect is that square times pixelScale,
        // so the bitmap fills the content area under the current transform.
        canvas.drawBitmap(puzzle.bitmap, srcRect, dstRect, bitmapPaint);
        if (busy) {
            return;
        }
        // Second loading stage: regionMapTask builds the region map on the worker. A puzzle
        // already completed when opened (savedPuzzle) returns here instead, so no labels are drawn
        // and the palette controls are not built.
        if (puzzle.regionMap == null) {
            if (savedPuzzle) {
                return;
            }
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (activity != null && !activity.isFinishing()) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("..");
            loadingDialog.show();
            busy = true;
            workerHandler.removeCallbacks(regionMapTask);
            workerHandler.postDelayed(regionMapTask, 0);
        }
        if (busy) {
            return;
        }

        // Labels are in content units drawn under scale(zoom), so capping the text size at 199 /
        // zoom caps it at 199 screen pixels; at zoom 2 the cap is 99.5.
        float maxLen = 99.5f * 2.0f / zoom;
        // Visible area with a margin of one unit on every side
        float minX = (ltX - 1) * pixelScale;
        // Cull bounds in content units: the visible bitmap rectangle widened by one bitmap pixel
        // on each side, times pixelScale.
        float maxX = (ltX + visibleWidth + 1) * pixelScale;
        float minY = (ltY - 1) * pixelScale;
        float maxY = (visibleHeight + ltY + 1) * pixelScale;
        // labels holds three floats per region: x, y and text size. Filled and skipped regions get
        // no number, nor do labels outside the cull box.
        for (int i = 0; i < puzzle.filled.length; i++) {
            if (puzzle.filled[i] || puzzle.skipped[i]) {
                continue;
            }
            if (puzzle.labels[i * 3] < minX || maxX < puzzle.labels[i * 3]) {
                continue;
            }
            if (puzzle.labels[i * 3 + 1] < minY || maxY < puzzle.labels[i * 3 + 1]) {
                continue;
            }
            // The number shown is the palette index of the region's color, found through
            // colorIndexMap; regions of the selected color are drawn red, the rest black.
            int colorIndex = puzzle.colorIndexMap.get(puzzle.regionColors[i]);
            if (colorIndex == selectedIndex) {
                textPaint.setColor(Color.argb(255, 255, 0, 0));
            } else {
                textPaint.setColor(Color.argb(255, 0, 0, 0));
            }
            textPaint.setTextSize(Math.min(maxLen, puzzle.labels[i * 3 + 2]));
            drawNumber(canvas, (int) puzzle.labels[i * 3], (int) puzzle.labels[i * 3 + 1], String.valueOf(colorIndex));
        }
        canvas.restore();
        // canvasWidth / pixelScale is puzzleSize, so the magnifier appears once less than 90% of
        // the bitmap width is visible; with fitZoom 1 that is any zoom above about 1.11. It is
        // drawn after restore, in screen coordinates, and the back button is hidden while it
        // shows.
        if (visibleWidth < (canvasWidth / pixelScale) * 0.9) {
            drawMagnifier(canvas);
            (activity.findViewById(R.id.btnBack)).setVisibility(INVISIBLE);
        } else {
            (activity.findViewById(R.id.btnBack)).setVisibility(VISIBLE);
        }

    }

    /**
     * Back finishes the activity unless busy; both paths return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (busy) {
                return false;
            }
            activity.finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A single-finger drag moves offsetX/Y, a second finger switches to pinch mode for the rest of
     * the gesture, and a lift with little movement counts as a tap. Every event is consumed; while
     * busy, events are dropped.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (busy) {
            return true;
        }
        // ACTION_MASK strips the pointer index so the POINTER_DOWN and POINTER_UP cases match for
        // any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pinching = false;
                touchMode = MODE_NONE;
                // The drag restarts from drawOffset, the clamped position last drawn, so an
                // earlier drag past the bounds does not have to be undone before the content moves
                // again. dragOffset is the finger's distance from that origin.
                offsetX = drawOffsetX;
                offsetY = drawOffsetY;
                savedOffsetX = offsetX;
                savedOffsetY = offsetY;
                dragOffsetX = event.getX() - savedOffsetX;
                dragOffsetY = event.getY() - savedOffsetY;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pinching = true;
                touchMode = MODE_PINCH;
                // The midpoint of the first two pointers becomes the zoom anchor that onDraw keeps
                // fixed.
                touchX = (event.getX(0) + event.getX(1)) / 2;
                touchY = (event.getY(0) + event.getY(1)) / 2;
                break;

            case MotionEvent.ACTION_MOVE:

                // pinching stays true until the next ACTION_DOWN, so once a second finger has
                // touched, moving the remaining finger no longer drags.
                if (!pinching) {
                    // Here we only care about dragging.
                    touchMode = MODE_DRAG;
                    offsetX = event.getX() - dragOffsetX;
                    offsetY = event.getY() - dragOffsetY;
                    // Distance from the down point (dragOffset + savedOffset is where the finger
                    // went down). Below dragThreshold the offset snaps back, so small jitter does
                    // not move the image.
                    dragDistance = Math.sqrt(Math.pow(event.getX() - (dragOffsetX + savedOffsetX), 2)
                            + Math.pow(event.getY() - (dragOffsetY + savedOffsetY), 2));
                    if (dragThreshold < dragDistance) {
                        hasDragged = true;
                    } else {
                        offsetX = savedOffsetX;
                        offsetY = savedOffsetY;
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (gridVisible) {
                    invalidate();
                }
                touchMode = MODE_NONE;
                break;

            case MotionEvent.ACTION_UP:
                // Counts as a tap when no drag started, or the drag stayed under 10 pixels, and no
                // second finger touched during the gesture.
                if ((touchMode == MODE_NONE || (touchMode == MODE_DRAG && dragDistance < 10)) && !pinching) {
                    handleTap(event);
                }
                touchMode = MODE_NONE;
                hasDragged = false;
                savedOffsetX = offsetX;
                savedOffsetY = offsetY;
                break;
        }

        // The ScaleGestureDetector only receives events while in pinch mode; its onScale updates
        // zoom.
        if (touchMode == MODE_PINCH) {
            scaleDetector.onTouchEvent(event);
        }

        // Beyond fitZoom, a drag past the threshold or a pinch redraws. At exactly fitZoom the
        // view re-centers with offset = view / 2 - size / 2 * pixelScale * zoom; size 720,
        // pixelScale 1.5, zoom 1 and a 1080x1920 view give offsetX 0 and offsetY 420. A missing
        // bitmap at that point finishes the activity.
        if (((touchMode == MODE_DRAG && hasDragged) || (touchMode == MODE_PINCH)) && fitZoom < zoom) {
            invalidate();
        } else if (fitZoom == zoom) {
            if (!pinching) {
                touchX = 0.0f;
                touchY = 0.0f;
            }
            if (puzzle.bitmap == null) {
                activity.finish();
                return true;
            }
            offsetX = -puzzle.size / 2.0f * pixelScale * zoom + viewWidth / 2;
            offsetY = -puzzle.size / 2.0f * pixelScale * zoom + viewHeight / 2;
            panX = 0.0f;
            panY = 0.0f;
            drawOffsetX = offsetX;
            drawOffsetY = offsetY;
            invalidate();
            savedOffsetX = offsetX;
            savedOffsetY = offsetY;
            lastZoom = zoom;
        }

        return true;
    }

    /**
     * The only constructor takes an AttributeSet, as layout inflation uses; init casts the context
     * to Activity, so the view needs an Activity context.
     */
    public Zoom_view_svg(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Multiplies zoom by the detector's scale factor and clamps it to 1 to 30 times fitZoom;
     * onDraw then shifts the pan so the pinch center stays under the fingers.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (busy) {
                return true;
            }
            // Scale and clamp zoom to min/max bounds
            zoom *= detector.getScaleFactor();
            zoom = Math.max(minZoom * fitZoom, Math.min(zoom, maxZoom * fitZoom));
            invalidate(); // Redraw the view
            return true;
        }

    }

    private void init(Context context) {
        activity = (Activity) context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Runs from renderTask on workerHandler's thread. It picks the bitmap size, loads the SVG into
     * a new ColorByNumberFeatures, then posts the view setup (rects, paints, fitZoom, drag
     * threshold) to uiHandler, which clears busy and redraws.
     */
    private void loadPuzzle() {
        bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.argb(255, 255, 0, 255));
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        Log.i("hogehoge", "id:" + puzzleId + " path:" + puzzlePath + " name:" + fileName);
        // 1080 is used unless the reported maximum memory is under 1080 * 1080 * 4 * 10 =
        // 46,656,000 bytes, ten images of 4 bytes per pixel at that size; then 720.
        long memMax = ColorByNumberFeatures.getMaxMemory(activity);
        puzzleSize = 1080;
        if (memMax < puzzleSize * puzzleSize * 4 * 10) {
            puzzleSize = 720;
        }
        // Uses the viewWidth recorded by onDraw; pixelScale is screen pixels per bitmap pixel at
        // zoom 1.
        pixelScale = baseScale * viewWidth / puzzleSize;

        if (puzzle == null || puzzle.bitmap == null) {
            puzzle = new ColorByNumberFeatures(activity, puzzleSize, pixelScale);
        }
        puzzle.loadSvg(fileName + ".svg");

        // A failed load finishes the activity; the UI step below is still posted.
        if (puzzle.bitmap == null) {
            activity.finish();
        }
        // View and paint setup runs on the UI thread via uiHandler; until it clears busy, onDraw
        // returns early.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout llb = (LinearLayout) activity.findViewById(R.id.llBtn);
                llb.removeAllViews();

                srcRect = new Rect(0, 0, puzzleSize, puzzleSize);
                dstRect = new Rect(0, 0, (int) (puzzleSize * pixelScale), (int) (puzzleSize * pixelScale));

                canvasWidth = puzzleSize * pixelScale;
                canvasHeight = puzzleSize * pixelScale;
                textPaint = new Paint();
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setAntiAlias(false);
                textPaint.setColor(Color.argb(255, 0, 0, 0));


                strokePaint = new Paint();
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(3.0f);
                strokePaint.setAntiAlias(false);
                strokePaint.setColor(Color.argb(255, 0, 200, 0));

                // fitZoom makes the content exactly as wide as the view; zoom starts there.
                fitZoom = viewWidth / canvasWidth;
                zoom = fitZoom;
                setupTextPaint(pixelScale);
                density = activity.getResources().getDisplayMetrics().density;
                // panelSize is 70 dp; it sizes the magnifier and is the top pan limit in onDraw.
                panelSize = 70 * density;
                initBitmaps();
                // 10 at 360dp, 15 at 600dp, clamped to 10-20
                dragThreshold = (int) ((Math.min(viewWidth, viewHeight) / density - 360) / 240 * 5 + 10);
                dragThreshold = Math.max(10, dragThreshold);
                dragThreshold = Math.min(20, dragThreshold);
                if (activity != null && !activity.isFinishing()) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
                // Clearing busy and redrawing lets the next onDraw start the region-map stage.
                busy = false;
                invalidate();
            }
        });
    }

    private void drawNumber(Canvas canvas, int x, int y, String s) {
        canvas.drawText(s, x, y, textPaint);
    }

    /**
     * Centered alignment makes a label's x its horizontal center; y stays the text baseline.
     */
    private void setupTextPaint(float unitWidth) {
        textPaint.setTextSize(unitWidth * 0.5f);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Plays the frame animation from its first frame; when the end callback fires, the image is
     * hidden and the completion popup opens.
     */
    private void playFireworks() {
        final ImageView img = (ImageView) activity.findViewById(R.id.iv_fireworks);
        img.setVisibility(VISIBLE);
        img.setBackgroundResource(R.drawable.animation_list);
        fireworksAnim = (AnimationDrawable) img.getBackground();
        fireworksAnim.setCallback(new AnimationEndCallback(fireworksAnim, img) {
            @Override
            public void onAnimationEnd() {
                if (fireworksAnim.isRunning()) {
                    fireworksAnim.stop();
                }
                img.setVisibility(INVISIBLE);
                showCompleteMenu();
            }
        });
        // Stopping and selecting frame 0 first makes a repeated call restart the animation from
        // the beginning.
        fireworksAnim.stop();
        fireworksAnim.selectDrawable(0);
        fireworksAnim.start();
        Log.i("hogehoge", "firework:start");
    }

    /**
     * Loads the magnifier frame and computes its rectangles from density and panelSize.
     */
    private void initBitmaps() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inScaled false decodes the frame at its stored pixel size; it is stretched into
        // perspectiveDst when drawn.
        o.inScaled = false;
        perspectiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.comp_btn_perspective, o);
        perspectiveSrc = new Rect(0, 0, perspectiveBitmap.getWidth(), perspectiveBitmap.getHeight());
        perspectiveDst = new Rect((int) (density * 5), (int) (density * 5), (int) (density * 5 + panelSize), (int) (density * 5 + panelSize));
        // The preview is inset 2 dp (5 dp * 0.4) at top and left and 5 dp at right and bottom
        // inside the frame. Example at density 3: frame (15, 15, 225, 225), preview (21, 21, 210,
        // 210).
        previewRect = new Rect((int) (density * 5 + density * 5 * 0.4f), (int) (density * 5 + density * 5 * 0.4f), (int) (density * 5 + panelSize - density * 5 * 0.4f * 2.5f), (int) (density * 5 + panelSize - density * 5 * 0.4f * 2.5f));
    }

    /**
     * Draws the frame, the whole puzzle bitmap shrunk into previewRect, and a rectangle marking
     * the visible part; called after canvas.restore, so all three use screen coordinates.
     */
    private void drawMagnifier(Canvas canvas) {
        bitmapPaint.setAlpha(255);//透過(0-255)
        canvas.drawBitmap(perspectiveBitmap, perspectiveSrc, perspectiveDst, bitmapPaint);
        // draw view frame.
        canvas.drawBitmap(puzzle.bitmap, srcRect, previewRect, bitmapPaint);
        drawSelection(canvas);
    }


    /**
     * Converts the visible pane from scaled content pixels into fractions of the content size and
     * maps them onto the preview rectangle, clamped to its edges.
     */
    private void drawSelection(Canvas canvas) {
        float contentWidth = puzzle.size * (pixelScale * zoom);
        float contentHeight = puzzle.size * (pixelScale * zoom);
        // Left and top of the view in scaled content pixels: the negated on-screen position of the
        // content origin.
        float viewPaneLeft = -(panX + drawOffsetX);
        float viewPaneTop = -(panY + drawOffsetY);
        float viewPaneRight = viewWidth + viewPaneLeft;
        float viewPaneBottom = viewHeight + viewPaneTop;

        // Same insets as previewRect in initBitmaps; the two must change together.
        float magnifierFrameMergin = density * 5 * 0.4f;
        float left = density * 5 + magnifierFrameMergin;
        float top = density * 5 + magnifierFrameMergin;
        float right = density * 5 + panelSize - magnifierFrameMergin * 2.5f;
        float bottom = density * 5 + panelSize - magnifierFrameMergin * 2.5f;
        float rightTrimmed = right - left;
        float bottomTrimmed = bottom - top;
        // Example: content 2160 pixels wide, pane left 540, preview 189 wide starting at 21, so
        // selLeft = 540 / 2160 * 189 + 21 = 68.25.
        float selLeft = Math.max(viewPaneLeft / contentWidth * rightTrimmed + left, left);
        float selTop = Math.max(viewPaneTop / contentHeight * bottomTrimmed + top, top);
        float selRight = Math.min(rightTrimmed * (viewPaneRight / contentWidth) + left, right);
        float selBottom = Math.min(bottomTrimmed * (viewPaneBottom / contentHeight) + top, bottom);

        strokePaint.setStrokeWidth(3.0f);
        strokePaint.setColor(Color.argb(255, 255, 200, 0));
        canvas.drawRect(selLeft, selTop, selRight, selBottom, strokePaint);
        strokePaint.setStrokeWidth(1.0f);
        strokePaint.setColor(Color.argb(255, 0, 0, 0));
        canvas.drawRect(selLeft - 1.5f, selTop - 1.5f, selRight + 1.5f, selBottom + 1.5f, strokePaint);
        canvas.drawRect(selLeft + 1.5f, selTop + 1.5f, selRight - 1.5f, selBottom - 1.5f, strokePaint);
    }

    /**
     * Maps the tap to a bitmap pixel, finds a nearby unfilled region of the selected color, fills
     * it with its unfilled small neighbor regions, and updates the counts, which may move
     * selection to the next color or trigger completion.
     */
    private void handleTap(MotionEvent motionEvent) {
        if (busy) {
            return;
        }
        busy = true;
        // filledCount counts taps that get this far, including ones that find no region;
        // updateTotalCount uses it for periodic saves.
        filledCount++;
        float ltX = offsetX;
        float ltY = offsetY;
        touchX = motionEvent.getX();
        // touchX/Y also serve as the zoom anchor; since zoom equals lastZoom after a draw, the
        // next onDraw leaves the pan unchanged.
        touchY = motionEvent.getY();

        // Fraction of the content under the tap, using offsetX, which ACTION_DOWN set to the
        // clamped drawOffsetX. Example: touch 540, pan 0, offset 0, content 1080 wide at lastZoom
        // 1 gives 0.5, which is pixel 360 of a 720 bitmap after the clamp to 0..size-1.
        float scaledX = (-panX + touchX - ltX) / (canvasWidth * lastZoom);
        float scaledY = (-panY + touchY - ltY) / (canvasHeight * lastZoom);
        if (puzzle.bitmap == null) {
            busy = false;
            return;
        }
        int x = Math.max(Math.min(puzzle.size - 1, (int) (puzzle.size * scaledX)), 0);
        int y = Math.max(Math.min(puzzle.size - 1, (int) (puzzle.size * scaledY)), 0);
        // The bitmap width is the row stride of regionMap.
        int index = findRegionNear(x, y, puzzle.bitmap.getWidth());
        if (index == -1) {
            busy = false;
            return; // no selection.
        }
        puzzle.fillRegion(index);
        // smallRegions maps a region to neighbor region indices filled together with it; neighbors
        // already filled are only logged.
        if (puzzle.smallRegions.containsKey(index)) {
            for (int i = 0; i < puzzle.smallRegions.get(index).size(); i++) {
                int nearIndex = puzzle.smallRegions.get(index).get(i);
                if (!puzzle.filled[nearIndex]) {
                    puzzle.fillRegion(nearIndex);
                    Log.i("hogehoge", "small:" + nearIndex);
                } else {
                    Log.i("hogehoge", "small:done error");
                }
            }
        }

        // pendingFireworks is consumed by zoomTask, so fireworks play when the completion zoom
        // runs after this fill.
        pendingFireworks = true;
        busy = false;
        updateColorCount(selectedIndex);
        invalidate();

    }

    // Searches outward from (x, y) for an unfilled region of the selected color.
    private int findRegionNear(int x, int y, int size) {

        // Without a region map (still building, or a completed puzzle) there is no tap target.
        if (puzzle.regionMap == null) {
            return -1;
        }
        float n = pixelScale * zoom;
        // The search radius is one fourteenth of the shorter visible side in bitmap pixels, so its
        // on-screen reach stays about the same at any zoom. Example: pixelScale 1.5, zoom 2 and a
        // 1080x1920 view give 360 by 640 visible pixels and nearLimit 25, so distances 1 to 24 are
        // tried.
        int nearLimit = (int) (Math.min(viewWidth / n, viewHeight / n) / 7 / 2);
        int range = size;

        int minX = 0;
        int maxX = range - 1;
        int minY = 0;
        int maxY = range - 1;
        // The tapped pixel is tried first. A pixel qualifies when it belongs to a region (not
        // NONE) that is unfilled, not skipped and of the selected palette index.
        if (x + 0 >= minX && x + 0 <= maxX && y + 0 >= minY && y + 0 <= maxY) {
            if (puzzle.regionMap[(y + 0) * size + (x + 0)] != ColorByNumberFeatures.NONE) {
                int index = puzzle.regionMap[(y + 0) * size + (x + 0)];
                if (!puzzle.filled[index] && !puzzle.skipped[index] && puzzle.colorIndexMap.get(puzzle.regionColors[index]) == selectedIndex) {
                    return index;
                }
            }
        }
        // For each distance i, eight pixels are tried in order: down, down-right, right, up-right,
        // up, up-left, left, down-left; the first qualifying one wins, so nearer distances take
        // priority. Only these eight rays are sampled, not the full ring.
        for (int i = 1; i < nearLimit; i++) {
            if (x >= minX && x <= maxX && y + i >= minY && y + i <= maxY) {
                if (puzzle.regionMap[(y + i) * size + x] != ColorByNumberFeatures.NONE) {
                    int index = puzzle.regionMap[(y + i) * size + x];
                    if (!puzzle.filled[index] && !puzzle.skipped[index] && puzzle.colorIndexMap.get(puzzle.regionColors[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
            if (x + i >= minX && x + i <= maxX && y + i >= minY && y + i <= maxY) {
                if (puzzle.regionMap[(y + i) * size + x + i] != ColorByNumberFeatures.NONE) {
                    int index = puzzle.regionMap[(y + i) * size + (x + i)];
                    if (!puzzle.filled[index] && !puzzle.skipped[index] && puzzle.colorIndexMap.get(puzzle.regionColors[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
            if (x + i >= minX && x + i <= maxX && y >= minY && y <= maxY) {
                if (puzzle.regionMap[y * size + (x + i)] != ColorByNumberFeatures.NONE) {
                    int index = puzzle.regionMap[y * size + (x + i)];
                    if (!puzzle.filled[index] && !puzzle.skipped[index] && puzzle.colorIndexMap.get(puzzle.regionColors[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
            if (x + i >= minX && x + i <= maxX && y - i >= minY && y - i <= maxY) {
                if (puzzle.regionMap[(y - i) * size + x + i] != ColorByNumberFeatures.NONE) {
                    int index = puzzle.regionMap[(y - i) * size + (x + i)];
                    if (!puzzle.filled[index] && !puzzle.skipped[index] && puzzle.colorIndexMap.get(puzzle.regionColors[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
            if (x >= minX && x <= maxX && y - i >= minY && y - i <= maxY) {
                if (puzzle.regionMap[(y - i) * size + x] != ColorByNumberFeatures.NONE) {
                    int index = puzzle.regionMap[(y - i) * size + x];
                    if (!puzzle.filled[index] && !puzzle.skipped[index] && puzzle.colorIndexMap.get(puzzle.regionColors[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
            if (x - i >= minX && x - i <= maxX && y - i >= minY && y - i <= maxY) {
                if (puzzle.regionMap[(y - i) * size + (x - i)] != ColorByNumberFeatures.NONE) {
                    int index = puzzle.regionMap[(y - i) * size + (x - i)];
                    if (!puzzle.filled[index] && !puzzle.skipped[index] && puzzle.colorIndexMap.get(puzzle.regionColors[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
            if (x - i >= minX && x - i <= maxX && y >= minY && y <= maxY) {
                if (puzzle.regionMap[y * size + (x - i)] != ColorByNumberFeatures.NONE) {
                    int index = puzzle.regionMap[y * size + (x - i)];
                    if (!puzzle.filled[index] && !puzzle.skipped[index] && puzzle.colorIndexMap.get(puzzle.regionColors[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
            if (x - i >= minX && x - i <= maxX && y + i >= minY && y + i <= maxY) {
                if (puzzle.regionMap[(y + i) * size + (x - i)] != ColorByNumberFeatures.NONE) {
                    int index = puzzle.regionMap[(y + i) * size + (x - i)];
                    if (!puzzle.filled[index] && !puzzle.skipped[index] && puzzle.colorIndexMap.get(puzzle.regionColors[index]) == selectedIndex) {
                        return index;
                    }
                }
            }
        }
        // -1 means nothing qualified within nearLimit; handleTap then does nothing.
        return -1;
    }

    /**
     * Marks the button matching view as selected with the big background and the others small, and
     * with the grid visible switches the pattern to the new color. A view not in colorButtons
     * leaves every button small while selectedIndex keeps its old value.
     */
    private void selectColor(View view) {
        if (busy) {
            return;
        }
        // Each background is mutated before tinting so it gets its own drawable state, and the
        // MULTIPLY filter with its palette color does not carry over to other buttons using the
        // same resource.
        for (int i = 0; i < puzzle.palette.size(); i++) {
            if (colorButtons.get(i) == view) {
                if (view.equals("OK")) {
                    continue;
                }
                (colorButtons.get(i)).setBackgroundResource(R.drawable.comp_btn_color_big);
                selectedIndex = i;
                if (gridVisible) {
                    Log.i("hogehoge", "ppppattern:" + i);
                    puzzle.showPattern(i);
                }
            } else {
                (colorButtons.get(i)).setBackgroundResource(R.drawable.comp_btn_color_small);
            }
            (colorButtons.get(i)).getBackground().mutate();
            (colorButtons.get(i)).getBackground().setColorFilter(puzzle.palette.get(i), PorterDuff.Mode.MULTIPLY);

        }
        invalidate();
    }

    /**
     * Called when every color is full. The hint timers are stopped first; a visible completion
     * button means completion was already handled, so it returns then. Otherwise it saves the
     * finished image, records the puzzle as completed, hides the grid toggle and starts the
     * zoom-out.
     */
    private void showCompletion() {
        uiHandler.removeCallbacks(hintProgressTask);
        uiHandler.removeCallbacks(hintAdTask);
        Button bcom = (Button) activity.findViewById(R.id.btnComp);
        if (bcom.getVisibility() == VISIBLE) {
            return;
        }
        puzzle.saveCompletedImage(fileName + ".svg", activity);
        Log.i("hogehoge", "ccccomp");
        bcom.setVisibility(VISIBLE);
        activity.findViewById(R.id.togGridShowHide).setVisibility(INVISIBLE);
        CompletedPuzzles.addCompleted(fileName);
        startZoomAnimation();

    }

    /**
     * Shares the exported PNG from the share folder together with hashtag text, which is also
     * copied to the clipboard. On API 24 and above the file goes out as a FileProvider content URI
     * with read permission and the intent is started directly; below that a file URI goes through
     * the chooser, and without the file only text is shared.
     */
    private void shareImage(String fileName) {
        String title = activity.getString(R.string.app_name);
        String msg = AppUtils.buildHashtags(activity) + "\nhttps://play.google.com/store/apps/details?id=com.galratix.ColorNo33_poupelle";
        ShareCompat.IntentBuilder sIntent = ShareCompat.IntentBuilder.from(activity);
        sIntent.setChooserTitle(activity.getString(R.string.setting_share) + ":" + activity.getString(R.string.app_name));
        sIntent.setSubject(title);
        sIntent.setText(msg);
        new ShareHelper(activity).copyToClipboard(null, msg);
        File shareFile = new File(AppUtils.getStoragePath() + "share/" + fileName);
        if (shareFile.exists()) {
            if (Build.VERSION.SDK_INT >= 24) {
                Uri fileUri = FileProvider.getUriForFile(activity, "com.galratix.ColorNo33_poupelle.fileprovider", shareFile);
                sIntent.setStream(fileUri);
                sIntent.setType("image/png");
                Intent intent = sIntent.getIntent();
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
                return;
            } else {
                sIntent.setStream(Uri.fromFile(shareFile));
                sIntent.setType("image/png");
            }

        } else {
            sIntent.setType("text/plain");
        }
        sIntent.startChooser();
    }

    /**
     * Frees the puzzle's data, recycles the magnifier frame and clears the palette bar; stopPuzzle
     * calls it unless autoSave is set.
     */
    public void releaseResources() {
        if (puzzle != null) {
            puzzle.release();
        }
        if (perspectiveBitmap != null) {
            perspectiveBitmap.recycle();
            perspectiveBitmap = null;
        }
        LinearLayout llb = (LinearLayout) activity.findViewById(R.id.llBtn);
        llb.removeAllViews();
    }

    /**
     * Persists the hint count, cancels every posted task, quits the worker thread, saves progress
     * when it was loaded, and releases resources unless autoSave is set.
     */
    public void stopPuzzle() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("toolCounter", hintCounter);
        editor.commit();
        uiHandler.removeCallbacks(resetTask);
        workerHandler.removeCallbacks(renderTask);
        uiHandler.removeCallbacks(zoomTask);
        uiHandler.removeCallbacks(autoHintTask);
        workerHandler.removeCallbacks(regionMapTask);
        workerHandler.removeCallbacks(videoTask);
        uiHandler.removeCallbacks(videoTask);
        uiHandler.removeCallbacks(hintProgressTask);
        uiHandler.removeCallbacks(hintAdTask);


        if (activity != null && !activity.isFinishing()) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        // Quitting is posted so it runs after the worker's current task, the pending ones having
        // been removed above; the field is cleared on the worker thread.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                workerThread.quit();
                workerThread = null;
            }
        });
        busy = false;
        // progressLoaded is true only after regionMapTask or a reset has built the counts. History
        // is written only when memory holds at least as many entries as the saved file;
        // showPattern(-1), which the grid toggle uses for off, runs before the 240-pixel thumbnail
        // is saved.
        if (progressLoaded) {
            if (ColorByNumberFeatures.getSavedHistoryCount(fileName) <= puzzle.history.size()) {
                puzzle.saveHistory(fileName + ".txt");
                puzzle.showPattern(-1);
                puzzle.saveThumbnail(fileName + ".svg", activity, 240);
            }
            if (!autoSave) progressLoaded = false;
        }

        // autoSave is set just before a rewarded video is shown; then progressLoaded and the
        // loaded resources are kept, so onDraw does not load the puzzle again.
        if (autoSave) {
            return;
        }
        releaseResources();
    }

    /**
     * Prepares a puzzle run: reads settings, starts a fresh worker thread and handler, stores the
     * id, name and path, and wires the completion, back and grid buttons. The load itself starts
     * on the next onDraw.
     */
    public void startPuzzle(int id, String name, String path) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        vibrationEnabled = pref.getBoolean("flagVibration", true);
        // The stored hint count defaults to 2 and is floored at 0, so a -1 saved while ads were
        // removed comes back as 0 until buildControls sets it again.
        hintCounter = pref.getInt("toolCounter", 2);
        hintCounter = Math.max(0, hintCounter);
        activity.findViewById(R.id.iv_fireworks).setVisibility(INVISIBLE);
        workerThread = new HandlerThread("other");
        workerThread.start();
        // workerHandler is replaced here; before this call it posts to the thread that created the
        // view.
        workerHandler = new Handler(workerThread.getLooper());
        workerHandler.removeCallbacks(renderTask);
        workerHandler.removeCallbacks(regionMapTask);
        autoSave = false;
        puzzleId = id;
        fileName = name;
        puzzlePath = path;
        Button btnComp = (Button) activity.findViewById(R.id.btnComp);
        btnComp.setVisibility(INVISIBLE);
        btnComp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                showCompleteMenu();
            }
        });
        ((Button) activity.findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                activity.finish();
            }
        });
        ToggleButton togGrid = (ToggleButton) activity.findViewById(R.id.togGridShowHide);
        togGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While busy the click is undone by toggling back, so the button keeps matching
                // gridVisible.
                if (busy) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                ToggleButton button = (ToggleButton) v;
                if (puzzle == null) {
                    return;
                }
                busy = true;
                if (button.isChecked()) {
                    gridVisible = true;
                    puzzle.showPattern(selectedIndex);
                } else {
                    gridVisible = false;
                    puzzle.showPattern(-1);
                }
                busy = false;
                invalidate();
            }
        });
        togGrid.setVisibility(VISIBLE);
        // Checked to match gridVisible = true; startPuzzle runs again on every resume.
        togGrid.setChecked(true);
        gridVisible = true;
        invalidate();
        // A completed puzzle shows the completion button at once and hides the grid toggle;
        // savedPuzzle also makes onDraw skip the region map.
        if (CompletedPuzzles.getCompletedList().contains(name)) {
            savedPuzzle = true;
            btnComp.setVisibility(VISIBLE);
            activity.findViewById(R.id.togGridShowHide).setVisibility(INVISIBLE);
        }
    }

    /**
     * Resets the puzzle data and restores the palette bar to its unfinished state. A puzzle opened
     * as completed has no controls yet, so they are built here and progress counts as loaded.
     */
    private void resetPuzzle() {
        puzzle.reset();
        if (countLabels == null) {
            buildControls();
            progressLoaded = true;
        }
        // Every button and label is shown again with its number and light colors, reversing what
        // updateColorCount did when each color completed.
        for (int i = 0; i < puzzle.palette.size(); i++) {
            countLabels.get(i).setVisibility(VISIBLE);
            colorButtons.get(i).setVisibility(VISIBLE);
            countLabels.get(i).setBackgroundColor(Color.WHITE);
            countLabels.get(i).setTextColor(Color.BLACK);
            colorButtons.get(i).setText(String.valueOf(i));
            updateColorCount(i);
        }
        updateColorCount(0);
        (activity.findViewById(R.id.btnComp)).setVisibility(INVISIBLE);
        (activity.findViewById(R.id.togGridShowHide)).setVisibility(VISIBLE);
        invalidate();
    }

    /**
     * Builds the completion popup: info, time-lapse video, share, download, reset (long press) and
     * back/close. Most action buttons dismiss the popup before acting.
     */
    private void showCompleteMenu() {
        final Activity host = activity;
        final AnchoredPopup popup = new AnchoredPopup(host);
        View contentView = host.getLayoutInflater().inflate(R.layout.popup_comp, null);
        LinearLayout ll1 = (LinearLayout) contentView.findViewById(R.id.ll1);
        Button btnInfo = (Button) contentView.findViewById(R.id.btnInfo);
        Button btnMov = (Button) contentView.findViewById(R.id.btnShareVideo);
        Button btnShare = (Button) contentView.findViewById(R.id.btnSharePicture);
        Button btnDownloadPicture = (Button) contentView.findViewById(R.id.btnDownloadPicture);
        Button btnReset = (Button) contentView.findViewById(R.id.btnReset);
        Button btnBack = (Button) contentView.findViewById(R.id.btnBack);
        Button btnOkCompPopup = (Button) contentView.findViewById(R.id.btnClose);
        // The video row is shown only with at least 3 history entries and API 16 or later.
        if (puzzle.history != null && 3 <= puzzle.history.size() && Build.VERSION.SDK_INT >= 16) {
            ll1.setVisibility(VISIBLE);
        } else {
            ll1.setVisibility(View.GONE);
        }


        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
                activity.finish();
            }
        });

        btnOkCompPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
            }
        });
        // puzzleId -1 hides reset; -2 hides the info button even when tag info exists.
        if (puzzleId == -1) {
            btnReset.setVisibility(INVISIBLE);
        }
        if (puzzleId != -2 && TagInfoHelper.hasTagInfo(fileName, host)) {
            btnInfo.setVisibility(VISIBLE);
            btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popup.getPopup().isShowing()) {
                        popup.getPopup().dismiss();
                    }
                    TagInfoHelper.showTagInfo(fileName, host);
                }
            });
        } else {
            btnInfo.setVisibility(GONE);
        }
        btnMov.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }

                Boolean isRemoveAds = parentActivity.isAdsRemoved();
                File ff = new File(AppUtils.getStoragePath() + "share/" + fileName + ".mp4");
                RewardedVideoManager ra = parentActivity.getRewardedVideoAd();
                // The rewarded-video popup comes first only when ads are not removed, at least 2
                // puzzles are completed, no video file for this puzzle exists yet, and an ad
                // manager is present that has not failed to load; otherwise the video is built
                // right away on the worker thread.
                if (!isRemoveAds && 2 <= CompletedPuzzles.getCompletedList().size() && !ff.exists() && (ra != null && !ra.hasLoadFailed())) {
                    showVideoAdPopup();
                } else {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    if (activity != null && !activity.isFinishing()) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                    loadingDialog = new ProgressDialog(activity);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setCancelable(false);
                    loadingDialog.setMessage("...");
                    loadingDialog.show();
                    busy = true;
                    workerHandler.removeCallbacks(videoTask);
                    workerHandler.postDelayed(videoTask, 0);
                }

            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }

                // shareImage then looks for fileName_720.png in the share folder.
                puzzle.exportPng(fileName + ".svg", 720, false);
                shareImage(fileName + "_720.png");
            }
        });
        btnDownloadPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }

                // Exports with the flag set to true; the toast names the share folder below API 30
                // and shows a generic message from 30 on.
                puzzle.exportPng(fileName + ".svg", 720, true);
                if (Build.VERSION.SDK_INT >= 30) {
                    Toast.makeText(host, host.getString(R.string.alertDialog_common_ok), Toast.LENGTH_LONG).show();
                } else {
                    String filePath = AppUtils.getStoragePath() + "share";
                    Toast.makeText(host, host.getString(R.string.view_popup_long_click_downloaded_at, filePath), Toast.LENGTH_LONG).show();
                }
            }
        });
        // A short click only shows a toast; the reset itself needs a long press.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    return;
                }
                Toast.makeText(host, host.getString(R.string.view_popup_long_click_short_reset), Toast.LENGTH_LONG).show();
            }
        });
        btnReset.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }

                if (activity != null && !activity.isFinishing()) {
                    if (activity != null && !activity.isFinishing()) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                    loadingDialog = new ProgressDialog(activity);
                    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadingDialog.setCancelable(false);
                    loadingDialog.setMessage(".");
                    loadingDialog.show();
                    busy = true;
                    // resetTask runs on the UI thread 100 ms after this handler returns, with busy
                    // set and the spinner shown.
                    uiHandler.removeCallbacks(resetTask);
                    uiHandler.postDelayed(resetTask, 100);
                }

                return true;
            }
        });
        // Popupを開く
        popup.setContentView(contentView);
        popup.setGravity(Gravity.CENTER);
        popup.setPortraitHeightRatio(-1.0);
        popup.showAt(R.id.rlRoot);
        popup.setFocusable(true);

    }

    /**
     * Loading text of the video-offer popup; getPopup_video_txt returns it so other code can
     * change it.
     */
    private TextView popupVideoTxt = null;

    /**
     * Offers a rewarded video before making the time-lapse. Watching sets autoSave and rewardKind
     * 3, so onRewardedVideoFinished builds the video; cancel returns to the completion popup.
     */
    private void showVideoAdPopup() {
        final RewardedVideoManager ra = parentActivity.getRewardedVideoAd();
        final AnchoredPopup popup = new AnchoredPopup(activity);
        View contentView = activity.getLayoutInflater().inflate(R.layout.popup_make_video_ad, null);
        Button btnAd = (Button) contentView.findViewById(R.id.btnVideo);
        Button btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
        popupVideoTxt = (TextView) contentView.findViewById(R.id.txtloading);

        // The loading text shows when offline or when no ad is loaded yet.
        if (!AppUtils.isOnline(activity) || !ra.isLoaded()) {
            popupVideoTxt.setText(activity.getString(R.string.watchVideo_loading));
        } else {
            popupVideoTxt.setText(" ");
        }
        btnAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
                if (ra != null && ra.isLoaded()) {
                    autoSave = true;
                    rewardKind = 3;
                    ra.show();
                } else {
                    new ExplainHint(activity).showHint("4m", "center", activity.getString(R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
                showCompleteMenu();
            }
        });
        popup.setContentView(contentView);
        popup.setGravity(Gravity.CENTER);
        popup.setPortraitHeightRatio(-1.0);
        popup.getPopup().setOutsideTouchable(true);
        popup.getPopup().setFocusable(true);
        popup.showAt(R.id.rlRoot);
    }

    /**
     * Must be set before the palette is built or the completion popup is used, since both
     * dereference it for ad state.
     */
    private ColorByNumberActivity parentActivity = null;

    public void setParentActivity(ColorByNumberActivity activity) {
        parentActivity = activity;
    }

    /**
     * Starts zoomTask, which zooms back out to fitZoom. The step is a thirtieth of the distance
     * but at least 0.1 per tick: from zoom 10 with fitZoom 1 it is -0.3, from zoom 2 it is -0.1.
     */
    private void startZoomAnimation() {
        if (puzzle.bitmap == null) {
            return;
        }
        float interval = 30;
        zoomStep = (fitZoom - zoom) / interval;
        zoomStep = Math.min(zoomStep, -0.1f);
        uiHandler.removeCallbacks(zoomTask);
        uiHandler.postDelayed(zoomTask, 10);


    }

    /**
     * Two phases: every 5 ms it steps zoom and redraws until within 0.11 of fitZoom (or until the
     * next step would make zoom non-positive), then waits 700 ms with zoomSettled set. The second
     * run snaps to fitZoom, centers the image with the same formula as onTouchEvent, plays
     * fireworks if a fill requested them, shows a toast and clears zoomSettled.
     */
    private Runnable zoomTask = new Runnable() {
        @Override
        public void run() {
            zoom = zoom + zoomStep;
            invalidate();
            if (!zoomSettled && (0.11 < Math.abs(fitZoom - zoom) && 0 < zoom + zoomStep)) {
                uiHandler.postDelayed(this, 5);
            } else {
                if (!zoomSettled) {
                    zoomSettled = true;
                    uiHandler.postDelayed(this, 700);
                } else {
                    zoom = fitZoom;
                    if (!pinching) {
                        touchX = 0.0f;
                        touchY = 0.0f;
                    }
                    offsetX = -puzzle.size / 2.0f * pixelScale * zoom + viewWidth / 2;
                    offsetY = -puzzle.size / 2.0f * pixelScale * zoom + viewHeight / 2;
                    panX = 0.0f;
                    panY = 0.0f;
                    drawOffsetX = offsetX;
                    drawOffsetY = offsetY;
                    invalidate();
                    savedOffsetX = offsetX;
                    savedOffsetY = offsetY;
                    lastZoom = zoom;
                    if (pendingFireworks) {
                        pendingFireworks = false;
                        playFireworks();
                    }
                    // Any earlier toast is cancelled so repeated completions do not queue
                    // messages.
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(activity, activity.getString(R.string.alertDialog_common_ok), Toast.LENGTH_SHORT);
                    toast.show();

                    zoomSettled = false;
                }
            }
        }
    };
    /**
     * Per-tick zoom change for zoomTask; negative.
     */
    private float zoomStep;
    /**
     * Multiplier in pixelScale; at 1.0 the content at fitZoom is exactly as wide as the view.
     */
    private float baseScale = 1.0f;
    /**
     * Zoom limits as multiples of fitZoom.
     */
    private float minZoom = 1.0f, maxZoom = 30.0f;
    /**
     * Screen pixels per bitmap pixel at zoom 1; set in loadPuzzle.
     */
    private float pixelScale = 1.0f;
    /**
     * Bitmap size times pixelScale: the content size at zoom 1.
     */
    private float canvasWidth = 0, canvasHeight = 0;
    private Rect srcRect = null;
    private Rect dstRect = null;
    private Paint textPaint;
    private Paint strokePaint;
    private Paint bitmapPaint;
    /**
     * Magnifier frame image; recycled and nulled in releaseResources.
     */
    Bitmap perspectiveBitmap = null;

    private Activity activity;
    /**
     * Palette index of the selected color; its labels are red and taps only fill regions of it.
     */
    private int selectedIndex = 0;
    /**
     * Zoom at which the content width equals the view width.
     */
    private float fitZoom = 1.0f;
    private float zoom = 1.0f;
    /**
     * Zoom of the previous draw, used by the anchor formula and by handleTap.
     */
    private float lastZoom = 1.0f;
    private int touchMode;
    /**
     * Translation from the zoom anchor in onDraw; reset to 0 whenever the view re-centers.
     */
    float panX = 0.0f;
    float panY = 0.0f;
    /**
     * Drag position set by touches and centering; onDraw clamps it into drawOffset.
     */
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    /**
     * Clamped offset actually drawn.
     */
    private float drawOffsetX = 0.0f;
    private float drawOffsetY = 0.0f;
    /**
     * Finger position minus offset at ACTION_DOWN.
     */
    private float dragOffsetX = 0.0f;
    private float dragOffsetY = 0.0f;
    private boolean hasDragged = false;
    /**
     * Offset at the start of the gesture; drags below the threshold fall back to it.
     */
    private float savedOffsetX = 0.0f;
    private float savedOffsetY = 0.0f;
    private double dragDistance = 0.0f;
    private boolean pinching = false;
    float viewWidth;
    float viewHeight;
    /**
     * Zoom anchor in screen pixels: pinch center, last tap, or 0 after centering.
     */
    private float touchX = 0.0f;
    private float touchY = 0.0f;
    private ScaleGestureDetector scaleDetector;
    private static int MODE_NONE = 0;
    private static int MODE_DRAG = 1;
    private static int MODE_PINCH = 2;
    /**
     * Created on the thread that constructs the view; startPuzzle replaces it with a handler on
     * the worker thread.
     */
    private Handler workerHandler = new Handler();
    private Handler uiHandler = new Handler();
    private Rect perspectiveDst = null;
    private Rect perspectiveSrc = null;
    private Rect previewRect = null;

    private ColorByNumberFeatures puzzle = null;
    /**
     * colorButtons and countLabels are parallel lists indexed by palette index, null until
     * buildControls runs.
     */
    ArrayList<PushButton> colorButtons;
    ArrayList<TextView> countLabels;
    /**
     * Drag distance in pixels before a drag moves the image; 10 to 20, set in loadPuzzle.
     */
    int dragThreshold = 10;
    float density;
    private boolean gridVisible;
    private int puzzleSize = 1080;
    /**
     * Shared lock flag: set while a load, reset or video task runs and during a fill; onDraw and
     * most handlers return early while it is set.
     */
    private boolean busy = false;
    private Toast toast;
    private ProgressDialog loadingDialog;
    private AnimationDrawable fireworksAnim;
    /**
     * True once per-color counts are displayed; gates completion vibration and saving in
     * stopPuzzle.
     */
    boolean progressLoaded = false;
    private String puzzlePath;
    private String fileName;
    /**
     * Marks the 700 ms pause between zoomTask's stepping phase and its final phase.
     */
    private boolean zoomSettled = false;
    /**
     * Background thread for loading, region-map and video work; started by each startPuzzle call
     * and quit by stopPuzzle.
     */
    private HandlerThread workerThread;
    private int puzzleId;
    private boolean vibrationEnabled = true;
    /**
     * Remaining free hints; -1 when ads are removed. Persisted under "toolCounter".
     */
    private int hintCounter;
    /**
     * Progress button that fills over about 7 s and offers a rewarded hint; bound in
     * buildControls.
     */
    private FabButton hintFab;
    // When set, the fill history is saved every 50 fills
    private boolean periodicSave = false;
    /**
     * Set by fills, consumed by zoomTask's final phase.
     */
    boolean pendingFireworks = false;
    boolean layerSet = false;

    float panelSize;
    /**
     * Set before a rewarded video is shown so stopPuzzle keeps resources loaded.
     */
    private boolean autoSave = false;
    /**
     * True for a puzzle already completed when opened; onDraw then skips building the region map.
     */
    private boolean savedPuzzle = false;
    /**
     * Second loading stage: builds the region map on the worker, then on the UI thread creates the
     * palette bar, fills in counts, shows the pattern for the selected color when the grid is on,
     * clears busy and marks progress loaded.
     */
    private Runnable regionMapTask = new Runnable() {
        @Override
        public void run() {
            busy = true;
            puzzle.buildRegionMap();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    buildControls();
                    for (int i = 0; i < puzzle.palette.size(); i++) {
                        // Colors already finished in saved progress are hidden here, before
                        // progressLoaded is set.
                        countLabels.get(i).setText(String.valueOf(puzzle.filledCounts.get(i)) + "/" + String.valueOf(puzzle.totalCounts.get(i)));
                        if (puzzle.filledCounts.get(i).intValue() == puzzle.totalCounts.get(i).intValue()) {
                            countLabels.get(i).setBackgroundColor(Color.BLACK);
                            countLabels.get(i).setTextColor(Color.WHITE);
                            colorButtons.get(i).setText("OK");
                            countLabels.get(i).setVisibility(GONE);
                            colorButtons.get(i).setVisibility(GONE);
                        }
                    }
                    if (gridVisible) {
                        puzzle.showPattern(selectedIndex);
                    }
                    if (activity != null && !activity.isFinishing()) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                    // updateColorCount(0) runs before progressLoaded is set, so a color 0 finished
                    // in saved progress does not vibrate; it can still select the first unfinished
                    // color or complete the puzzle.
                    busy = false;
                    updateColorCount(0);
                    progressLoaded = true;
                    invalidate();
                }
            });
        }
    };
    /**
     * Saves newer history, prepares the 480-pixel video data, then opens the video popup on the UI
     * thread and clears busy. Posted from the completion popup's video button or from
     * onRewardedVideoFinished.
     */
    private Runnable videoTask = new Runnable() {
        @Override
        public void run() {
            if (puzzle.history != null && ColorByNumberFeatures.getSavedHistoryCount(fileName) < puzzle.history.size()) {
                puzzle.saveHistory(fileName + ".txt");
            }
            puzzle.prepareVideo(fileName + ".svg", 480);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    new PenVideoMaker() {
                        @Override
                        public void goBack() {
                            showCompleteMenu();
                        }
                    }.showTimedPopup((android.support.v7.app.AppCompatActivity) activity
                            , puzzle.videoBase
                            , puzzle.videoColors
                            , puzzle.videoColored
                            , fileName
                            , puzzle.videoPoints
                            , puzzle.videoSpeeds).showAt(R.id.rlRoot);
                    if (activity != null && !activity.isFinishing()) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                    busy = false;
                }
            });
        }
    };

    // Clears the saved progress and starts the puzzle over.
    private Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            busy = true;
            // The completed record is removed before the reset, so the puzzle no longer opens as
            // completed.
            CompletedPuzzles.removeCompleted(fileName, activity);
            resetPuzzle();
            savedPuzzle = false;
            if (activity != null && !activity.isFinishing()) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            busy = false;
            // Runs after busy is cleared, since selectColor returns early while busy.
            selectColor(colorButtons.get(0));
        }
    };

    // What the pending rewarded video unlocks: 1 and 2 hints, 3 the time-lapse video
    private int rewardKind = 0;

    public TextView getPopup_video_txt() {
        return popupVideoTxt;
    }

    /**
     * 0 to 100, the fill level shown on hintFab.
     */
    private float hintProgress = 0;
    /**
     * Starts the hint progress unless ads are removed; posted by a timer of 300 to 540 s.
     */
    private Runnable hintAdTask = new Runnable() {
        @Override
        public void run() {
            if (Boolean.valueOf(parentActivity.isAdsRemoved())) {
                return;
            }
            startHintProgress();
        }
    };
    /**
     * Runs every 100 ms, sliding the button in on the first tick and adding 100 / 70 per tick, so
     * it reaches 100 after 70 ticks, about 7 s. Then the button slides back out and, with 1 hint
     * or fewer, the next offer is scheduled 300 to 540 s later.
     */
    private Runnable hintProgressTask = new Runnable() {
        @Override
        public void run() {
            if (hintProgress == 0) {
                hintFab.animate().translationX(-hintFab.getWidth() * 1.1f).start();
                hintFab.setVisibility(VISIBLE);
            }
            hintProgress += 100.0f / 70;
            hintFab.setProgress(hintProgress);
            Log.i("hoge", "prog:" + hintProgress);
            if (hintProgress < 100) {
                uiHandler.postDelayed(this, 100);
            } else {
                hintFab.animate().translationX(hintFab.getWidth() * 1.1f).start();
                if (hintCounter <= 1) {
                    int delaySec = 300 + (60 * new Random().nextInt(5));
                    uiHandler.removeCallbacks(hintAdTask);
                    uiHandler.postDelayed(hintAdTask, delaySec * 1000);
                }
            }
            // Progress modulo 20 flips about every 7 ticks (10 / 1.43), bouncing the button down
            // and smaller, then up and larger.
            if (hintProgress % 20 < 10) {
                hintFab.animate().translationY(7).setDuration(400).start();
                hintFab.animate().scaleX(1 / 1.1f).scaleY(1 / 1.1f).setDuration(400).start();
            } else {
                hintFab.animate().translationY(-7).setDuration(200).start();
                hintFab.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
            }
        }
    };

    /**
     * Restarts the hint progress from 0 after 1 s.
     */
    private void startHintProgress() {
        hintProgress = 0;
        hintFab.setProgress(0);
        uiHandler.removeCallbacks(hintProgressTask);
        uiHandler.postDelayed(hintProgressTask, 1000);
    }


    /**
     * Creates one count label and one tinted button per palette color in the bottom bar, then
     * wires the progress button and the hint tool button with its count icon.
     */
    private void buildControls() {
        LinearLayout llb = (LinearLayout) activity.findViewById(R.id.llBtn);
        colorButtons = new ArrayList<PushButton>();
        countLabels = new ArrayList<TextView>();

        // Button width is a fifth of the width left beside the tool button; height is the bar
        // height / 1.3, with label text at a fifth of that and button text at 1 / 2.5.
        int combtnWidth = (int) ((viewWidth - activity.findViewById(R.id.btnTool).getLayoutParams().width) / 5f);
        int combtnHeight = (int) (llb.getHeight() / 1.3);
        for (int i = 0; i < puzzle.palette.size(); i++) {
            LinearLayout lt = new LinearLayout(activity);
            lt.setOrientation(LinearLayout.VERTICAL);
            TextView tv = new TextView(activity);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (combtnHeight / 5));
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER);
            tv.setIncludeFontPadding(false);

            PushButton pb = new PushButton(activity);
            if (i == selectedIndex) {
                pb.setBackgroundResource(R.drawable.comp_btn_color_big);
            } else {
                pb.setBackgroundResource(R.drawable.comp_btn_color_small);
            }
            pb.getBackground().mutate();
            pb.getBackground().setColorFilter(puzzle.palette.get(i), PorterDuff.Mode.MULTIPLY);


            // darkColors picks white numbers on dark palette colors.
            if (puzzle.darkColors.get(i)) {
                pb.setTextColor(Color.WHITE);
            } else {
                pb.setTextColor(Color.BLACK);
            }
            lt.addView(tv);
            lt.addView(pb);
            llb.addView(lt);
            countLabels.add(tv);
            colorButtons.add(pb);
            tv.getLayoutParams().width = combtnWidth;
            tv.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            pb.getLayoutParams().width = combtnWidth;
            pb.getLayoutParams().height = combtnHeight;
            pb.setText(String.valueOf(i));
            pb.setTextSize(TypedValue.COMPLEX_UNIT_PX, combtnHeight / 2.5f);
            pb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    selectColor(v);
                }
            });
            // Called while buttons are still being added; the button-count check in
            // updateColorCount keeps it from selecting or completing before all exist.
            updateColorCount(i);
        }
        hintFab = (FabButton) activity.findViewById(R.id.btnPopupToolProg);
        // Tapping the progress button cancels its timers, resets it, and shows a rewarded video
        // with rewardKind 2 when one is loaded.
        hintFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //広告プログレスキャンセル
                uiHandler.removeCallbacks(hintProgressTask);
                uiHandler.removeCallbacks(hintAdTask);
                //広告プログレス隠す
                hintFab.setVisibility(View.INVISIBLE);
                hintFab.animate().translationX(0).translationY(0).setDuration(0).start();
                hintProgress = 0;
                hintFab.setProgress(hintProgress);

                RewardedVideoManager ra = parentActivity.getRewardedVideoAd();
                if (ra == null || !ra.isLoaded()) {
                    new ExplainHint(activity).showHint("4m", "center", activity.getString(R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                } else {
                    autoSave = true;
                    rewardKind = 2;
                    ra.show();
                }
            }
        });

        uiHandler.removeCallbacks(hintAdTask);


        Button btnTool = (Button) activity.findViewById(R.id.btnTool);
        final Boolean rm = parentActivity.isAdsRemoved();
        // With ads removed hints are free: the count becomes -1 and the tool button just moves to
        // a region. Counts above 3 leave the icon unchanged.
        if (rm) {
            hintCounter = -1;//-1:広告無し
            btnTool.setBackgroundResource(R.drawable.comp_btn_hint);
        }
        if (hintCounter == 0) {
            btnTool.setBackgroundResource(R.drawable.comp_btn_hint_ad);
        } else if (hintCounter == 1) {
            btnTool.setBackgroundResource(R.drawable.comp_btn_hint1);
        } else if (hintCounter == 2) {
            btnTool.setBackgroundResource(R.drawable.comp_btn_hint2);
        } else if (hintCounter == 3) {
            btnTool.setBackgroundResource(R.drawable.comp_btn_hint3);
        }
        btnTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (busy) {
                    return;
                }
                if (rm) {
                    moveToColor(v);
                    return;
                }
                // Out of hints: a loaded video is shown with rewardKind 1 and the progress offer
                // is cancelled; otherwise a message says no video is available.
                if (hintCounter <= 0) {
                    RewardedVideoManager ra = parentActivity.getRewardedVideoAd();
                    if (ra == null || !ra.isLoaded()) {
                        new ExplainHint(activity).showHint("4m", "center", activity.getString(R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                    } else {
                        autoSave = true;
                        rewardKind = 1;
                        hintFab.animate().translationX(0).translationY(0).setDuration(0).start();// 広告プログレスを無効にする
                        uiHandler.removeCallbacks(hintProgressTask);
                        hintProgress = 0;
                        hintFab.setProgress(hintProgress);
                        ra.show();
                    }
                    return;
                } else {
                    // Spends a hint; reaching 0 schedules the progress offer 300 to 540 s later.
                    hintCounter--;
                    if (hintCounter == 0) {
                        v.setBackgroundResource(R.drawable.comp_btn_hint_ad);
                        //新しい広告用プログレス
                        int delaySec = 300 + (60 * new Random().nextInt(5));
                        uiHandler.removeCallbacks(hintAdTask);
                        uiHandler.postDelayed(hintAdTask, delaySec * 1000);
                    } else if (hintCounter == 1) {
                        v.setBackgroundResource(R.drawable.comp_btn_hint1);
                    } else if (hintCounter == 2) {
                        v.setBackgroundResource(R.drawable.comp_btn_hint2);
                    } else if (hintCounter == 3) {
                        v.setBackgroundResource(R.drawable.comp_btn_hint3);
                    }
                    moveToColor(v);
                }
            }
        });
        // Long press fills all remaining regions automatically when AdPolicy allows.
        btnTool.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                if (busy) {
                    return true;
                }
                if (AdPolicy.isHintEnabled()) {
                    startAutoHint(view);
                }
                return true;
            }
        });
    }

    /**
     * Called when a rewarded video ends; applies the reward named by rewardKind and resets it to
     * 0.
     */
    public void onRewardedVideoFinished() {
        //コールバックされる
        if (activity != null && !activity.isFinishing()) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        // rewardKind 1 grants one hint. rewardKind 2 grants at least 3: max(3, count + 2).
        if (rewardKind == 1 || rewardKind == 2) {
            if (rewardKind == 1) {
                hintCounter = 1;
            } else {
                // Example for kind 2: from 0 hints, max(3, 2) = 3; from 2, it becomes 4, which
                // leaves the icon as it was.
                hintCounter = Math.max(3, hintCounter + rewardKind);
            }

            // The new count is saved to preferences at once.
            Button btnTool = (Button) activity.findViewById(R.id.btnTool);
            if (hintCounter == 0) {
                btnTool.setBackgroundResource(R.drawable.comp_btn_hint_ad);
            } else if (hintCounter == 1) {
                btnTool.setBackgroundResource(R.drawable.comp_btn_hint1);
            } else if (hintCounter == 2) {
                btnTool.setBackgroundResource(R.drawable.comp_btn_hint2);
            } else if (hintCounter == 3) {
                btnTool.setBackgroundResource(R.drawable.comp_btn_hint3);
            }
            rewardKind = 0;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("toolCounter", hintCounter);
            editor.commit();
        } else if (rewardKind == 3) {
            // Kind 3: spinner and busy, then videoTask via uiHandler.
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("....");
            loadingDialog.show();
            busy = true;
            workerHandler.removeCallbacks(videoTask);
            uiHandler.removeCallbacks(videoTask);
            // Posted to the UI thread after 300 ms, so videoTask runs there in this case.
            uiHandler.postDelayed(videoTask, 300);
            rewardKind = 0;
        }
    }

    /**
     * Centers the view on the label of the first unfilled, unskipped region whose color equals the
     * selected palette color, keeping the zoom. Regions are tried in index order; with none left
     * nothing happens.
     */
    private void moveToColor(View view) {
        if (busy) {
            return;
        }
        if (puzzle.bitmap == null) {
            return;
        }
        int colorIndex = selectedIndex;
        int color = puzzle.palette.get(colorIndex);
        int targetIndex = 0;
        while (true) {
            if (targetIndex >= puzzle.regionColors.length) {
                return;
            }
            if (!puzzle.filled[targetIndex] && !puzzle.skipped[targetIndex]) {
                if (color == puzzle.regionColors[targetIndex]) {
                    break;
                }
            }
            targetIndex++;
        }
        touchX = 0.0f;
        touchY = 0.0f;
        // Labels are in content units, so label * zoom is the screen distance from the origin.
        // Example: label x 300, zoom 2, view width 1080 give offsetX = -600 + 540 = -60. onDraw
        // still applies the pan clamps.
        offsetX = -puzzle.labels[targetIndex * 3] * zoom + viewWidth / 2;
        offsetY = -puzzle.labels[targetIndex * 3 + 1] * zoom + viewHeight / 2;
        panX = 0.0f;
        panY = 0.0f;
        drawOffsetX = offsetX;
        drawOffsetY = offsetY;
        savedOffsetX = offsetX;
        savedOffsetY = offsetY;
        lastZoom = zoom;
        invalidate();
    }

    /**
     * Refreshes one color's "filled/total" label and the overall total. When that color is full it
     * hides its button, then selects the first unfinished color, or calls showCompletion if none
     * remains.
     */
    private void updateColorCount(int index) {
        countLabels.get(index).setText(String.valueOf(puzzle.filledCounts.get(index)) + "/" + String.valueOf(puzzle.totalCounts.get(index)));
        updateTotalCount();
        if (puzzle.filledCounts.get(index).intValue() == puzzle.totalCounts.get(index).intValue()) {
            countLabels.get(index).setBackgroundColor(Color.BLACK);
            countLabels.get(index).setTextColor(Color.WHITE);
            colorButtons.get(index).setText("OK");
            // Vibrates once per color, since the label is hidden right after, and only after
            // loading has finished.
            if (countLabels.get(index).getVisibility() == VISIBLE && progressLoaded && vibrationEnabled) {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(300);
            }
            countLabels.get(index).setVisibility(GONE);
            colorButtons.get(index).setVisibility(GONE);
        } else {
            return;
        }

        // Skipped while buildControls is still adding buttons.
        if (colorButtons.size() != puzzle.palette.size()) {
            return;
        }

        boolean complete = true;
        for (int i = 0; i < puzzle.palette.size(); i++) {
            if (puzzle.filledCounts.get(i).intValue() != puzzle.totalCounts.get(i).intValue()) {
                selectColor(colorButtons.get(i));
                complete = false;
                break;
            }
        }
        if (complete) {
            showCompletion();
        }
    }

    /**
     * Fills started by taps and auto fill; drives periodic saving.
     */
    int filledCount = 0;

    private void updateTotalCount() {
        int current = 0;
        int total = 0;
        for (int i = 0; i < puzzle.filledCounts.size(); i++) {
            current += puzzle.filledCounts.get(i);
            total += puzzle.totalCounts.get(i);
        }
        TextView txtTotalCount = (TextView) activity.findViewById(R.id.txtTotalCount);
        // Percent is floored: 37 of 120 is 30.8, shown as 30%. A total of 0 yields NaN, which the
        // int cast turns into 0.
        txtTotalCount.setText(String.valueOf(current) + "/" + String.valueOf(total) + "(" + (int) Math.floor(100.0 * current / total) + "%)");
        // With periodicSave on, history is saved on every 50th fill after the tenth, if newer than
        // the saved file.
        if (periodicSave && filledCount % 50 == 0 && 10 < filledCount) {
            if (ColorByNumberFeatures.getSavedHistoryCount(fileName) < puzzle.history.size()) {
                puzzle.saveHistory(fileName + ".txt");
            }
        }
        // Each count update restarts the hint-offer timer when 1 hint or fewer remain, so the
        // offer appears only after 300 to 540 s without a count update.
        if (hintCounter <= 1) {
            int delaySec = 300 + (60 * new Random().nextInt(5));
            uiHandler.removeCallbacks(hintAdTask);
            uiHandler.postDelayed(hintAdTask, delaySec * 1000);
        }
    }

    /**
     * Fills every remaining region in batches: the list of unfilled regions is built once, sorted
     * into reading order, and autoHintTask works through it.
     */
    private void startAutoHint(View v) {
        Button btnComp = (Button) activity.findViewById(R.id.btnComp);
        // Refreshes counts first; if that completes the puzzle the completion button is visible
        // and nothing more happens.
        updateColorCount(0);
        if (btnComp.getVisibility() == VISIBLE) {
            return;
        }
        int i;
        if (sortedRegions == null) {
            pendingFireworks = true;
            sortedRegions = new ArrayList<int[]>();
            for (i = 0; i < puzzle.filled.length; i++) {
                if (!puzzle.filled[i] && !puzzle.skipped[i]) {
                    int[] ar = new int[3];
                    // Positions are bucketed by label coordinate * 10 / size; a label at (500,
                    // 100) with size 720 lands in column 6, row 1.
                    ar[0] = (int) (puzzle.labels[i * 3] * 10f / puzzle.size);
                    ar[1] = (int) (puzzle.labels[i * 3 + 1] * 10f / puzzle.size);
                    ar[2] = i;
                    sortedRegions.add(ar);
                }
            }

            // Fill order: by row band, then by column band
            Collections.sort(sortedRegions, new Comparator<int[]>() {
                // Sorts by row bucket, then column bucket; ties keep list order, which is region
                // index order, since Collections.sort is stable.
                @Override
                public int compare(int[] a, int[] b) {
                    if (a[1] < b[1]) {
                        return -1;
                    } else if (a[1] > b[1]) {
                        return 1;
                    }

                    if (a[0] < b[0]) {
                        return -1;
                    } else if (a[0] > b[0]) {
                        return 1;
                    }

                    return 0;
                }
            });
        }


        uiHandler.removeCallbacks(autoHintTask);
        uiHandler.postDelayed(autoHintTask, 100);

    }

    /**
     * Handles up to 30 entries per run, removing each; entries already filled are dropped and
     * still count toward the 30. It reposts itself with no delay until the list is empty, so other
     * UI messages run between batches, then updates every color's count and clears the list.
     */
    private Runnable autoHintTask = new Runnable() {
        @Override
        public void run() {
            busy = true;
            int countLimit = 0;
            Iterator<int[]> iterator = sortedRegions.iterator();
            int[] nextPoint = null;
            while (iterator.hasNext() && (30 >= ++countLimit)) {
                nextPoint = iterator.next();
                int index = nextPoint[2];
                if (puzzle.filled[index]) {
                    iterator.remove();
                    continue;
                }
                filledCount++;
                puzzle.fillRegion(index);
                if (puzzle.smallRegions.containsKey(index)) {
                    for (int i = 0; i < puzzle.smallRegions.get(index).size(); i++) {
                        int nearIndex = puzzle.smallRegions.get(index).get(i);
                        if (!puzzle.filled[nearIndex]) {
                            puzzle.fillRegion(nearIndex);
                        }
                    }
                }

                // Updating only the selected color per fill moves selection on as that color
                // completes; the final loop updates the rest.
                updateColorCount(selectedIndex);
                iterator.remove();
            }
            busy = false;
            if (0 < sortedRegions.size()) {
                uiHandler.postDelayed(this, 0);
            } else {
                for (int i = 0; i < puzzle.palette.size(); i++) {
                    updateColorCount(i);
                }
                sortedRegions.clear();
                sortedRegions = null;
            }
            invalidate();
        }
    };

    /**
     * Entries of {column bucket, row bucket, region index} for autoHintTask; null when no auto
     * fill is pending.
     */
    private ArrayList<int[]> sortedRegions = null;


    /**
     * First loading stage, posted from onDraw; runs loadPuzzle on workerHandler's thread.
     */
    private Runnable renderTask = new Runnable() {
        @Override
        public void run() {
            busy = true;
            loadPuzzle();
        }
    };
}
