/*
 * Shows a source image under a square crosshair for panning and pinch-zooming, then turns the
 * chosen square into a small pixel-art bitmap with a limited palette that can be recolored,
 * cleaned of noise, undone, saved or batch converted. User actions set fields and call startRender
 * or startCleanTask. These show a spinner, set busy and post renderTask or cleanTask to
 * renderHandler, the worker looper that initPaints creates. The tasks run the crop, quantize,
 * outline, background, palette and color-map steps on processedBitmap and post view updates back
 * through uiHandler. The busy flag, the redraw, invalidate and history flags, the two color maps
 * and the coordinate-keyed colorOverrides are shared by the UI thread and the worker, and busy
 * turns away new work until the current task clears it. onDraw must run once with a bitmap before
 * any render, because it calls initPaints, which takes the base zoom from the view size and binds
 * the activity's buttons.
 */
package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.OpenableColumns;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.galratixPushButton.PushButton;
import com.galratix.galratixLib.ColorNo33.policy.AdPolicy;
import com.galratix.galratixLib.ColorNo33.popup.AnchoredPopup;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import org.apache.commons.io.FilenameUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class Zoom_preview extends View
{

	/**
	 * The constructor's context cast to Activity. Every view lookup, dialog, toast and finish goes
	 * through it, and clearForNewEdit casts it further to CameraFolderActivity.
	 */
	Activity activity;
	/**
	 * Background looper that runs renderTask and cleanTask. initPaints and startWorkerThread
	 * create it, and stopTasks quits it and sets it to null.
	 */
	private HandlerThread workerThread;
	/**
	 * Modal spinner shown while a task is queued or running. startRender and startCleanTask
	 * dismiss any previous one and create a new non-cancellable one, and the tasks dismiss it when
	 * they finish.
	 */
	private ProgressDialog progressDialog;

	private Paint bitmapPaint;
	private Paint outlinePaint;

	/**
	 * Multiplier for the fit scale: the shorter bitmap side is scaled to fitFactor times the
	 * shorter view side. With a 1080x1920 view and a 2000x3000 bitmap, fitScale = 3 * 1080 / 2000
	 * = 1.62, which gives a scaled size of 3240x4860.
	 */
	private float fitFactor = 3.0f;
	float viewWidth;
	float viewHeight;

	/**
	 * Bounds for zoomScale, as multiples of baseScale. onScale and onDraw both clamp it to the
	 * range baseScale to 30 * baseScale.
	 */
	private float minZoom = 1f;
	private float maxZoom = 30f;

	/**
	 * When true, the crop is shown in grayscale and the palette, history and clean controls are
	 * hidden. renderTask then skips buildPalette, so palette keeps the last color-mode result.
	 */
	private boolean meshMode = true;
	/**
	 * Set by the background toggle. When true, renderTask makes the pixels the background walk
	 * passed through transparent.
	 */
	private boolean removeBackground = false;
	/**
	 * Set by the outline toggle. When true, renderTask paints the pixels where the background walk
	 * stopped black.
	 */
	private boolean showOutline = false;
	/**
	 * Once a clean has run, renderTask reapplies colorOverrides after the color maps.
	 * clearOverrides(true) turns this off.
	 */
	private boolean cleanApplied = false;

	private ScaleGestureDetector scaleDetector;

	/**
	 * Chooses which bitmap computeFit measures and onDraw draws. False shows the original under
	 * the crosshair for panning and zooming; true shows the processed result fitted into the crop
	 * square.
	 */
	private boolean showProcessed = false;
	/**
	 * computeFit recomputes these for whichever bitmap showProcessed selects. cropToPixelSize
	 * needs the values computed for the original.
	 */
	private float fitScale = 0f;
	private float scaledWidth = 0f;
	private float scaledHeight = 0f;
	private Rect srcRectProcessed = null;
	private Rect dstRectProcessed = null;
	private Rect srcRectOriginal = null;
	private Rect dstRectOriginal = null;
	/**
	 * baseScale maps the scaled image back to the view. The scaled short side is fitFactor times
	 * the short view side, so whenever the view has a size baseScale works out to 1 / fitFactor:
	 * 1080 / 3240 = 0.333 in the example above. zoomScale is the live pinch zoom. pendingZoom is
	 * the zoom the last onDraw laid the image out with, and cropToPixelSize reads it.
	 */
	private float baseScale = 1f;
	private float zoomScale = 1f;
	private float pendingZoom = 1f;


	/**
	 * touchStartX and touchStartY hold the finger position minus the pan saved at ACTION_DOWN, so
	 * panX = x - touchStartX gives the saved pan plus the finger's movement.
	 */
	private float touchStartX = 0f;
	private float touchStartY = 0f;
	/**
	 * The requested pan. onDraw clamps it into panOffsetX and panOffsetY before drawing.
	 */
	private float panX = 0f;
	private float panY = 0f;
	/**
	 * zoomScale at ACTION_DOWN. ACTION_UP compares against it to tell whether the gesture zoomed.
	 */
	private float zoomBeforeTouch = 0f;
	private boolean dragged = false;
	private float savedPanX = 0f;
	private float savedPanY = 0f;
	private double dragDistance = 0;
	/**
	 * Set once a second pointer goes down. While it is set, moves do not pan.
	 */
	private boolean multiTouch = false;
	/**
	 * Midpoint of the first two pointers. onDraw keeps the image point under it fixed while
	 * zooming.
	 */
	private float pinchCenterX = 0f;
	private float pinchCenterY = 0f;
	/**
	 * Touch modes. onTouchEvent redraws only during a drag that moved or during a zoom.
	 */
	private static int MODE_NONE = 0;
	private static int MODE_DRAG = 1;
	private static int MODE_ZOOM = 2;
	private int touchMode;
	Long scaleTime;
	float dpOffset;
	float density;

	/**
	 * processedBitmap is the pixelSize-square result that every pipeline step reads and then
	 * writes in place or replaces. originalBitmap is the source that each render crops from again.
	 */
	private Bitmap processedBitmap = null;
	private Bitmap originalBitmap = null;

	/**
	 * Per-pixel exclusion mask over the pixelSize grid, indexed [x][y] and set by setColoredMask.
	 * The flood fills and findDarkestColor skip true cells, and clearForNewEdit drops the mask.
	 */
	boolean[][] coloredMask = null;
	/**
	 * Until initPaints replaces it, this handler is bound to the looper of the thread that built
	 * the view.
	 */
	private Handler renderHandler = new Handler();


	/**
	 * Clean settings read by floodFillRegions. lumpConnect and monoConnect choose 4 or 8
	 * neighbours, for the region walk and for splitting a region into same-colored parts.
	 * colorMode -1 fills with the region's majority color, while 4 or 8 fill with the majority of
	 * that many neighbours. Outside dot mode, a part smaller than smallNoiseSize is filled.
	 */
	private int lumpConnect = 4;
	private int monoConnect = 4;
	private int colorMode = -1;
	private int smallNoiseSize = 10;
	/**
	 * The sign of dotRemoveSize picks the walk. A positive value walks pixels of the selected
	 * color and fills parts of at most that many pixels; otherwise every other pixel is walked. A
	 * positive holeRemoveSize instead paints each whole walked region of at most that size with
	 * the selected color. The dialogs flip the signs with Math.abs, so the chosen magnitude
	 * survives a mode change.
	 */
	private int dotRemoveSize = -1;
	private int holeRemoveSize = -1;

	/**
	 * True when a long press set the background toggle. collectBorder then walks every pixel
	 * except the darkest color, instead of the pixels that match the top-left corner.
	 */
	private boolean bgLongPressMode = false;
	/**
	 * When true, cleans target the palette color at selectedIndex, as displayed after
	 * changedColors, instead of the darkest color.
	 */
	boolean useLastClicked = false;


	private int rotationDegrees = 0;
	/**
	 * Side length of the square bitmap that cropToPixelSize produces. coloredMask and the override
	 * coordinates use this grid.
	 */
	private int pixelSize = 240;
	/**
	 * Number of colors passed to ColorQuantizer.
	 */
	private int colorCount = 3;
	/**
	 * Palette indices that the manual clean path processes one after another when useLastClicked
	 * is set. showDenoise2Dialog clears the set when it opens and whenever the color source
	 * changes.
	 */
	HashSet<Integer> selectedColors = new HashSet<>();

	/**
	 * The choice made in the clean popup, read by cleanTask. cleanAllRequested selects the
	 * two-pass clean. cleanVariant 1 runs one dot pass per color, and 2 runs dot, hole and dot
	 * passes.
	 */
	private boolean cleanAllRequested = false;
	private int cleanVariant = 0;

	/**
	 * pixelSize at the last floodFillRegions. startCleanTask drops overrides made on a different
	 * grid size, and clearForNewEdit sets this to -1 so the next clean starts with an empty map.
	 */
	private int denoiseCachedPixelSize = 100;

	/**
	 * Color chosen in the picker, or transparent. applyPickedColor records it for the palette
	 * entry at selectedIndex.
	 */
	private int pickedColor;

	/**
	 * Runs on renderHandler. The branches follow the popup choice: cleanAllRequested runs
	 * runCleanAll, a nonzero cleanVariant runs runCleanSeries, and anything else is a manual clean
	 * with the current settings. The flags are reset afterwards so the next start defaults to the
	 * manual path.
	 */
	private Runnable cleanTask = new Runnable() {
		@Override
		public void run() {
			if (cleanAllRequested) {
				runCleanAll();
				cleanAllRequested = false;
				cleanVariant = 0;
			}
			else if (cleanVariant != 0) {
				runCleanSeries();
				cleanAllRequested = false;
				cleanVariant = 0;
			}
			else {
				// Each selected index is cleaned in turn. Its overrides are written into
				// processedBitmap straight away, so the next color's pass sees the updated pixels.
				if (useLastClicked && selectedColors != null && selectedColors.size() > 0) {
					for (int i = 0; i < palette.size(); i++) {
						if (selectedColors.contains(i)) {
							selectedIndex = i;
							floodFillRegions(processedBitmap);
							applyOverrides(processedBitmap);
						}
					}
				}
				else {
					// The overrides from this single pass reach the image through renderTask,
					// which applies them while cleanApplied is set.
					floodFillRegions(processedBitmap);
				}
			}

			// busy is cleared here because startRender returns at once while it is set.
			busy = false;
			if (activity != null  && !activity.isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			// Read by the render's UI step, which then rebuilds the color buttons and redraws.
			redrawRequested = true;
			invalidateRequested = true;
			// With developer tools, a loaded list and autoSaveMode off, the next list entry is
			// processed at once on the UI thread instead of rendering this result.
			if (autoConvertLines != null && AdPolicy.isDevToolsEnabled() && (autoSaveMode == false)) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						runAutoConvert();
					}
				});
			}
			else {
				startRender();
			}

		}
	};


	/**
	 * pixelSize when collectBorder last ran. detectBackground and detectOutline discard the border
	 * lists when it differs, and clearForNewEdit sets it to -1 to force a new walk.
	 */
	private int bgCachedPixelSize = 100;

	/**
	 * Per-pixel cleaning results, keyed "x_y" in the pixelSize grid, with the ARGB color to write
	 * as the value. floodFillRegions and applyRegionColor fill it and applyOverrides writes it to
	 * the image. onTouchEvent clears it on every touch event.
	 */
	private HashMap<String, Integer> colorOverrides = null;

	/**
	 * Background walk results from collectBorder. borderKeys marks every "x_y" reached,
	 * borderPoints is the walk queue, backgroundPoints holds the pixels the walk passed through
	 * and edgePoints holds where it stopped. buildPalette skips every key in borderKeys.
	 */
	private HashSet<String> borderKeys = null;
	private ArrayList<int[]> borderPoints = null;
	private ArrayList<int[]> backgroundPoints = null;
	private ArrayList<int[]> edgePoints = null;

	/**
	 * Source of the image. With developer tools, its display name without the extension pre-fills
	 * the save dialog.
	 */
	public Uri imageUri = null;
	/**
	 * Bound to the looper of the thread that built the view. The worker tasks post view updates
	 * and dialog messages through it.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * True from the moment a task is queued until it finishes. While it is set, buttons, touch and
	 * the back key refuse work, and startRender and startCleanTask return without queueing.
	 */
	private boolean busy = false;
	/**
	 * Flags for renderTask's UI step: rebuild the buttons, invalidate again and push a history
	 * snapshot. That step clears them after use.
	 */
	private boolean redrawRequested = false;
	private boolean invalidateRequested = false;
	private boolean historyPending = false;

	/**
	 * The order of the pipeline matters. removedColors is applied before buildPalette, so removed
	 * colors drop out of the palette. changedColors is applied after it, so the palette keys stay
	 * the quantized colors that both maps and the buttons are keyed by. Overrides go last, on top
	 * of every recolor.
	 */
	private Runnable renderTask = new Runnable() {
		public void run() {
			// With showProcessed false, computeFit measures originalBitmap, which gives
			// cropToPixelSize the scaledWidth/Height it needs for the crop.
			showProcessed = false;
			computeFit();
			cropToPixelSize(originalBitmap);

			// reduceColors replaces processedBitmap with a quantized copy of the crop.
			reduceColors(processedBitmap);

			if (removedColors != null && !removedColors.isEmpty()) {
				applyColorMap(processedBitmap, removedColors);
			}

			if (showOutline) {
				detectOutline(processedBitmap);
				paintEdgesBlack(processedBitmap);

			}
			// Cleared pixels get alpha 0, and buildPalette skips those pixels.
			if (removeBackground) {
				detectBackground(processedBitmap);
				clearBackgroundPixels(processedBitmap);
			}

			if (meshMode == false) {
				buildPalette(processedBitmap);
			}

			if (changedColors != null && !changedColors.isEmpty()) {
				applyColorMap(processedBitmap, changedColors);
			}
			if (cleanApplied) {
				applyOverrides(processedBitmap);
			}

			// Grayscale is the last step, so every earlier step still works on colors.
			if (meshMode) {
				processedBitmap = toGrayscale(processedBitmap);
			}

			// This second computeFit measures processedBitmap, which onDraw then draws.
			showProcessed = true;
			computeFit();

			// Views may be touched only from the UI thread, so the rest of the work runs through
			// uiHandler.
			uiHandler.post(new Runnable() {
				public void run() {
					invalidate();
					activity.findViewById(R.id.togModeColorMesh).setVisibility(View.VISIBLE);
					if (meshMode) {
						activity.findViewById(R.id.togModeMeshMask).setVisibility(View.VISIBLE);
					} else {
						activity.findViewById(R.id.togModeMeshMask).setVisibility(View.INVISIBLE);
					}
					if (redrawRequested) {
						buildColorButtons();
					}
					if (invalidateRequested) {
						invalidate();
					}
					// historyPending is set by palette edits. The history snapshot is taken only
					// here, after the render that used those maps has finished.
					if (historyPending) {
						pushHistory();
					}

					busy = false;
					redrawRequested = false;
					invalidateRequested = false;
					historyPending = false;

					if (activity != null  && !activity.isFinishing()) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					// runAutoConvert sets cleanAfterRender. The clean is posted again, so it
					// starts after busy has been cleared above.
					if (cleanAfterRender) {
						cleanAfterRender = false;
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								startCleanTask();
							}
						});
					}
			}
			});
		}
	};

	/**
	 * The pan onDraw actually applies after clamping. cropToPixelSize also reads it, and
	 * ACTION_DOWN copies it into panX and panY.
	 */
	private float panOffsetX = 0f;
	private float panOffsetY = 0f;

	/**
	 * Layout constructor. The Context must be an Activity, because initView casts it.
	 */
	public Zoom_preview(Context context, AttributeSet atts)
	{
		super(context, atts);
		initView(context);
	}


	/**
	 * Top-left corner of the zoomed image before panning. onDraw derives it from the pinch center.
	 */
	float imageX = 0f;
	float imageY = 0f;

	/**
	 * Extra margin that centers an image narrower or shorter than the view. onDraw uses it in the
	 * edge clamps.
	 */
	float centerOffsetX   = 0f;
	float centerOffsetY   = 0f;

	/**
	 * Set on the first draw, after the hardware layer type has been requested.
	 */
	boolean layerSet = false;

	/**
	 * palette lists the distinct opaque colors of the quantized crop, in row-major first-seen
	 * order. paletteIndex maps a color to its position. paletteDark flags colors whose luminance
	 * is under 127, so their button text is white. Entry i of palette and of colorButtons refer to
	 * the same color.
	 */
	ArrayList<Integer>		palette      = null;
	HashMap<Integer, Integer>	paletteIndex  = null;
	ArrayList<Boolean>		paletteDark = null;
	/**
	 * Index into palette of the color being edited or cleaned. buildPalette resets it to 0 when it
	 * is out of range.
	 */
	private int selectedIndex = 0;

	/**
	 * Both maps are keyed by quantized palette colors. changedColors holds picker results and is
	 * applied after buildPalette. removedColors sends a color to its nearest other palette color
	 * and is applied before buildPalette. Each map is applied with a single lookup, so entries
	 * that point at a color are redirected when that color is itself remapped.
	 */
	HashMap<Integer, Integer> changedColors = new HashMap<Integer, Integer>();
	HashMap<Integer, Integer> removedColors = new HashMap<Integer, Integer>();

	/**
	 * Parallel lists of snapshots of the two maps. historyIndex counts the snapshots up to the
	 * current state, so entry historyIndex - 1 is what is shown and any entries beyond it are redo
	 * steps. At most 150 are kept.
	 */
	private List<HashMap<Integer, Integer>> historyChanged = new ArrayList<HashMap<Integer, Integer>>();
	private List<HashMap<Integer, Integer>> historyRemoved = new ArrayList<HashMap<Integer, Integer>>();
	private int historyIndex = 0;

	/**
	 * Clears both maps, and re-renders only if either held entries. It returns whether anything
	 * was cleared, so the caller pushes a snapshot only for a real change. The toast shows either
	 * way.
	 */
	private boolean resetEdits() {
		boolean dirty = false;
		if (changedColors != null && !changedColors.isEmpty()) {
			changedColors.clear();
			dirty = true;
		}
		if (removedColors != null && !removedColors.isEmpty()) {
			removedColors.clear();
			dirty = true;
		}
		if (dirty) {
			redrawRequested = true;
			invalidateRequested = true;
			startRender();
		}

		Toast.makeText(activity, activity.getString(R.string.view_reset), Toast.LENGTH_SHORT).show();
		return dirty;
	}

	/**
	 * Empties or creates all four border collections so collectBorder can add to them. An empty
	 * borderPoints is how detectBackground and detectOutline know they must walk again.
	 */
	private void clearBorders() {
		if (borderKeys != null) {
			borderKeys.clear();
		}
		else {
			borderKeys = new HashSet<String>();
		}
		if (borderPoints != null) {
			borderPoints.clear();
		}
		else {
			borderPoints = new ArrayList<int[]>();
		}
		if (backgroundPoints != null) {
			backgroundPoints.clear();
		}
		else {
			backgroundPoints = new ArrayList<int[]>();
		}
		if (edgePoints != null) {
			edgePoints.clear();
		}
		else {
			edgePoints = new ArrayList<int[]>();
		}
	}
	/**
	 * Empties the override map, or creates it. startCleanTask passes false when only the grid size
	 * changed, so cleanApplied stays set.
	 */
	private void clearOverrides(boolean resetApplied) {
		if (colorOverrides != null) {
			colorOverrides.clear();
		}
		else {
			colorOverrides = new HashMap<String, Integer>();
		}
		if (cleanApplied && resetApplied) {
			cleanApplied = false;
		}
	}
	/**
	 * Rotates originalBitmap by 90 degrees into a new bitmap on each call. It then refits the
	 * image and resets the zoom to baseScale, so the short side fills the view again.
	 */
	private void rotateImage() {
		this.rotationDegrees = this.rotationDegrees % 360;
		Matrix mat = new Matrix();
		mat.postRotate(90);
		originalBitmap = Bitmap.createBitmap(originalBitmap,0,0,originalBitmap.getWidth(),originalBitmap.getHeight(),mat,true);

		showProcessed=false;
		computeFit();
		baseScale = Math.min(viewWidth, viewHeight) / Math.min(scaledWidth, scaledHeight);
		zoomScale = baseScale;
		invalidate();
	}
	/**
	 * Asks for a name, then rebuilds the result synchronously on the UI thread and writes it into
	 * the user folder of the storage path. With developer tools, the name is pre-filled from
	 * imageUri without its extension. "cat.v2.png" becomes "cat.v2", while ".png" keeps its whole
	 * name because only a dot after position 0 is cut.
	 */
	private void showSaveDialog() {
		File folder = new File(AppUtils.getStoragePath());
		if (folder.exists() == false) {
			folder.mkdirs();
		}
		File folder2 = new File(AppUtils.getStoragePath() + "user");
		if (folder2.exists() == false) {
			folder2.mkdirs();
		}
		final EditText editText = new EditText(this.activity);
		if (AdPolicy.isDevToolsEnabled()) {
			if (imageUri != null) {
				String name = getFileName(imageUri);
				int dotIndex = name.lastIndexOf('.');
				if (dotIndex > 0) {
					name = name.substring(0, dotIndex);
				}
				editText.setText(name);
			}
		}

		new AlertDialog.Builder(this.activity)
		.setTitle(activity.getString(R.string.alertDialog_userBmp_name)).setView(editText)
		.setPositiveButton(activity.getString(R.string.alertDialog_userBmp_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// An empty name or an existing file closes the dialog without saving. The output
				// path is the user folder, then the name, then "_colBN33".
				String name = editText.getText().toString();
				if (name.isEmpty()) {
					return;
				}
				File file = new File(AppUtils.getStoragePath()+"user/" + name + "_colBN33");
				if (file.exists()) {
					Toast.makeText(Zoom_preview.this.activity, activity.getString(R.string.alertDialog_userBmp_already_has), Toast.LENGTH_LONG).show();
					return;
				}
				// Runs the same steps as renderTask, except that buildPalette always runs and no
				// grayscale step follows. The saved image is therefore the quantized color crop,
				// whichever mode is showing. Overrides are applied only if there are any.
				try {
					showProcessed = false;
					computeFit();
					cropToPixelSize(originalBitmap);
					reduceColors(processedBitmap);
					if (removedColors != null && !removedColors.isEmpty()) {
						applyColorMap(processedBitmap, removedColors);
					}
					if (showOutline) {
						detectOutline(processedBitmap);
						paintEdgesBlack(processedBitmap);
					}
					if (removeBackground) {
						detectBackground(processedBitmap);
						clearBackgroundPixels(processedBitmap);
					}
					buildPalette(processedBitmap);
					if (changedColors != null && !changedColors.isEmpty()) {
						applyColorMap(processedBitmap, changedColors);
					}
					if (cleanApplied) {
						if (colorOverrides != null && !colorOverrides.isEmpty()) {
							applyOverrides(processedBitmap);
						}
					}
					BitmapSaver.save(processedBitmap, file.getAbsolutePath());
					Toast.makeText(Zoom_preview.this.activity, activity.getString(R.string.toast_save), Toast.LENGTH_LONG).show();
					// Adds the new file to the media store.
					MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, null);
				} catch (Exception e) {
					Toast.makeText(Zoom_preview.this.activity, activity.getString(R.string.toast_not_save), Toast.LENGTH_LONG).show();
				}
				// Whether or not saving succeeded, the bitmaps are freed and the activity closes.
				recycleBitmaps();
				activity.finish();
			}
		})
		.setNegativeButton(activity.getString(R.string.alertDialog_common_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which){}
		}).show();
	}

	/**
	 * Sets fitScale to the shorter view side divided by the shorter side of the bitmap that
	 * showProcessed selects. It stores source and destination rectangles in scaled units, which
	 * onDraw's canvas scale maps back. For a 1080x1920 view and a 240-pixel crop, fitScale = 3 *
	 * 1080 / 240 = 13.5 and the scaled size is 3240. Because this can run on the worker, the OK
	 * button's visibility is posted to the UI thread; the button shows only for the processed
	 * view.
	 */
	private void computeFit() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (showProcessed == false) {
					activity.findViewById(R.id.btn_ok).setVisibility(View.INVISIBLE);
				}
				else {
					activity.findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
				}
			}
		});
		int w, h;

		if (!showProcessed) {
			w = originalBitmap.getWidth();
			h = originalBitmap.getHeight();
		} else {
			w = processedBitmap.getWidth();
			h = processedBitmap.getHeight();
		}

		if(viewWidth<viewHeight){
			if (w<h) {
				fitScale = fitFactor * viewWidth / w;
			} else {
				fitScale = fitFactor * viewWidth / h;
			}
		}
		else{
			if (w<h) {
				fitScale = fitFactor * viewHeight / w;
			} else {
				fitScale = fitFactor * viewHeight / h;
			}
		}


		if (!showProcessed) {
			srcRectOriginal = new Rect(0, 0, w, h);
			dstRectOriginal = new Rect(0, 0, (int)(w * fitScale), (int)(h * fitScale));
		} else {
			srcRectProcessed = new Rect(0, 0, w, h);
			dstRectProcessed = new Rect(0, 0, (int)(w * fitScale), (int)(h * fitScale));
		}
		scaledWidth = w * fitScale;
		scaledHeight = h * fitScale;
	}


	/**
	 * Wires every control of the activity layout to this view. initPaints calls this, so each
	 * auto-convert step replaces the listeners. The busy checks on toggles call toggle() again,
	 * because the click has already flipped the checked state.
	 */
	private void bindButtons()
	{
		((Button)activity.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				// With developer tools, a loaded list and autoSaveMode on, OK saves the current
				// list entry and moves on to the next. Otherwise it opens the save dialog.
				if (autoConvertLines != null && AdPolicy.isDevToolsEnabled() && autoSaveMode) {
					runAutoConvert();
				}
				else {
					showSaveDialog();
				}
			}
		});

		((ToggleButton) activity.findViewById(R.id.tog_outline)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (busy) {
					((ToggleButton)view).toggle();
					return;
				}
				if (((ToggleButton) view).isChecked()) {
					showOutline = true;
					// Borders are collected on the current result here. The render then reuses
					// them unless pixelSize has changed.
					detectOutline(processedBitmap);
				}
				else {
					showOutline = false;
				}
				redrawRequested = true;
				invalidateRequested = true;
				startRender();
			}
		});
		((ToggleButton) activity.findViewById(R.id.tog_backgroud)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (busy) {
					((ToggleButton)view).toggle();
					return;
				}
				ToggleButton btn = (ToggleButton) view;
				// Switching from long-press mode to normal mode drops the borders, because the two
				// walks stop at different pixels.
				if (bgLongPressMode) {
					clearBorders();
				}
				bgLongPressMode = false;
				if (btn.isChecked()) {
					removeBackground = true;
					detectBackground(processedBitmap);
				}
				else {
					removeBackground = false;
				}
				redrawRequested = true;
				invalidateRequested = true;
				startRender();
			}
		});
		((ToggleButton) activity.findViewById(R.id.tog_backgroud)).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (busy) {
					((ToggleButton)view).toggle();
					return true;
				}
				ToggleButton btn = (ToggleButton) view;
				// Returning true suppresses the click, so the checked state is flipped here by
				// hand.
				btn.toggle();
				if (bgLongPressMode == false) {
					clearBorders();
				}
				bgLongPressMode = true;
				if (btn.isChecked()) {
					removeBackground =true;
					detectBackground(processedBitmap);
				}
				else {
					removeBackground = false;
				}
				redrawRequested = true;
				invalidateRequested = true;
				startRender();
				return true;
			}
		});
		((Button)activity.findViewById(R.id.btn_clean)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Popup with several choices. btnPopupCleanerWithOutline runs the two-pass clean.
				// The other button runs one dot pass per color, and a long press on it runs dot,
				// hole and dot passes. Reset drops the overrides and restores the default
				// settings.
				final AnchoredPopup popup = new AnchoredPopup(activity);
				final View customView = activity.getLayoutInflater().inflate(R.layout.popup_clean_mode, null);

				View btn_with = customView.findViewById(R.id.btnPopupCleanerWithOutline);
				btn_with.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (popup.getPopup().isShowing()) {
							popup.getPopup().dismiss();
						}
						cleanAllRequested = true;
						cleanVariant = 0;
						startCleanTask();
					}
				});

				View btn_without = customView.findViewById(R.id.btnPopupCleanerWithoutOutline);
				btn_without.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (popup.getPopup().isShowing()) {
							popup.getPopup().dismiss();
						}
						cleanAllRequested = false;
						cleanVariant = 1;
						startCleanTask();
					}
				});
				btn_without.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						if (popup.getPopup().isShowing()) {
							popup.getPopup().dismiss();
						}
						cleanAllRequested = false;
						cleanVariant = 2;
						startCleanTask();
						return true;
					}
				});

				Button btn_reset = (Button) customView.findViewById(R.id.btnReset);
				btn_reset.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (popup.getPopup().isShowing()) {
							popup.getPopup().dismiss();
						}
						clearOverrides(true);
						redrawRequested = true;
						invalidateRequested = true;
						startRender();

						// These defaults match the field initializers.
						lumpConnect = 4;
						monoConnect = 4;
						colorMode = -1;
						smallNoiseSize = 10;
						dotRemoveSize = -1;
						holeRemoveSize = -1;
						useLastClicked = false;
					}
				});

				popup.setContentView(customView);
				popup.setGravity(Gravity.CENTER);
				popup.setPortraitHeightRatio(-1);
				popup.getPopup().setOutsideTouchable(true);
				popup.getPopup().setFocusable(true);
				popup.showAt(R.id.rlRoot);
			}
		});
		((Button)activity.findViewById(R.id.btn_clean)).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View view) {
				// The same popup layout with new labels. Here its two buttons open the manual
				// settings dialogs instead of starting a clean.
				final AnchoredPopup popup = new AnchoredPopup(activity);
				final View customView = activity.getLayoutInflater().inflate(R.layout.popup_clean_mode, null);
				View btn_with = customView.findViewById(R.id.btnPopupCleanerWithOutline);
				View btn_without = customView.findViewById(R.id.btnPopupCleanerWithoutOutline);
				TextView txtWith = (TextView) customView.findViewById(R.id.txtPopupCleanerWithOutline);
				TextView txtWithout = (TextView) customView.findViewById(R.id.txtPopupCleanerWithoutOutline);
				btn_with.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (popup.getPopup().isShowing()) {
							popup.getPopup().dismiss();
						}
						showDenoiseDialog();
					}
				});
				btn_without.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (popup.getPopup().isShowing()) {
							popup.getPopup().dismiss();
						}
						showDenoise2Dialog();
					}
				});
				txtWith.setText(activity.getString(R.string.view_popupPick_clean_fig_with_outline_manual));
				txtWithout.setText(activity.getString(R.string.view_popupPick_clean_fig_without_outline_manual));
				popup.setContentView(customView);
				popup.setGravity(Gravity.CENTER);
				popup.setPortraitHeightRatio(-1);
				popup.getPopup().setOutsideTouchable(true);
				popup.getPopup().setFocusable(true);
				popup.showAt(R.id.rlRoot);
				return true;
			}
		});
		((Button)activity.findViewById(R.id.btn_reset)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if (busy) {
					return;
				}
				// A snapshot is pushed only when something was cleared.
				boolean changed = resetEdits();
				if (changed) {
					pushHistory();
				}
			}
		});
		((Button)activity.findViewById(R.id.btn_undo)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if (busy) {
					return;
				}
				undo();
				updateHistoryUi();
			}
		});
		((Button)activity.findViewById(R.id.btn_redo)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if (busy) {
					return;
				}
				redo();
				updateHistoryUi();
			}
		});

		((ToggleButton) activity.findViewById(R.id.togModeColorMesh)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (busy) {
					((ToggleButton) view).toggle();
					return;
				}
				// Checked means color mode. Only this branch sets redrawRequested, so the palette
				// buttons are rebuilt when color mode starts.
				if (((ToggleButton) view).isChecked()) {
					meshMode = false;
					updateControlVisibility(meshMode);
					redrawRequested = true;
					startRender();
				}
				else {
					meshMode = true;
					updateControlVisibility(meshMode);
					startRender();
				}
			}
		});
		((Button)activity.findViewById(R.id.btn_rotate)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				// The mask and the cached border and clean state refer to the old orientation, so
				// they are dropped first.
				clearForNewEdit();
				rotationDegrees += 90;
				rotateImage();
			}
		});
		((Button)activity.findViewById(R.id.btn_pixel016)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				// Override keys are coordinates in the old pixelSize grid, so they are cleared.
				// clearForNewEdit then drops the mask and the outline and background state before
				// the new size renders. The other size buttons repeat this with their own values.
				if (cleanApplied) {
					clearOverrides(true);
				}
				clearForNewEdit();
				pixelSize = 16;
				startRender();
			}
		});
		((Button)activity.findViewById(R.id.btn_pixel032)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (cleanApplied) {
					clearOverrides(true);
				}
				clearForNewEdit();
				pixelSize = 32;
				startRender();
			}
		});
		((Button)activity.findViewById(R.id.btn_pixel064)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (cleanApplied) {
					clearOverrides(true);
				}
				clearForNewEdit();
				pixelSize = 64;
				startRender();
			}
		});
		((Button)activity.findViewById(R.id.btn_pixel100)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (cleanApplied) {
					clearOverrides(true);
				}
				clearForNewEdit();
				pixelSize = 100;
				startRender();
			}
		});
		((Button)activity.findViewById(R.id.btn_pixel240)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (cleanApplied) {
					clearOverrides(true);
				}
				clearForNewEdit();
				pixelSize = 240;
				startRender();
			}
		});
		((Button)activity.findViewById(R.id.btn_pixel320)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (cleanApplied) {
					clearOverrides(true);
				}
				clearForNewEdit();
				pixelSize = 320;
				startRender();
			}
		});
		((Button)activity.findViewById(R.id.btn_color004)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (cleanApplied) {
					clearOverrides(true);
				}
				// Only the colors change, not the grid, so the mask and borders stay. Overrides
				// are still cleared when a clean has been applied.
				colorCount = 4;
				startRender();
			}
		});
		((Button)activity.findViewById(R.id.btn_color008)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (cleanApplied) {
					clearOverrides(true);
				}
				colorCount = 8;
				startRender();
			}
		});
		((Button)activity.findViewById(R.id.btn_color016)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (cleanApplied) {
					clearOverrides(true);
				}
				colorCount = 16;
				startRender();
			}
		});
		((Button)activity.findViewById(R.id.btn_color032)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (cleanApplied) {
					clearOverrides(true);
				}
				colorCount = 32;
				startRender();
			}
		});
		((Button)activity.findViewById(R.id.btn_color064)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (cleanApplied) {
					clearOverrides(true);
				}
				colorCount = 64;
				startRender();
			}
		});
		((Button)activity.findViewById(R.id.btn_color100)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (busy) {
					return;
				}
				if (cleanApplied) {
					clearOverrides(true);
				}
				colorCount = 100;
				// With developer tools, the largest color button uses 24 colors instead of 100.
				if (AdPolicy.isDevToolsEnabled()) {
					colorCount = 24;
				}
				startRender();
			}
		});
		((Button)activity.findViewById(R.id.btn_color100)).setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				// A long press loads the auto-convert list. Once the list is loaded, a long press
				// saves the current entry and moves to the next.
				if (AdPolicy.isDevToolsEnabled()) {
					runAutoConvert();
				}
				return true;
			}
		});
	}

	/**
	 * Shows a non-cancellable spinner, sets busy and queues renderTask on the worker 100 ms later.
	 * It does nothing while busy, without a live activity or without a source bitmap.
	 */
	private void startRender() {
		if (busy) {
			return;
		}
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (progressDialog!= null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (activity == null) {
			return;
		}
		if (originalBitmap == null) {
			return;
		}

		// A new dialog is created for each request. The tasks dismiss it when they finish, unless
		// the activity is finishing.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
		busy = true;

		renderHandler.postDelayed(renderTask, 100);
	}

	/**
	 * In mesh mode, tl1 and the main buttons show. In color mode, hscroll and the history and
	 * clean controls show. The outline and background toggles are made visible only when the
	 * original's four corners share one color; otherwise they are left as they were.
	 */
	private void updateControlVisibility(boolean modeMesh) {
		activity.findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.btn_rotate).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.togModeColorMesh).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.togModeMeshMask).setVisibility(View.VISIBLE);

		if (modeMesh) {
			activity.findViewById(R.id.tl1).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.hscroll).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.btn_reset).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.btn_undo).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.btn_redo).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.txtInfo).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.txtHistoryCount).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.txtButtonCount).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.tog_outline).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.tog_backgroud).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.btn_clean).setVisibility(View.INVISIBLE);
		} else {
			activity.findViewById(R.id.tl1).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.hscroll).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.btn_undo).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.btn_redo).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.txtInfo).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.txtHistoryCount).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.txtButtonCount).setVisibility(View.VISIBLE);
			if (isBackgroundUniform(originalBitmap)) {
				activity.findViewById(R.id.tog_outline).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.tog_backgroud).setVisibility(View.VISIBLE);
			}
			activity.findViewById(R.id.btn_clean).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Seeds the first snapshot when the history is empty. pushHistory calls back into this method,
	 * but by then the size is 1, so the recursion stops after one level.
	 */
	private void updateHistoryUi() {
		if (historyChanged.size() == 0) {
			pushHistory();
		}

		if (meshMode == false) {
			if ((changedColors != null && !changedColors.isEmpty()) || (removedColors != null && !removedColors.isEmpty())) {
				activity.findViewById(R.id.btn_reset).setVisibility(View.VISIBLE);
			} else {
				activity.findViewById(R.id.btn_reset).setVisibility(View.INVISIBLE);
			}
		} else {
			activity.findViewById(R.id.btn_reset).setVisibility(View.INVISIBLE);
		}

		// Undo shows only above index 1, because snapshot 1 is the seed state.
		if (meshMode == false && 1 < historyIndex) {
			activity.findViewById(R.id.btn_undo).setVisibility(View.VISIBLE);
		} else {
			activity.findViewById(R.id.btn_undo).setVisibility(View.INVISIBLE);
		}

		if (meshMode == false && historyIndex < historyChanged.size()) {
			activity.findViewById(R.id.btn_redo).setVisibility(View.VISIBLE);
		} else {
			activity.findViewById(R.id.btn_redo).setVisibility(View.INVISIBLE);
		}

		if (meshMode == false) {
			activity.findViewById(R.id.txtInfo).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.txtHistoryCount).setVisibility(View.VISIBLE);
			((TextView)activity.findViewById(R.id.txtHistoryCount)).setText(activity.getString(R.string.view_history_count, historyIndex, historyChanged.size()));
			((TextView)activity.findViewById(R.id.txtButtonCount)).setText(activity.getString(R.string.view_button_count, palette.size()));
		} else {
			activity.findViewById(R.id.txtInfo).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.txtHistoryCount).setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.txtButtonCount).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Rebuilds one button per palette entry, a fifth of the view width wide and as tall as the
	 * strip, and tints it with the displayed color by MULTIPLY. The text is the entry's index. It
	 * is white on colors whose weighted luminance is under 127: pure red gives 0.30 * 255 = 76, so
	 * its text is white.
	 */
	private void buildColorButtons() {
		LinearLayout layoutBtnCol = (LinearLayout) activity.findViewById(R.id.llBtn);
		// Old buttons are removed, so colorButtons holds only the buttons for the current palette.
		layoutBtnCol.removeAllViews();
		colorButtons = new ArrayList<PushButton>();
		int height;
		int width;
		width = (int)(viewWidth/5);
		height = layoutBtnCol.getHeight();

		for(int index=0; index<palette.size(); index++) {
			Button btn=new PushButton(activity);
			btn.setBackgroundResource(R.drawable.comp_btn_color_big);
			btn.getBackground().mutate();
			int col = palette.get(index);
			// A changed color gets its luminance computed here, because paletteDark describes only
			// the quantized color.
			if ((changedColors != null) && changedColors.containsKey(col)) {
				col = changedColors.get(col);
				int rr = (col >> 16) & 0xff;
				int gg = (col >>  8) & 0xff;
				int bb = (col >>  0) & 0xff;
				if((int)((rr*0.30) + (gg*0.59) + (bb*0.11)) < 127) {
					btn.setTextColor(Color.WHITE);
				}
				else {
					btn.setTextColor(Color.BLACK);
				}
			}
			else {
				if( paletteDark.get(index) ) {
					btn.setTextColor(Color.WHITE);
				} else {
					btn.setTextColor(Color.BLACK);
				}
			}
			btn.getBackground().setColorFilter(col, PorterDuff.Mode.MULTIPLY);
			layoutBtnCol.addView(btn);
			colorButtons.add((PushButton) btn);
			btn.getLayoutParams().width  = width;
			btn.getLayoutParams().height = height;
			btn.setText(String.valueOf(index));
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height/ 2.5f));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (busy) {
						return;
					}
					selectButton(v);
				}
			});
			btn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (busy) {
						return true;
					}
					// With developer tools, a long press removes the color at once. Otherwise a
					// menu offers to make it transparent or to remove it.
					if (AdPolicy.isDevToolsEnabled()) {
						replaceWithNearest(v);
					}
					else {
						showColorMenu(v);
					}
					return true;
				}
			});
		}
		updateHistoryUi();
	}
	/**
	 * At the end of the history, a copy of both maps is appended. Beyond 150 entries the oldest is
	 * dropped and historyIndex stays equal to the size. Inside the history, the snapshot
	 * overwrites entry historyIndex and the redo tail is cut. With 5 entries and index 3, entry 3
	 * is replaced, the index becomes 4 and entry 4 is removed.
	 */
	private void pushHistory() {
		if (historyIndex == historyChanged.size()) {
			historyChanged.add(new HashMap<Integer, Integer>(changedColors));
			historyRemoved.add(new HashMap<Integer, Integer>(removedColors));
			final int MAX_HISTORY = 150;
			if (MAX_HISTORY < historyChanged.size()) {
				historyChanged.remove(0);
				historyRemoved.remove(0);
			} else {
				historyIndex++;
			}
		} else {
			historyChanged.set(historyIndex, new HashMap<Integer, Integer>(changedColors));
			historyRemoved.set(historyIndex, new HashMap<Integer, Integer>(removedColors));
			historyIndex++;
			int size = historyChanged.size();
			for (int index = historyIndex; index < size; index++) {
				historyChanged.remove(historyIndex);
				historyRemoved.remove(historyIndex);
			}
		}
		updateHistoryUi();
	}
	/**
	 * Runs two passes over everything except the darkest color. smallNoiseSize comes from
	 * pixelSize: under 100 gives 1, 100 gives 5, 101 to 240 give 10, and above 240 gives 15. The
	 * first pass fills parts with their region's majority color and writes them into the image.
	 * The second pass, with colorMode 4, fills with the majority of the four neighbours, and its
	 * overrides reach the image through the render.
	 */
	private void runCleanAll() {
		cleanApplied = true;
		int val = 1;
		if (pixelSize >= 100) {
			val = 10;
		}
		if (pixelSize == 100) {
			val = 5;
		}
		if (240 < pixelSize) {
			val = 15;
		}
		lumpConnect = 4;
		monoConnect = 4;
		colorMode = -1;
		smallNoiseSize = val;
		// Negative sizes select the non-dot walk and turn off hole filling, while keeping the
		// magnitudes for the dialogs.
		dotRemoveSize = -Math.abs(dotRemoveSize);
		holeRemoveSize = -Math.abs(holeRemoveSize);
		useLastClicked = false;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Dialog text may be set only on the UI thread, so progress messages go through
				// uiHandler.
				progressDialog.setMessage(activity.getString(R.string.view_clean_progress, 1, 2));
			}
		});
		floodFillRegions(processedBitmap);
		applyOverrides(processedBitmap);
		lumpConnect = 4;
		monoConnect = 4;
		colorMode = 4;
		smallNoiseSize = val;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.setMessage(activity.getString(R.string.view_clean_progress, 2, 2));
			}
		});
		floodFillRegions(processedBitmap);
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.setMessage("");
			}
		});
	}

	/**
	 * Merges near colors first, then cleans every palette color in turn with 8-neighbour settings.
	 * base comes from pixelSize: under 100 gives 1, 100 gives 2, 101 to 240 give 5, and above 240
	 * gives 7. Variant 1 runs one dot pass. Variant 2 adds a hole pass at 2 * base and then a
	 * second dot pass.
	 */
	private void runCleanSeries() {
		mergeNearColors();
		lumpConnect = 8;
		monoConnect = 8;
		colorMode = 8;
		int base = 1;
		if (pixelSize < 100) {
			base = 1;
		} else {
			base = 5;
		}
		if (pixelSize == 100) {
			base = 2;
		}
		if (240 < pixelSize) {
			base = 7;
		}
		cleanApplied = true;
		useLastClicked = true;
		// Dot pass: parts of the selected color of up to base pixels take their most common
		// neighbour color.
		dotRemoveSize = base;
		holeRemoveSize = -1;
		for(int j=0; j<palette.size(); j++) {
			selectedIndex = j;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (cleanVariant == 2) {
						progressDialog.setMessage(activity.getString(R.string.view_clean_progress_with_sub, 1, 3, selectedIndex, palette.size() - 1));
					} else {
						progressDialog.setMessage(activity.getString(R.string.view_clean_progress, selectedIndex, palette.size() - 1));
					}
				}
			});
			// Each color's overrides are written at once, so the next color's pass sees them.
			floodFillRegions(processedBitmap);
			applyOverrides(processedBitmap);
		}
		if (cleanVariant != 2) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.setMessage("");
				}
			});
			return;
		}

		cleanApplied = true;
		useLastClicked = true;
		dotRemoveSize = -1;
		// Hole pass: regions of other colors, bounded by the selected color or the image edge and
		// totalling up to 2 * base pixels, take the selected color. With base 5, an 8-pixel patch
		// is filled and an 11-pixel patch is not.
		holeRemoveSize = base * 2;
		for(int j=0; j<palette.size(); j++) {
			selectedIndex = j;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.setMessage(activity.getString(R.string.view_clean_progress_with_sub, 2, 3, selectedIndex, palette.size() - 1));
				}
			});
			floodFillRegions(processedBitmap);
			applyOverrides(processedBitmap);
		}
		cleanApplied = true;
		useLastClicked = true;
		dotRemoveSize = base;
		holeRemoveSize = -1;
		for(int j=0; j<palette.size(); j++) {
			selectedIndex = j;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.setMessage(activity.getString(R.string.view_clean_progress_with_sub, 3, 3, selectedIndex, palette.size() - 1));
				}
			});
			floodFillRegions(processedBitmap);
			applyOverrides(processedBitmap);
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.setMessage("");
			}
		});
	}

	/**
	 * Non-blank lines of the asset auto_convert.txt. Each line is "pixelSize colorCount mode
	 * sourcePath", separated by single spaces. The mode "auto_long" selects cleanVariant 2, and
	 * anything else selects 1. autoConvertIndex is the line whose result is being prepared.
	 */
	private ArrayList<String> autoConvertLines = null;
	private int autoConvertIndex = 0;

	/**
	 * The first call loads the list and the first source. Each later call saves the current line's
	 * result, then loads the next source. Once past the last line, it frees the bitmaps and closes
	 * the activity.
	 */
	private void runAutoConvert() {
		if (autoConvertLines == null) {
			autoConvertLines = new ArrayList<String>();

			try {
				InputStream is = null;
				BufferedReader reader = null;
				try {
					is = activity.getAssets().open("auto_convert.txt");
					reader = new BufferedReader(new InputStreamReader(is));
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.trim().isEmpty() == false) {
							autoConvertLines.add(line);
						}
					}
				} finally {
					if (is != null) {
						is.close();
					}
					if (reader != null) {
						reader.close();
					}
				}
			} catch (Exception exception) {
				// Without the list, the OK button keeps its save dialog.
				autoConvertLines = null;
				return;
			}
		}
		else {
			File folder = new File(AppUtils.getStoragePath() + "user");
			if (folder.exists() == false) {
				folder.mkdirs();
			}

			// The output name is the source file's base name, as in the loading loop. The index
			// advances before the checks, so an empty name or an existing output returns without
			// loading another source.
			String[] fields = autoConvertLines.get(autoConvertIndex).split(" ");
			if (fields[2].trim().equals("auto_long")) {
				cleanVariant = 2;
			} else {
				cleanVariant = 1;
			}

			String name = FilenameUtils.getBaseName(fields[3]);
			autoConvertIndex++;
			if (name.isEmpty()) {
				return;
			}
			File file = new File(AppUtils.getStoragePath()+"user/" + name + "_colBN33");
			if (file.exists()) {
				Toast.makeText(Zoom_preview.this.activity, activity.getString(R.string.alertDialog_userBmp_already_has), Toast.LENGTH_LONG).show();
				return;
			}
			// The same synchronous pipeline as the save dialog, but without the media scan and
			// without closing the activity.
			try {
				showProcessed = false;
				computeFit();
				cropToPixelSize(originalBitmap);
				reduceColors(processedBitmap);
				if (removedColors != null && !removedColors.isEmpty()) {
					applyColorMap(processedBitmap, removedColors);
				}
				if (showOutline) {
					detectOutline(processedBitmap);
					paintEdgesBlack(processedBitmap);
				}
				if (removeBackground) {
					detectBackground(processedBitmap);
					clearBackgroundPixels(processedBitmap);
				}
				buildPalette(processedBitmap);
				if (changedColors != null && !changedColors.isEmpty()) {
					applyColorMap(processedBitmap, changedColors);
				}
				if (cleanApplied) {
					if (colorOverrides != null && !colorOverrides.isEmpty()) {
						applyOverrides(processedBitmap);
					}
				}

				BitmapSaver.save(processedBitmap, file.getAbsolutePath());
				Toast.makeText(Zoom_preview.this.activity, activity.getString(R.string.toast_save), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(Zoom_preview.this.activity, activity.getString(R.string.toast_not_save), Toast.LENGTH_LONG).show();
			}
		}

		if (autoConvertLines.size() <= autoConvertIndex) {
				recycleBitmaps();
				activity.finish();
				return;
		}
		// The current result is dropped before the next source is loaded: the caches, the
		// overrides and both bitmaps.
		Log.i("hogehoge", "auto convert:" + autoConvertIndex + " / " + (autoConvertLines.size() - 1));
		clearForNewEdit();
		clearOverrides(true);
		recycleBitmaps();
		// Lines whose output already exists or whose source file is missing are skipped. The loop
		// stops at the first line whose source file opens, or whose decode throws. It is bounded at
		// 1000 iterations.
		for (int i = 0; i < 1000; i++) {
			String[] fields = autoConvertLines.get(autoConvertIndex).split(" ");
			// The render and clean settings come from this line. Integer.parseInt throws on a
			// field that is not a number.
			pixelSize = Integer.parseInt(fields[0]);
			colorCount = Integer.parseInt(fields[1]);
			if (fields[2].trim().equals("auto_long")) {
				cleanVariant = 2;
			} else {
				cleanVariant = 1;
			}
			final String sourcePath = fields[3];
			String name = FilenameUtils.getBaseName(sourcePath);
			if (name.isEmpty()) {
				return;
			}
			File file = new File(AppUtils.getStoragePath()+"user/" + name + "_colBN33");
			if (!file.exists()) {
				File f = new File(sourcePath);
				if(f.exists()){
					FileInputStream fis;
					try {
						fis = new FileInputStream(f);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inScaled = false;
						originalBitmap = BitmapFactory.decodeStream(fis);
						fis.close();
						Log.i("hogehoge", "" + name);
						break;
					}
					catch(Exception e) {
						break;
					}
				}
				Log.i("hogehoge", "not exist:" + sourcePath);
			}
			// 変換済みの画像と元画像のない行は飛ばす
			autoConvertIndex++;
			if (autoConvertLines.size() <= autoConvertIndex) {
				recycleBitmaps();
				activity.finish();
				return;
			}
		}

		// busy is cleared by hand because startRender refuses to run while it is set. initPaints
		// quits and restarts the worker, refits and rebinds the buttons. cleanAfterRender chains
		// this line's clean after the render, and the result is saved on the next OK or long
		// press.
		busy = false;
		initPaints();
		meshMode = false;
		updateControlVisibility(false);
		cleanAfterRender = true;
		startRender();
	}


	/**
	 * Breadth-first walk from the four corners over 4-neighbours. In normal mode it spreads
	 * through pixels equal to the top-left color. In long-press mode it spreads through every
	 * pixel except the darkest color. Reached pixels that qualify go to backgroundPoints. The first
	 * non-qualifying ring goes to edgePoints. Precondition: the border lists are non-null,
	 * which clearBorders ensures.
	 */
	private void collectBorder(Bitmap bitmap) {
		// pixelSizeを保持
		bgCachedPixelSize = pixelSize;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		int x2 = width - 1;
		int y2 = height - 1;
		int startPixel = 0;
		// The walk starts from all four corners. borderKeys holds the "x_y" of every pixel ever
		// queued, so no pixel is queued twice.
		borderKeys.add(String.valueOf(0) + "_" + String.valueOf(0));
		borderPoints.add(new int[] { 0, 0 });
		borderKeys.add(String.valueOf(0) + "_" + String.valueOf(y2));
		borderPoints.add(new int[] { 0, y2 });
		borderKeys.add(String.valueOf(x2) + "_" + String.valueOf(0));
		borderPoints.add(new int[] { x2, 0 });
		borderKeys.add(String.valueOf(x2) + "_" + String.valueOf(y2));
		borderPoints.add(new int[] { x2, y2 });
		startPixel = bitmap.getPixel(0, 0);
		// Opaque white is only a placeholder. The value is compared only in long-press mode, after
		// findDarkestColor has replaced it.
		int darkPixel = Color.argb(255, 255, 0xFF, 0xFF);
		if(bgLongPressMode){
			darkPixel = findDarkestColor(pixels, width, height);
		}
		// borderPoints is both the queue and the list of queued pixels. It grows while this loop
		// reads it, and the loop ends once no new neighbour is added. Every queued pixel ends up
		// in backgroundPoints or edgePoints.
		for(int i = 0; i < borderPoints.size(); i++) {
			int px = borderPoints.get(i)[0];
			int py = borderPoints.get(i)[1];
			if((!bgLongPressMode && startPixel == pixels[py * width + px])
					|| (bgLongPressMode && darkPixel != pixels[py * width + px])) {
				if (px != 0) {
					if (!borderKeys.contains(String.valueOf(px - 1) + "_" + String.valueOf(py))) {
						borderKeys.add(String.valueOf(px - 1) + "_" + String.valueOf(py));
						borderPoints.add(new int[] { px - 1, py });
					}
				}
				if (px != x2) {
					if (!borderKeys.contains(String.valueOf(px + 1) + "_" + String.valueOf(py))) {
						borderKeys.add(String.valueOf(px + 1) + "_" + String.valueOf(py));
						borderPoints.add(new int[] { px + 1, py });
					}
				}
				if (py != 0) {
					if (!borderKeys.contains(String.valueOf(px) + "_" + String.valueOf(py - 1))) {
						borderKeys.add(String.valueOf(px) + "_" + String.valueOf(py - 1));
						borderPoints.add(new int[] { px, py - 1 });
					}
				}
				if (py != y2) {
					if (!borderKeys.contains(String.valueOf(px) + "_" + String.valueOf(py + 1))) {
						borderKeys.add(String.valueOf(px) + "_" + String.valueOf(py + 1));
						borderPoints.add(new int[] { px, py + 1 });
					}
				}
				// backgroundPoints holds the pixels the walk spread through. clearBackgroundPixels makes
				// these transparent.
				backgroundPoints.add(new int[] { px, py });
			}
			else {
				// edgePoints holds the pixels where the walk stopped. paintEdgesBlack
				// paints these black.
				edgePoints.add(new int[] { px, py });
			}
		}
	}
	/**
	 * Computes cleanup overrides without changing the bitmap. It finds lumps of target pixels,
	 * splits each lump into same-colored parts, and records a fill color for every part that
	 * qualifies. applyOverrides or the next render writes them. Coordinates are "x_y" strings in
	 * the pixelSize grid.
	 */
	private void floodFillRegions(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		// A null map is created through clearOverrides, which also clears cleanApplied.
		if (colorOverrides == null) {
			clearOverrides(true);
		}


		// pixelSizeを保持
		denoiseCachedPixelSize = pixelSize;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int xMax = width - 1;
		int yMax = height - 1;

		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		// A pixel is marked visited when it is taken off the queue, so each pixel joins at most
		// one lump.
		HashSet<String> visited = new HashSet<String>();
		int selectedColor = 0;
		// The selected color is the palette entry as displayed after changedColors, or else the
		// darkest opaque unmasked color.
		if (useLastClicked) {
			selectedColor = palette.get(selectedIndex);
			if ((changedColors != null) && changedColors.containsKey(selectedColor)) {
				selectedColor = changedColors.get(selectedColor);
			}
		} else {
			selectedColor = findDarkestColor(pixels, width, height);
		}
		Queue<int[]> queue = new ArrayDeque<int[]>();
		for(int i = 0; i < width; i++) {
			for(int j = 0; j < height; j++) {
				if (visited.contains(String.valueOf(i) + "_" + String.valueOf(j))) {
					continue;
				}
				if (coloredMask != null && coloredMask[i][j]) {
					continue;
				}
				boolean fillTargets = false;
				int searchPixel = pixels[j * width + i];
				// Target rule. In dot mode, the lumps are pixels of the selected color; otherwise
				// they are all other pixels, and the selected color acts as the walls.
				if (0 < dotRemoveSize) {
					if (selectedColor == searchPixel) {
						fillTargets = true;
					}
				}
				else {
					if (selectedColor != searchPixel) {
						fillTargets = true;
					}
				}
				if (!fillTargets) {
					continue;
				}
				queue.add(new int[] { i, j });
				// The lump's pixels, grouped by color.
				HashMap<Integer, ArrayList<int[]>> regionColorPixels = new HashMap<Integer, ArrayList<int[]>>();
				while (0 < queue.size()) {
					int[] pixel = queue.poll();
					searchPixel = pixels[pixel[1] * width + pixel[0]];
					String key = String.valueOf(pixel[0]) + "_" + String.valueOf(pixel[1]);
					if (visited.contains(key)) {
						continue;
					}
					visited.add(key);
					// A non-target pixel reached from the lump is marked visited but is not added
					// to it.
					if (0 < dotRemoveSize) {
						if (selectedColor == searchPixel) {
							fillTargets = true;
						}
						else {
							continue;
						}
					}
					else {
						if (selectedColor != searchPixel) {
							fillTargets = true;
						}
						else {
							continue;
						}
					}
					if (regionColorPixels.containsKey(searchPixel)) {
						regionColorPixels.get(searchPixel).add(pixel);

					} else {
						regionColorPixels.put(searchPixel, new ArrayList<int[]>());
						regionColorPixels.get(searchPixel).add(pixel);
					}

					for(int x = -1; x <= 1; x++) {
						for(int y = -1; y <= 1; y++) {
							if (((pixel[0]+ x) < 0) || (((pixel[0]+ x) > xMax) ||
									((pixel[1]+ y) < 0) || (((pixel[1]+ y) > yMax)))) {
								continue;
							}
							if ((coloredMask != null) && (coloredMask[(pixel[0] + x)][(pixel[1] + y)])) {
								continue;
							}
							// With lumpConnect 4, diagonal offsets, where x * y is nonzero, are
							// skipped. The centre offset 0,0 passes these checks only when it is
							// unvisited; it is already visited, so it is skipped.
							if ((lumpConnect != 8) && (Math.abs(x * y) != 0)) {
								continue;
							}
							if ((visited.contains(String.valueOf(pixel[0] + x) + "_" + String.valueOf(pixel[1] + y)))) {
								continue;
							}
							queue.add(new int[] { pixel[0] + x, pixel[1] + y });
						}
					}
				}
				// 穴埋め処理
				if (0 < holeRemoveSize) {
					// Hole mode: the whole lump is painted the selected color if it is small
					// enough.
					applyRegionColor(regionColorPixels, selectedColor);
				} else {
					// The most frequent color of the lump, which is the fill color under the
					// default colorMode -1. Ties keep the first entry in the map's iteration
					// order.
					int majorColor = 0;
					int maxCount = 0;
					Iterator<Map.Entry<Integer, ArrayList<int[]>>> colorIt = regionColorPixels.entrySet().iterator();
					while (colorIt.hasNext()) {
						Map.Entry<Integer, ArrayList<int[]>> entry = colorIt.next();
						if (maxCount < entry.getValue().size()) {
							maxCount = entry.getValue().size();
							majorColor = entry.getKey();
						}
					}
					// Each color's pixels are split into connected parts using monoConnect
					// neighbours, and subMask keeps the walk inside that color.
					ArrayList<ArrayList<int[]>> connectedRegions = new ArrayList<ArrayList<int[]>>();
					Queue<int[]> queueConnect = new ArrayDeque<int[]>();
					colorIt = regionColorPixels.entrySet().iterator();
					while (colorIt.hasNext()) {
						Map.Entry<Integer, ArrayList<int[]>> entry = colorIt.next();
						ArrayList<int[]> subList = entry.getValue();
						HashSet<String> visitedSub = new HashSet<String>();
						// 同色領域内の座標セットを作成
						HashSet<String> subMask = new HashSet<String>();
						for (int i2 = 0; i2 < subList.size(); i2++) {
							int[] pos = subList.get(i2);
							subMask.add(String.valueOf(pos[0]) + "_" + String.valueOf(pos[1]));
						}
						// 連結領域に分割する
						for (int i2 = 0; i2 < subList.size(); i2++) {
							int[] pos = subList.get(i2);
							if (visitedSub.contains(String.valueOf(pos[0]) + "_" + String.valueOf(pos[1]))) {
								continue;
							}
							queueConnect.add(new int[] { pos[0], pos[1] });
							ArrayList<int[]> connectedPixels = new ArrayList<int[]>();
							while (0 < queueConnect.size()) {
								int[] current = queueConnect.poll();
								String currentKey = String.valueOf(current[0]) + "_" + String.valueOf(current[1]);
								if (visitedSub.contains(currentKey)) {
									continue;
								}
								visitedSub.add(currentKey);
								connectedPixels.add(current);
								for (int x = -1; x <= 1; x++) {
									for (int y = -1; y <= 1; y++) {
										int nx = current[0] + x;
										int ny = current[1] + y;
										if ((nx < 0) || (nx > xMax) || (ny < 0) || (ny > yMax)) {
											continue;
										}
										if ((monoConnect != 8) && (Math.abs(x * y) != 0)) {
											continue;
										}
										if (coloredMask != null && coloredMask[nx][ny]) {
											continue;
										}
										String neighborKey = String.valueOf(nx) + "_" + String.valueOf(ny);
										if (!subMask.contains(neighborKey) || visitedSub.contains(neighborKey)) {
											continue;
										}
										queueConnect.add(new int[] { nx, ny });
									}
								}
							}
							connectedRegions.add(connectedPixels);
						}
					}
					// 各連結領域でpx判定し、必要なら塗りつぶし
					for (int r = 0; r < connectedRegions.size(); r++) {
						// For each part, neighbour colors other than the selected color and the
						// part's own color are counted into neighborColorPixels, one count per
						// neighbour found, across the whole part.
						ArrayList<int[]> region = connectedRegions.get(r);
						HashMap<Integer, ArrayList<int[]>> neighborColorPixels = new HashMap<Integer, ArrayList<int[]>>();
						boolean mixedNeighborColors = false;
						int firstNeighborColor = 0;
						for (int i2 = 0; i2 < region.size(); i2++) {
							int[] pixel = region.get(i2);
							int regionColor = pixels[pixel[1] * width + pixel[0]];
							// mixedNeighborColors describes only the pixel being scanned: it is
							// true when that pixel's neighbours hold more than one color. A
							// neighbour whose value is 0 leaves firstNeighborColor unset.
							mixedNeighborColors = false;
							firstNeighborColor = 0;

							// In dot mode, a part larger than dotRemoveSize is abandoned at once.
							if (0 < dotRemoveSize) {
								if (dotRemoveSize < region.size()) {
									mixedNeighborColors = false;
									break;
								}
							}
							for (int x = -1; x <= 1; x++) {
								for (int y = -1; y <= 1; y++) {
									// colorMode 8 counts diagonal neighbours. Both 4 and -1 count
									// only the four direct neighbours.
									if ( (colorMode != 8) && (Math.abs(x * y) != 0) ) {
										continue;
									}
									if ( ((pixel[0] + x) < 0) || ((pixel[0] + x) > xMax) || ((pixel[1] + y) < 0) || ((pixel[1] + y) > yMax)) {
										continue;
									}
									if (coloredMask != null && coloredMask[pixel[0] + x][pixel[1] + y]) {
										continue;
									}
									int nPixel = pixels[(pixel[1] + y) * width + (pixel[0] + x)];
									if (firstNeighborColor == 0) {
										firstNeighborColor = nPixel;
									}
									else if (firstNeighborColor != nPixel){
										mixedNeighborColors = true;
									}
									if( (nPixel == selectedColor) || (nPixel == regionColor) ) {
										continue;
									}
									if (neighborColorPixels.containsKey(nPixel)) {
										neighborColorPixels.get(nPixel).add(pixel);

									} else {
										neighborColorPixels.put(nPixel, new ArrayList<int[]>());
										neighborColorPixels.get(nPixel).add(pixel);
									}
								}
							}
							// Outside dot mode, a part of at least smallNoiseSize pixels stops at
							// its first pixel whose neighbours are all one color, and is then not
							// filled. Such a part is filled only if every one of its pixels has
							// mixed neighbours.
							if( (dotRemoveSize < 0) && (!mixedNeighborColors) && (region.size() >= smallNoiseSize) ) {
								break;
							}
						}
						// Example with smallNoiseSize 10: a 3-pixel blue part inside a red lump is
						// filled. In dot mode with dotRemoveSize 3, a part of 3 pixels is filled
						// and a part of 4 is not.
						boolean shouldFill = mixedNeighborColors;
						if (0 < dotRemoveSize) {
							shouldFill = region.size() <= dotRemoveSize;
						} else if (region.size() < smallNoiseSize) {
							shouldFill = true;
						}
						if (shouldFill) {
							// In dot mode, or with colorMode 4 or 8, the fill color is the most
							// common neighbour color. If there are no such neighbours, it stays
							// majorColor. Example: a lone black dot with four white neighbours
							// becomes white.
							int fillColor = majorColor;
							if( (0 < dotRemoveSize) || !(colorMode == -1) ) {
								maxCount = 0;
								colorIt = neighborColorPixels.entrySet().iterator();
								while (colorIt.hasNext()) {
									Map.Entry<Integer, ArrayList<int[]>> entry = colorIt.next();
									if (maxCount < entry.getValue().size()) {
										maxCount = entry.getValue().size();
										fillColor = entry.getKey();
									}
								}
							}
							for (int i2 = 0; i2 < region.size(); i2++) {
								int[] pixel = region.get(i2);
								colorOverrides.put(String.valueOf(pixel[0]) + "_" + String.valueOf(pixel[1]), fillColor);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Sums the lump's pixel count over all its colors. A lump of at most holeRemoveSize pixels
	 * gets the selected color on every pixel, and larger lumps are left alone.
	 */
	private void applyRegionColor(HashMap<Integer, ArrayList<int[]>> regionColorPixels, int selectedColor) {
		int totalCount = 0;
		Iterator<Map.Entry<Integer, ArrayList<int[]>>> colorIt = regionColorPixels.entrySet().iterator();
		while (colorIt.hasNext()) {
			Map.Entry<Integer, ArrayList<int[]>> entry = colorIt.next();
			totalCount += entry.getValue().size();
		}
		if (totalCount <= holeRemoveSize) {
			colorIt = regionColorPixels.entrySet().iterator();
			while (colorIt.hasNext()) {
				Map.Entry<Integer, ArrayList<int[]>> entry = colorIt.next();
				ArrayList<int[]> subList = entry.getValue();
				for (int i2 = 0; i2 < subList.size(); i2++) {
					int[] pos = subList.get(i2);
					colorOverrides.put(String.valueOf(pos[0]) + "_" + String.valueOf(pos[1]), selectedColor);
				}
			}
		}
	}
	/**
	 * Compares the exact ARGB values of the four corners. Any difference, including in alpha,
	 * returns false.
	 */
	private boolean isBackgroundUniform(Bitmap bitmap) {
		int x = bitmap.getWidth();
		int y = bitmap.getHeight();
		int x2 = x - 1;
		int y2 = y - 1;
		int startPixel = bitmap.getPixel(0, 0);
		if (startPixel != bitmap.getPixel(0, y2)) {
			return false;
		}
		if (startPixel != bitmap.getPixel(x2, 0)) {
			return false;
		}
		if (startPixel != bitmap.getPixel(x2, y2)) {
			return false;
		}
		return true;
	}
	/**
	 * Before the busy check, it drops overrides made at a different pixelSize (cleanApplied stays
	 * set) and makes sure the map exists. Then, like startRender, it shows a spinner, sets busy
	 * and posts cleanTask to the worker after 100 ms.
	 */
	private void startCleanTask() {
		if (denoiseCachedPixelSize != pixelSize) {
			clearOverrides(false);
		}
		if (colorOverrides == null) {
			colorOverrides = new HashMap<String, Integer>();
		}
		if (busy) {
			return;
		}
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (progressDialog!= null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.i("hogehoge", "onCancel");
			}
		});

		busy = true;
		renderHandler.postDelayed(cleanTask, 100);
	}
	/**
	 * Finds the pressed button by identity in colorButtons, whose order matches palette, and opens
	 * the picker for that entry.
	 */
	private void selectButton(View viewObj) {
		if (busy) {
			return;
		}
		for (int index = 0; index < palette.size(); index++) {
			Button button = colorButtons.get(index);
			if (button == viewObj) {
				selectedIndex = index;
			}
		}
		showColorPicker();
	}
	/**
	 * Popup offering to make the color transparent or to replace it with the nearest other palette
	 * color.
	 */
	private void showColorMenu(final View anchor) {
		final AnchoredPopup popup = new AnchoredPopup(activity);
		final View customView = activity.getLayoutInflater().inflate(R.layout.popup_remove_transparent, null);
		Button btnTrans = (Button) customView.findViewById(R.id.btnTransparent);
		Button btnRemove = (Button) customView.findViewById(R.id.btnRemove);
		btnTrans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy) {
					return;
				}
				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}
				makeTransparent(anchor);
			}
		});
		btnRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy) {
					return;
				}
				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}
				replaceWithNearest(anchor);
			}
		});
		popup.setContentView(customView);
		popup.setGravity(Gravity.CENTER);
		popup.setPortraitHeightRatio(-1);
		popup.showAt(R.id.rlRoot);
		popup.setFocusable(true);
	}
	/**
	 * Replaces each pixel that appears as a key with its value, one row at a time, and writes back
	 * only the rows that changed. Lookups are not chained: with A to B and B to C, an A pixel
	 * becomes B. An exception stops the loop silently, and rows already written stay changed.
	 */
	private void applyColorMap(Bitmap bitmap, HashMap<Integer, Integer> colorMap) {
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int [] pixels = new int[width];
			for (int y = 0; y < height; y++) {
				bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
				boolean changed = false;
				for (int x = 0; x < width; x++) {
					int current = pixels[x];
					if (colorMap.containsKey(current)) {
						pixels[x] = colorMap.get(current);
						changed = true;
					}
				}
				if (changed) {
					bitmap.setPixels(pixels, 0, width, 0, y, width, 1);
				}
			}
		} catch (Exception e) {
		}
	}
	/**
	 * backgroundPoints holds coordinates from a walk on a bitmap of the same pixelSize.
	 * detectBackground drops them when pixelSize changes.
	 */
	private void clearBackgroundPixels(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int transparent = Color.argb(0, 0, 0, 0);
		for (int i = 0; i < backgroundPoints.size(); i++) {
			int idx = backgroundPoints.get(i)[1] * w + backgroundPoints.get(i)[0];
			pixels[idx] = transparent;
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}
	/**
	 * Writes every override into the bitmap in one pass. Each key is split on "_" into x and y, so
	 * "12_7" sets the pixel at x 12, y 7. colorOverrides must not be null.
	 */
	private void applyOverrides(Bitmap output) {
		if (output == null) {
			return;
		}
		int w = output.getWidth();
		int h = output.getHeight();
		int[] pixels = new int[w * h];
		output.getPixels(pixels, 0, w, 0, 0, w, h);
		Iterator<Map.Entry<String, Integer>> it = colorOverrides.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Integer> entry = it.next();
			String key = entry.getKey();
			String[] keyParts = key.split("_");
			int[] xy = new int[keyParts.length];
			for (int i = 0; i < keyParts.length; i++) {
				xy[i] = Integer.parseInt(keyParts[i]);
			}
			int x = xy[0];
			int y = xy[1];
			int color = entry.getValue();
			pixels[y * w + x] = color;
		}
		output.setPixels(pixels, 0, w, 0, 0, w, h);
	}
	/**
	 * Pixels where the background walk stopped become opaque black.
	 */
	private void paintEdgesBlack(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int black = Color.argb(255, 0, 0, 0);
		for (int i = 0; i < edgePoints.size(); i++) {
			int idx = edgePoints.get(i)[1] * w + edgePoints.get(i)[0];
			pixels[idx] = black;
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}
	/**
	 * Walks from the corners only when all four corners match and no walk result is cached. A
	 * pixelSize change since the last walk drops the cache. detectOutline does the same and shares
	 * these lists, so one walk serves both toggles.
	 */
	private void detectBackground(Bitmap bitmap) {
		if(pixelSize != bgCachedPixelSize){
			clearBorders();
		}
		if (!isBackgroundUniform(bitmap)) {
			return;
		}
		if ((borderPoints == null) || (borderPoints.isEmpty())) {
			clearBorders();
			collectBorder(bitmap);
		}
	}
	private void detectOutline(Bitmap bitmap) {
		if(pixelSize != bgCachedPixelSize){
			clearBorders();
		}
		if (!isBackgroundUniform(bitmap)) {
			return;
		}
		if ((borderPoints == null) || (borderPoints.isEmpty())) {
			clearBorders();
			collectBorder(bitmap);
		}
	}
	/**
	 * Loads copies of the snapshot at historyIndex - 1 and re-renders. The copies keep later edits
	 * out of the history. With a seed and two edits the index is 3; an undo makes it 2 and loads
	 * entry 1.
	 */
	private void restoreHistory() {
		if (historyIndex < 1) {
			return;
		}
		changedColors.clear();
		removedColors.clear();
		changedColors = new HashMap<Integer, Integer>(historyChanged.get(historyIndex - 1));
		removedColors = new HashMap<Integer, Integer>(historyRemoved.get(historyIndex - 1));
		redrawRequested = true;
		invalidateRequested = true;
		startRender();
	}

	/**
	 * Draws the crop square the user lines the image up with. Its side is min(w, h) - 2, centred,
	 * drawn as a 3-pixel line in color (255, 200, 0) with 1-pixel black lines just outside and
	 * just inside. On a 1080x1920 view half is 539, so x runs from 1 to 1079 and y from 421 to
	 * 1499.
	 */
	private void drawCrosshair(Canvas canvas) {
		outlinePaint.setStrokeWidth(3);
		outlinePaint.setColor(Color.argb(255, 255, 200, 0));
		int h = getHeight();
		int w = getWidth();
		int v = Math.min(h, w);
		int half = v / 2 - 1;
		int x = (w / 2) - half;
		int x2 = (w / 2) + half;
		int y = (h / 2) - half;
		int y2 = (h / 2) + half;
		canvas.drawRect(x, y, x2, y2, outlinePaint);
		outlinePaint.setStrokeWidth(1);
		outlinePaint.setColor(Color.argb(255, 0, 0, 0));
		canvas.drawRect(x - 1, y - 1, x2 + 1, y2 + 1, outlinePaint);
		canvas.drawRect(x + 1, y + 1, x2 - 1, y2 - 1, outlinePaint);
	}
	/**
	 * Takes the squared RGB distance from baseColor to each palette entry except selectedIndex,
	 * using displayed colors, and returns the quantized key of the closest. For a target of (200,
	 * 0, 0), red (255, 0, 0) scores 3025 and black scores 40000, so red wins. When every entry is
	 * skipped, it returns entry 0.
	 */
	private int findNearestColor(int baseColor) {
		int rr1 = (baseColor >> 16) & 0xFF;
		int gg1 = (baseColor >> 8) & 0xFF;
		int bb1 = (baseColor >> 0) & 0xFF;
		int rr2;
		int gg2;
		int bb2;
		int dist = Integer.MAX_VALUE;

		int index = 0;
		for (int i = 0; i < palette.size(); i++) {
			if (i == selectedIndex) {
				continue;
			}
			int col = palette.get(i);
			if (changedColors.containsKey(col)) {
				col = changedColors.get(col);
			}
			rr2 = ((col >> 16) & 0xFF);
			gg2 = ((col >> 8) & 0xFF);
			bb2 = (col & 0xFF);
			int d = ((rr2 - rr1) * (rr2 - rr1) + (gg2 - gg1) * (gg2 - gg1) + (bb2 - bb1) * (bb2 - bb1));
			if (d < dist) {
				index = i;
				dist = d;
			}
		}
		return palette.get(index);
	}

	/**
	 * Rebuilds palette, paletteIndex and paletteDark from scratch, skipping coordinates in
	 * borderKeys and fully transparent pixels. An exception is swallowed, leaving the entries
	 * found so far.
	 */
	private void buildPalette(Bitmap bitmap) {
		paletteIndex = new HashMap<Integer, Integer>();
		palette = new ArrayList<Integer>();
		paletteDark = new ArrayList<Boolean>();

		int col;
		try {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int[] pixels = new int[w];

			for (int y = 0; y < h; y++) {
				bitmap.getPixels(pixels, 0, w, 0, y, w, 1);

				for (int x = 0; x < w; x++) {
					if ((borderKeys != null) && !(borderKeys.isEmpty())) {
						if (borderKeys.contains(String.valueOf(x) + "_" + String.valueOf(y))) {
							continue;
						}
					}
					col = pixels[x];
					int rr = (col >> 16) & 0xFF;
					int gg = (col >> 8) & 0xFF;
					int bb = (col >> 0) & 0xFF;
					int aa = (col >> 24) & 0xFF;
					if (aa == 0) {
						continue;
					}
					if (!paletteIndex.containsKey(col)) {
						paletteIndex.put(col, palette.size());
						palette.add(col);
						if ((int)((rr * 0.30) + (gg * 0.59) + (bb * 0.11)) < 127) {
							paletteDark.add(true);
						} else {
							paletteDark.add(false);
						}
					}
				}
			}
		} catch (Exception e) {
		}

		// Keeps selectedIndex valid for the new palette.
		if (palette.size() <= selectedIndex) {
			selectedIndex = 0;
		}
	}
	/**
	 * Picks the opaque, unmasked pixel with the lowest truncated weighted luminance. The scan runs
	 * column by column, so ties keep the leftmost pixel, then the topmost. A candidate must score
	 * under 255, so when no opaque pixel scores lower, opaque white is returned.
	 */
	private int findDarkestColor(int[] pixels, int width, int height) {
		int darkPixel = Color.argb(255, 255, 0xFF, 0xFF);
		int darkCount = 255;
		for(int i = 0; i < width; i++) {
			for(int j = 0; j < height; j++) {
				if ((coloredMask != null) && (coloredMask[i][j])) {
					continue;
				}
				int baseColor = pixels[j * width + i];
				int alpha = ((baseColor >> 24) & 0xFF);
				if( alpha != 0xFF) {
					continue;
				}
				int rr1 = (baseColor >> 16) & 0xFF;
				int gg1 = (baseColor >> 8) & 0xFF;
				int bb1 = (baseColor >> 0) & 0xFF;
				if ((int)((rr1 * 0.30) + (gg1 * 0.59) + (bb1 * 0.11)) < darkCount) {
					darkCount = (int)((rr1 * 0.30) + (gg1 * 0.59) + (bb1 * 0.11));
					darkPixel = baseColor;
				}
			}
		}
		return darkPixel;
	}

	/**
	 * Returns a new bitmap in which each pixel's red, green and blue all become its truncated
	 * weighted luminance, with alpha kept. A row that throws ends the loop, and the later rows are
	 * not written.
	 */
	private Bitmap toGrayscale(Bitmap bitmap) {
		int width  = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width];

		Bitmap grayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < height; y++) {
			try {
				bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					int color = pixels[x];
					int a = (color >> 24) & 0xFF;
					int r = (color >> 16) & 0xFF;
					int g = (color >> 8)  & 0xFF;
					int b = (color >> 0)  & 0xFF;
					float grayScale = (int)((r * 0.30) + (g * 0.59) + (b * 0.11));
					float mask = grayScale + (255 - grayScale) * 0;
					r = g = b = (int) mask;
					color = Color.argb(a, r, g, b);
					pixels[x] = color;
				}
				grayBitmap.setPixels(pixels, 0, width, 0, y, width, 1);
			} catch (Exception e) {
				break;
			}
		} // end of row loop

		return grayBitmap;
	}

	/**
	 * Used while there is no source bitmap.
	 */
	private void hideControls() {
		activity.findViewById(R.id.btn_ok).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.btn_rotate).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.togModeColorMesh).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.togModeMeshMask).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.tl1).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.hscroll).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.btn_reset).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.btn_undo).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.btn_redo).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.txtInfo).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.txtHistoryCount).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.txtButtonCount).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.tog_outline).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.tog_backgroud).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.btn_clean).setVisibility(View.INVISIBLE);
	}

	private void initView(Context ctx) {
		activity = (Activity) ctx;
		scaleDetector = new ScaleGestureDetector(ctx, new ZoomScaleListener());
	}

	/**
	 * Runs on the first draw with a bitmap and on each auto-convert step. It needs viewWidth and
	 * viewHeight, which onDraw sets before calling it.
	 */
	private void initPaints() {
		// An auto-convert step calls this again: the previous worker is quit, not left running.
		if (workerThread != null) {
			workerThread.quit();
		}
		workerThread = new HandlerThread("other");
		workerThread.start();
		renderHandler = new Handler(workerThread.getLooper());

		bitmapPaint = new Paint();

		bitmapPaint.setColor(Color.argb(255, 255,  0, 255));
		bitmapPaint.setAntiAlias(false);
		bitmapPaint.setFilterBitmap(false);


		// baseScale is taken from the original's fit.
		showProcessed = false;


		computeFit();
		baseScale = Math.min(viewWidth, viewHeight) / Math.min(scaledWidth, scaledHeight);
		zoomScale = baseScale;

		density= getResources().getDisplayMetrics().density;
		dpOffset = 70*density;

		outlinePaint = new Paint();
		outlinePaint.setColor(Color.argb(255, 255,  0, 255));
		outlinePaint.setAntiAlias(false);
		outlinePaint.setStyle(Paint.Style.STROKE);
		bindButtons();
	}


	/**
	 * Multiplies zoomScale by each step's factor and clamps it between baseScale and 30 *
	 * baseScale. onDraw then moves the image around the pinch center.
	 */
	private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override public boolean onScale(ScaleGestureDetector detector) {
			scaleTime = System.nanoTime();
			zoomScale *= detector.getScaleFactor();
			zoomScale = Math.max(minZoom*baseScale, Math.min(zoomScale, maxZoom*baseScale));
			invalidate();
			return true;
		}
	}


	/**
	 * Sends the pressed color to its nearest other palette color through removedColors. It also
	 * redirects earlier entries that pointed at it, so the single-lookup applyColorMap still
	 * works: with A to B already stored, removing B toward C turns that entry into A to C. The
	 * history snapshot is taken after the render.
	 */
	private void replaceWithNearest(View viewObj) {
		if (palette.size() <= 1) {
			return;
		}
		for (int index = 0; index < palette.size(); index++) {
			Button button = colorButtons.get(index);
			if (button == viewObj) {
				selectedIndex = index;
			}
		}
		// The distance is measured from the displayed color, but the map key is the quantized
		// color.
		int targetColor = palette.get(selectedIndex);
		if (changedColors.containsKey(targetColor)) {
			targetColor = changedColors.get(targetColor);
		}
		int newColor = findNearestColor(targetColor);
		removedColors.put(palette.get(selectedIndex), newColor);
		Iterator<Map.Entry<Integer, Integer>> it = removedColors.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Integer> entry = it.next();
			if (entry.getValue().intValue() == palette.get(selectedIndex).intValue()) {
				entry.setValue(newColor);
			}
		}
		redrawRequested = true;
		invalidateRequested = true;
		historyPending = true;
		startRender();
		Toast.makeText(activity, activity.getString(R.string.view_removed), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Marks the pressed color as changed to fully transparent, through the same path as the
	 * picker.
	 */
	private void makeTransparent(View viewObj) {
		if (palette.size() <= 1) {
			return;
		}
		for (int index = 0; index < palette.size(); index++) {
			Button button = colorButtons.get(index);
			if (button == viewObj) {
				selectedIndex = index;
			}
		}
		pickedColor = Color.argb(0, 0, 0, 0);
		applyPickedColor();
	}


	/**
	 * The color buttons in palette order, rebuilt by buildColorButtons.
	 */
	ArrayList<PushButton> colorButtons;

	/**
	 * Quantizes the crop to colorCount colors with one ColorQuantizer pass, then stores the mapped
	 * pixels in a new ARGB_8888 processedBitmap.
	 */
	private void reduceColors(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		ColorQuantizer cq = new ColorQuantizer(pixels, colorCount);

		final int quality = 1;
		for (int i = 0; i < quality; i++) {
			cq.quantize();
		}
		cq.mapPixels(pixels);

		processedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		processedBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}


	/**
	 * Maps the crosshair square back onto originalBitmap as fractions of the zoomed size. Example:
	 * a 1080x1920 view, scaled width 3240 and pendingZoom 1/3 give a 1080-wide image; with imageX
	 * and panOffsetX at 0, sx is 0 and ex is 1, the full width. The clamped box is cut to a square
	 * and scaled to pixelSize without filtering, so each output pixel copies one source pixel.
	 * computeFit must have run with showProcessed false, so scaledWidth and scaledHeight belong to
	 * the original.
	 */
	private void cropToPixelSize(Bitmap bitmap) {
		float squareSide = Math.min(viewHeight, viewWidth);
		float x = viewWidth / 2.0f;
		float half = squareSide / 2.0f;
		float y = viewHeight / 2.0f;
		float sizeX0 = scaledWidth * pendingZoom;
		float sizeY0 = scaledHeight * pendingZoom;
		float sx = (-imageX + (x - half) - panOffsetX) / sizeX0;
		float sy = (-imageY + (y - half) - panOffsetY) / sizeY0;
		float ex = (-imageX + (x + half) - panOffsetX) / sizeX0;
		float ey = (-imageY + (y + half) - panOffsetY) / sizeY0;
		int left = (int) Math.floor(bitmap.getWidth() * sx);
		int top = (int) Math.floor(bitmap.getHeight() * sy);
		int right = (int) Math.ceil(bitmap.getWidth() * ex);
		int bottom = (int) Math.ceil(bitmap.getHeight() * ey);

		left = Math.max(left, 0);
		top = Math.max(top, 0);
		right = Math.min(right, bitmap.getWidth());
		int cropHeight = Math.min(bottom, bitmap.getHeight()) - top;
		// 正方形に切り出す
		int cropSize = Math.min(right - left, cropHeight);
		processedBitmap = Bitmap.createBitmap(bitmap, left, top, cropSize, Math.min(cropSize, cropHeight));

		processedBitmap = Bitmap.createScaledBitmap(processedBitmap, pixelSize, pixelSize, false);
	}

	/**
	 * The dialog size is 40% of the view's shorter side, so 1080 gives 432. The starting color is
	 * the quantized palette color, not a changed one.
	 */
	private void showColorPicker() {
		// The dialog reports its starting color on opening, so confirming without moving a slider
		// keeps the color.
		pickedColor = -1;
		int dialogSize = (int)(getWidth()/2.5);
		if( getHeight() < getWidth() ) {
			dialogSize = (int)(getHeight()/2.5);
		}

		ColorPickerDialog colorPickerDialog = new ColorPickerDialog(activity, new ColorPickerDialog.ColorPickListener()
		{
			@Override
			public void onColorPicked(int pickedColor)
			{
				Zoom_preview.this.pickedColor = pickedColor;
			}
		}, palette.get(selectedIndex), dialogSize)
		{
			@Override
			public void onConfirm()
			{
				applyPickedColor();
			}
		};
		colorPickerDialog.show();
	}

	/**
	 * Records the pick against the quantized palette color unless the two are equal, and redirects
	 * map entries that pointed at that color, as replaceWithNearest does. It then renders and
	 * takes a snapshot.
	 */
	private void applyPickedColor(){
		if ( palette.get(selectedIndex) != pickedColor ) {
			changedColors.put(palette.get(selectedIndex), pickedColor);
			Iterator<Map.Entry<Integer, Integer>> it = changedColors.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, Integer> entry = it.next();
				if (entry.getValue() == (int)(palette.get(selectedIndex))) {
					entry.setValue(pickedColor);
				}
			}
			redrawRequested = true;
			invalidateRequested = true;
			historyPending = true;
			startRender();
		}
	}
	/**
	 * Settings dialog for the non-dot clean. The radios start at the current values, and each
	 * listener identifies the choice by comparing the button's text with string resources. The
	 * start button targets the darkest color, with dot and hole modes off.
	 */
	private void showDenoiseDialog() {
		final AnchoredPopup popup = new AnchoredPopup(activity);
		final View customView = activity.getLayoutInflater().inflate(R.layout.popup_denoise, null);

		Button btn = (Button) customView.findViewById(R.id.btnReset);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}
				clearOverrides(true);
				redrawRequested = true;
				invalidateRequested = true;
				startRender();

				lumpConnect = 4;
				monoConnect = 4;
				colorMode = -1;
				smallNoiseSize = 10;
				dotRemoveSize = -1;
				holeRemoveSize = -1;
				useLastClicked = false;
			}
		});


		btn = (Button) customView.findViewById(R.id.btnDenoise);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}
				if (busy) {
					return;
				}
				cleanApplied = true;
				dotRemoveSize = -Math.abs(dotRemoveSize);
				holeRemoveSize = -Math.abs(holeRemoveSize);
				useLastClicked = false;
				startCleanTask();
			}
		});

		RadioGroup radioGroup = (RadioGroup) customView.findViewById(R.id.radg_01noise_lump_detection);
		if (lumpConnect == 4) {
			radioGroup.check(R.id.rad_01noise_lump_detection_4_direction);
		}
		if (lumpConnect == 8) {
			radioGroup.check(R.id.rad_01noise_lump_detection_8_direction);
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) customView.findViewById(checkedId);
				if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_01noise_lump_detection_4))) {
					lumpConnect = 4;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_01noise_lump_detection_8))) {
					lumpConnect = 8;
				}
			}
		});
		radioGroup = (RadioGroup) customView.findViewById(R.id.radg_02mono_noise_lump_detection);
		if (monoConnect == 4) {
			radioGroup.check(R.id.rad_02mono_noise_lump_detection_4_direction);
		}
		if (monoConnect == 8) {
			radioGroup.check(R.id.rad_02mono_noise_lump_detection_8_direction);
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) customView.findViewById(checkedId);
				if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_02mono_noise_lump_detection_4))) {
					monoConnect = 4;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_02mono_noise_lump_detection_8))) {
					monoConnect = 8;
				}
			}
		});
		radioGroup = (RadioGroup) customView.findViewById(R.id.radg_03noise_color_to);
		if (colorMode == -1) {
			radioGroup.check(R.id.rad_03noise_color_to_lump_major_color);
		}
		if (colorMode == 4) {
			radioGroup.check(R.id.rad_03noise_color_to_4surround_major_color);
		}
		if (colorMode == 8) {
			radioGroup.check(R.id.rad_03noise_color_to_8surround_major_color);
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) customView.findViewById(checkedId);

				if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_03noise_color_to_lump_major_color))) {
					colorMode = -1;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_03noise_color_to_4surround_major_color))) {
					colorMode = 4;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_03noise_color_to_8surround_major_color))) {
					colorMode = 8;
				}
			}
		});
		radioGroup = (RadioGroup) customView.findViewById(R.id.radg_04small_noise_size);
		if (smallNoiseSize == 3) {
			radioGroup.check(R.id.rad_04small_noise_size_3);
		}
		if (smallNoiseSize == 5) {
			radioGroup.check(R.id.rad_04small_noise_size_5);
		}
		if (smallNoiseSize == 10) {
			radioGroup.check(R.id.rad_04small_noise_size_10);
		}
		if (smallNoiseSize == 20) {
			radioGroup.check(R.id.rad_04small_noise_size_20);
		}
		if (smallNoiseSize == 30) {
			radioGroup.check(R.id.rad_04small_noise_size_30);
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) customView.findViewById(checkedId);

				if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_3))) {
					smallNoiseSize = 3;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_5))) {
					smallNoiseSize = 5;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_10))) {
					smallNoiseSize = 10;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_20))) {
					smallNoiseSize = 20;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_04small_noise_size_30))) {
					smallNoiseSize = 30;
				}
			}
		});


		popup.setContentView(customView);

		popup.setGravity(Gravity.CENTER);
		popup.setPortraitHeightRatio(-1);
		popup.showAt(R.id.rlRoot);

		popup.setFocusable(true);
	}

	/**
	 * Settings dialog for dot and hole removal. The two start buttons differ only in the signs
	 * they set: remove dots makes dotRemoveSize positive and holeRemoveSize negative, and remove
	 * holes does the reverse. With the defaults of -1, remove dots removes single pixels.
	 */
	private void showDenoise2Dialog() {
		final AnchoredPopup popup = new AnchoredPopup(activity);
		final View customView = activity.getLayoutInflater().inflate(R.layout.popup_denoise2, null);

		Button btn = (Button) customView.findViewById(R.id.btnReset);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}
				clearOverrides(true);
				redrawRequested = true;
				invalidateRequested = true;
				startRender();
				lumpConnect = 4;
				monoConnect = 4;
				colorMode = -1;
				smallNoiseSize = 10;
				dotRemoveSize = -1;
				holeRemoveSize = -1;
				useLastClicked = false;
			}
		});


		btn = (Button) customView.findViewById(R.id.btnRemoveDots);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}
				if (busy) {
					return;
				}
				cleanApplied = true;
				dotRemoveSize = Math.abs(dotRemoveSize);
				holeRemoveSize = -Math.abs(holeRemoveSize);
				startCleanTask();
			}
		});
		btn = (Button) customView.findViewById(R.id.btnRemoveHoles);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (popup.getPopup().isShowing()) {
					popup.getPopup().dismiss();
				}
				if (busy) {
					return;
				}
				cleanApplied = true;
				dotRemoveSize = -Math.abs(dotRemoveSize);
				holeRemoveSize = Math.abs(holeRemoveSize);
				startCleanTask();
			}
		});
		RadioGroup radioGroup = (RadioGroup) customView.findViewById(R.id.radg_05remove_dots_color);
		final TextView lastClickedButton = (TextView) customView.findViewById(R.id.txt_05remove_dots_color_last_clicked_button);

		// The swatch needs the darkest color of the current result, so processedBitmap must exist.
		int[] pixels = new int[processedBitmap.getWidth() * processedBitmap.getHeight()];
		processedBitmap.getPixels(pixels, 0, processedBitmap.getWidth(), 0, 0, processedBitmap.getWidth(), processedBitmap.getHeight());
		final int darkColor = findDarkestColor(pixels, processedBitmap.getWidth(), processedBitmap.getHeight());
		if (useLastClicked == false) {
			radioGroup.check(R.id.rad_05remove_dots_color_darkest);
			lastClickedButton.setBackgroundColor(darkColor);
		}
		if (useLastClicked) {
			radioGroup.check(R.id.rad_05remove_dots_color_last_clicked_button);
			int currentColor = palette.get(selectedIndex);
			if ((changedColors != null) && changedColors.containsKey(currentColor)) {
				currentColor = changedColors.get(currentColor);
			}
			lastClickedButton.setBackgroundColor(currentColor);
		}
		RadioButton rad_05remove_dots_color_last_clicked_button = (RadioButton) customView.findViewById(R.id.rad_05remove_dots_color_last_clicked_button);
		rad_05remove_dots_color_last_clicked_button.setOnLongClickListener(new PreviewLongClickListener(this, lastClickedButton));

		if (selectedColors != null) {
			selectedColors.clear();
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (selectedColors != null) {
					selectedColors.clear();
				}
				RadioButton radioButton = (RadioButton) customView.findViewById(checkedId);
				if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_color_darkest))) {
					useLastClicked = false;
					lastClickedButton.setBackgroundColor(darkColor);
					lastClickedButton.setText("");
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_color_last_clicked_button))) {
					useLastClicked = true;
					int currentColor = palette.get(selectedIndex);
					if ((changedColors != null) && changedColors.containsKey(currentColor)) {
						currentColor = changedColors.get(currentColor);
					}
					lastClickedButton.setBackgroundColor(currentColor);
					lastClickedButton.setText("");
				}
			}
		});
		radioGroup = (RadioGroup) customView.findViewById(R.id.radg_05remove_dots);
		if (Math.abs(dotRemoveSize) == 1) {
			radioGroup.check(R.id.rad_05remove_dots_1);
		}
		if (Math.abs(dotRemoveSize) == 3) {
			radioGroup.check(R.id.rad_05remove_dots_3);
		}
		if (Math.abs(dotRemoveSize) == 5) {
			radioGroup.check(R.id.rad_05remove_dots_5);
		}
		if (Math.abs(dotRemoveSize) == 10) {
			radioGroup.check(R.id.rad_05remove_dots_10);
		}
		if (Math.abs(dotRemoveSize) == 20) {
			radioGroup.check(R.id.rad_05remove_dots_20);
		}
		if (Math.abs(dotRemoveSize) == 30) {
			radioGroup.check(R.id.rad_05remove_dots_30);
		}
		// With developer tools, the 30 option stores 300000, so it is also shown checked for that
		// value.
		if (AdPolicy.isDevToolsEnabled()) {
			if (Math.abs(dotRemoveSize) == 300000) {
				radioGroup.check(R.id.rad_05remove_dots_30);
			}
		}

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) customView.findViewById(checkedId);
				if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_1))) {
					dotRemoveSize = 1;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_3))) {
					dotRemoveSize = 3;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_5))) {
					dotRemoveSize = 5;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_10))) {
					dotRemoveSize = 10;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_20))) {
					dotRemoveSize = 20;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_05remove_dots_30))) {
					// 300000 exceeds the 102400 pixels of a 320x320 grid, so every part of the
					// selected color qualifies.
					if (AdPolicy.isDevToolsEnabled()) {
						dotRemoveSize = 300000;
					}
					else {
						dotRemoveSize = 30;
					}
				}
			}
		});
		radioGroup = (RadioGroup) customView.findViewById(R.id.radg_06remove_holes);
		if (Math.abs(holeRemoveSize) == 1) {
			radioGroup.check(R.id.rad_06remove_holes_1);
		}
		if (Math.abs(holeRemoveSize) == 3) {
			radioGroup.check(R.id.rad_06remove_holes_3);
		}
		if (Math.abs(holeRemoveSize) == 5) {
			radioGroup.check(R.id.rad_06remove_holes_5);
		}
		if (Math.abs(holeRemoveSize) == 10) {
			radioGroup.check(R.id.rad_06remove_holes_10);
		}
		if (Math.abs(holeRemoveSize) == 20) {
			radioGroup.check(R.id.rad_06remove_holes_20);
		}
		if (Math.abs(holeRemoveSize) == 30) {
			radioGroup.check(R.id.rad_06remove_holes_30);
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) customView.findViewById(checkedId);
				if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_1))) {
					holeRemoveSize = 1;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_3))) {
					holeRemoveSize = 3;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_5))) {
					holeRemoveSize = 5;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_10))) {
					holeRemoveSize = 10;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_20))) {
					holeRemoveSize = 20;
				} else if (radioButton.getText().equals(activity.getString(R.string.view_popup_denoise_06remove_holes_30))) {
					holeRemoveSize = 30;
				}
			}
		});

		popup.setContentView(customView);
		popup.setGravity(Gravity.CENTER);
		popup.setPortraitHeightRatio(-1);
		popup.showAt(R.id.rlRoot);

		popup.setFocusable(true);
	}
	// 近い色同士をまとめて色数を減らす
	private void mergeNearColors() {
		int rr2;
		int gg2;
		int bb2;
		int i,j;
		boolean closeFound;
		for(int c=0; c<100; c++) {
			int sizeBefore = palette.size();
			for(i = 0; i < palette.size()-1 && palette.size() >= 3; i++){
				int col1 = palette.get(i);
				if (changedColors.containsKey(col1)) {
					col1 = changedColors.get(col1);
				}
				int rr1 = ((col1 >> 16) & 0xFF);
				int gg1 = ((col1 >>  8) & 0xFF);
				int bb1 = (col1 & 0xFF);
				closeFound = false;
				int col2 = 0;
				for (j = 0; j < palette.size(); j++) {
					if (i == j) {
						continue;
					}
					col2 = palette.get(j);
					if (changedColors.containsKey(col2)) {
						col2 = changedColors.get(col2);
					}
					rr2 = ((col2 >> 16) & 0xFF);
					gg2 = ((col2 >> 8) & 0xFF);
					bb2 = (col2 & 0xFF);
					if( ((rr1-rr2)*(rr1-rr2)<100) && ((gg1-gg2)*(gg1-gg2)<100) && ((bb1-bb2)*(bb1-bb2)<100) ){
						closeFound = true;
						break;
					}
				}
				if (closeFound) {
					selectedIndex = j;
					int newColor = findNearestColor(col2);
					removedColors.put(palette.get(selectedIndex), newColor);
					Iterator<Map.Entry<Integer, Integer>> it = removedColors.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<Integer, Integer> entry = it.next();
						if (entry.getValue().intValue() == palette.get(selectedIndex).intValue()) {
							entry.setValue(newColor);
						}
					}
					redrawRequested = true;
					invalidateRequested = true;
					historyPending = true;
					showProcessed = false;
					computeFit();
					cropToPixelSize(originalBitmap);
					reduceColors(processedBitmap);
					if (removedColors != null && !removedColors.isEmpty()) {
						applyColorMap(processedBitmap, removedColors);
					}
					if (showOutline) {
						detectOutline(processedBitmap);
						paintEdgesBlack(processedBitmap);
					}
					if (removeBackground) {
						detectBackground(processedBitmap);
						clearBackgroundPixels(processedBitmap);
					}
					if (meshMode == false) {
						buildPalette(processedBitmap);

					}
					if (changedColors != null && !changedColors.isEmpty()) {
						applyColorMap(processedBitmap, changedColors);
					}
					if (cleanApplied) {
						applyOverrides(processedBitmap);
					}
					if (meshMode) {
						processedBitmap = toGrayscale(processedBitmap);
					}
					showProcessed = true;
					computeFit();
					// Follows the same rule as pushHistory, written inline. pushHistory would also
					// call updateHistoryUi, which changes views.
					if (historyPending) {
						if (historyIndex == historyChanged.size()) {
							historyChanged.add(new HashMap<Integer, Integer>(changedColors));
							historyRemoved.add(new HashMap<Integer, Integer>(removedColors));
							final int MAX_HISTORY = 150;
							if (MAX_HISTORY < historyChanged.size()) {
								historyChanged.remove(0);
								historyRemoved.remove(0);
							} else {
								historyIndex++;
							}
						} else {
							historyChanged.set(historyIndex, new HashMap<Integer, Integer>(changedColors));
							historyRemoved.set(historyIndex, new HashMap<Integer, Integer>(removedColors));
							historyIndex++;
							int size = historyChanged.size();
							for (int index = historyIndex; index < size; index++) {
								historyChanged.remove(historyIndex);
								historyRemoved.remove(historyIndex);
							}
						}
					}
					busy = false;
					redrawRequested = false;
					invalidateRequested = false;
					historyPending = false;


					// Together with the loop's i++, this restarts the scan at 0 on the rebuilt
					// palette.
					i = -1;
				}
			}
			if (sizeBefore == palette.size()) {
				break;
			}
		}
	}


	/**
	 * historyIndex can go down to 0. That still returns true, but restoreHistory then leaves
	 * the maps as they are.
	 */
	public boolean undo() {
		boolean undone = false;
		if (0 < historyIndex) {
			historyIndex--;
			restoreHistory();
			undone = true;
		}
		return undone;
	}
	/**
	 * Moves forward one snapshot and loads it. Returns false when already at the newest.
	 */
	public boolean redo() {
		boolean redone = false;
		if (historyIndex < historyChanged.size()) {
			historyIndex++;
			restoreHistory();
			redone = true;
		}
		return redone;
	}
	/**
	 * Invalidates everything that depends on the crop. -1 matches none of the button sizes, so
	 * borders and overrides are rebuilt. The outline and background flags and the mask are
	 * cleared, and the activity resets its own mask.
	 */
	public void clearForNewEdit() {
		bgCachedPixelSize = -1;
		denoiseCachedPixelSize = -1;
		removeBackground = false;
		showOutline = false;

		coloredMask = null;
		((CameraFolderActivity)(activity)).resetMask();
	}
	/**
	 * autoSaveMode decides whether OK saves the current auto-convert entry. cleanAfterRender makes
	 * the next render start a clean when it finishes.
	 */
	private boolean autoSaveMode = true;
	private boolean cleanAfterRender = false;
	/**
	 * Crops and converts to grayscale synchronously, without quantizing, and stores the result as
	 * processedBitmap.
	 */
	public Bitmap getGrayscaleCrop() {
		showProcessed = false;
		computeFit();
		cropToPixelSize(originalBitmap);
		this.processedBitmap = toGrayscale(processedBitmap);
		return processedBitmap;
	}
	public boolean isMeshMode() {
		return meshMode;
	}
	public boolean isBusy() {
		return busy;
	}
	/**
	 * Distance from the top of the view to the crosshair's outer black line. A 1080x1920 view
	 * gives 960 - 539 - 1 = 420.
	 */
	public int getPaddingY() {
		int h = getHeight();
		int w = getWidth();
		int v = Math.min(h, w);
		return (h / 2) - (v / 2 - 1) - 1;
	}
	/**
	 * Frees both bitmaps and sets them to null. After that, onDraw hides the controls and
	 * startRender refuses to run.
	 */
	public void recycleBitmaps() {
		if (originalBitmap != null) {
			originalBitmap.recycle();
			originalBitmap = null;
		}
		if (processedBitmap != null) {
			processedBitmap.recycle();
			processedBitmap = null;
		}
	}
	/**
	 * For content URIs, it asks the resolver for the display name. Otherwise, or when no name is
	 * found, it returns the last path segment, so "/a/b/cat.png" gives "cat.png".
	 */
	public String getFileName(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	@Override public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// The hardware layer is requested once, on API levels above 10.
		if (!layerSet)
		{
			layerSet = true;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		viewWidth = getWidth();
		viewHeight= getHeight();

		if (originalBitmap == null)
		{
			hideControls();
			return;
		}
		// This is the first draw with a bitmap, so the view now has the size that initPaints
		// needs.
		if (bitmapPaint == null)
			initPaints();


		// While the crop is being chosen, the zoom is applied around the pinch center. The offset
		// from the image corner to that point is divided by the old displayed size and multiplied
		// by the new one. Example: with the center at 540, imageX 0, no pan, and a width of 1080
		// at pendingZoom and 2160 at zoomScale, the offset 540 becomes 1080 and imageX becomes
		// -540, which keeps the image's midpoint under the fingers.
		if (!showProcessed)
		{
			zoomScale = Math.max(minZoom*baseScale, Math.min(zoomScale, maxZoom*baseScale));
			pendingZoom = Math.max(minZoom*baseScale, Math.min(pendingZoom, maxZoom*baseScale));

			// ピンチ中心を基準にズーム後の画像位置を求める
			float oX, oY;
			oX = pinchCenterX-imageX;
			oY = pinchCenterY-imageY;
			oX -= panX;
			oY -= panY;
			oX = oX / (scaledWidth * pendingZoom);
			oY = oY / (scaledHeight * pendingZoom);
			oX = oX * (scaledWidth * zoomScale);
			oY = oY * (scaledHeight * zoomScale);


			oX = oX + panX;
			oY = oY + panY;

			imageX = pinchCenterX / viewWidth * viewWidth - oX;
			imageY = viewHeight * (pinchCenterY / viewHeight) - oY;
			panOffsetX = panX;
			panOffsetY = panY;
			centerOffsetX = Math.max((viewWidth - scaledWidth * zoomScale) / 2.0f, 0.0f);
			// The pan is clamped so the image keeps covering the crosshair square. Its left edge
			// may not move right of offsetX, and its right edge may not move left of the square's
			// right side, or of the centering margin when the image is narrower. On a 1080x1920
			// view, offsetX is 0 and offsetY is 420.
			float offsetX = (viewWidth - Math.min(viewWidth, viewHeight)) / 2.0f;
			if (0 < panX + imageX - offsetX) panOffsetX = - imageX + offsetX;								// 左端
			if (imageX + panX + (scaledWidth * zoomScale) < viewWidth - Math.max(centerOffsetX, offsetX)  ) panOffsetX = viewWidth - imageX - scaledWidth * zoomScale  - Math.max(centerOffsetX, offsetX); // 右端

			centerOffsetY = Math.max((viewHeight - scaledHeight * zoomScale) / 2.0f, 0.0f);
			float offsetY = (viewHeight - Math.min(viewWidth, viewHeight)) / 2.0f;
			// With dpOffset at 0, the top clamp uses offsetY alone.
			dpOffset = 0;
			if (0				< imageY + panY - Math.max(0.0f, offsetY)) panOffsetY = - imageY +  Math.max(dpOffset, offsetY);    // 上端
			if (imageY + panY + (scaledHeight * zoomScale) < viewHeight - Math.max(centerOffsetY, offsetY) ) panOffsetY = viewHeight - imageY - scaledHeight * zoomScale - Math.max(centerOffsetY, offsetY); // 下端
			// pendingZoom catches up with zoomScale here, and cropToPixelSize reads it for the crop.
			pendingZoom = zoomScale;
		}
		canvas.save();
		// The result is drawn at baseScale, so its short side equals the view's short side, and is
		// shifted into the crop square. On a 1080x1920 view fitH is 1080, cenPaddingY is 420, and
		// ly = 1920 - 1080 - 420 = 420, so the result spans 420 to 1500, where the crosshair was.
		if (showProcessed) {
			float fitW = scaledWidth * baseScale;
			float fitH = scaledHeight * baseScale;
			float cenPaddingX = Math.max((viewWidth - fitW) / 2.0f, 0.0f);
			float marginX = (viewWidth - Math.min(viewWidth, viewHeight)) / 2.0f;
			float cenPaddingY = Math.max((viewHeight - fitH) / 2.0f, 0.0f);
			float marginY = (viewHeight - Math.min(viewWidth, viewHeight)) / 2.0f;
			float lx = (0 < -marginX) ? marginX : 0.0f;
			if (fitW < viewWidth - Math.max(cenPaddingX, marginX)) {
				lx = viewWidth - fitW - Math.max(cenPaddingX, marginX);
			}
			float ly = (0 < -marginY) ? marginY : 0.0f;
			if (fitH < viewHeight - Math.max(cenPaddingY, marginY)) {
				ly = viewHeight - fitH - Math.max(cenPaddingY, marginY);
			}
			canvas.translate(0, 0);
			canvas.scale(baseScale, baseScale);
			canvas.translate(lx / baseScale, ly / baseScale);
		} else {
			// The pan is divided by zoomScale because it is applied after the scale but is
			// measured in screen pixels.
			canvas.translate(imageX, imageY);
			canvas.scale(zoomScale, zoomScale);
			canvas.translate(panOffsetX / zoomScale, panOffsetY / zoomScale);
		}

		if ((!showProcessed) && (originalBitmap != null) && (dstRectOriginal != null))
		{
			canvas.drawBitmap(originalBitmap, srcRectOriginal, dstRectOriginal, bitmapPaint);
		}

		if (( showProcessed) && (processedBitmap != null) && (dstRectProcessed != null))
		{
			canvas.drawBitmap(processedBitmap, srcRectProcessed, dstRectProcessed, bitmapPaint);
		}
		canvas.restore();
		// The crosshair is drawn only while the crop is being chosen.
		if( showProcessed == false ) {
			drawCrosshair(canvas);
		}
	}



	/**
	 * The back key is ignored while busy. Otherwise the bitmaps are freed and the activity closes.
	 * Both paths return false.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (busy){
				return false;
			}

			recycleBitmaps();
			activity.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Removes queued tasks and quits the worker thread; a task already running there finishes
	 * first. startWorkerThread starts a new worker when the screen resumes.
	 */
	public void stopTasks() {
		renderHandler.removeCallbacks(renderTask);
		renderHandler.removeCallbacks(cleanTask);
		if (activity != null  && !activity.isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		if( workerThread != null ){
			workerThread.quit();
			workerThread = null;
		}
		// busy is cleared so the screen accepts work again after it resumes.
		busy = false;
	}

	/**
	 * Starts a new worker after stopTasks. Before the first draw there is none: initPaints starts
	 * the first one.
	 */
	public void startWorkerThread() {
		if (bitmapPaint != null && workerThread == null) {
			workerThread = new HandlerThread("other");
			workerThread.start();
			renderHandler = new Handler(workerThread.getLooper());
		}
	}

	/**
	 * Every touch event, including one refused while busy, empties colorOverrides and clears
	 * cleanApplied first.
	 */
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		clearOverrides(true);
		if (busy) {
			return true;
		}


		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			zoomBeforeTouch = zoomScale;
			System.nanoTime();
			multiTouch = false;
			touchMode = MODE_NONE;
			panX = panOffsetX;
			panY = panOffsetY;
			savedPanX = panX;
			savedPanY = panY;
			// Subtracting the saved pan makes the later panX equal that pan plus the finger's
			// movement. A saved pan of 100 and a touch at 500 give a start of 400, and a finger at
			// 530 then gives panX 130.
			touchStartX = event.getX() - savedPanX;
			touchStartY = event.getY() - savedPanY;

			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger switches back to the original view for zooming.
			if (showProcessed) {
				showProcessed = false;
				computeFit();
			}
			multiTouch = true;
			touchMode = MODE_ZOOM;
			pinchCenterX = (event.getX(0)+event.getX(1))/2;
			pinchCenterY = (event.getY(0)+event.getY(1))/2;
			break;

		case MotionEvent.ACTION_POINTER_UP:
			touchMode = MODE_NONE;
			break;

		case MotionEvent.ACTION_MOVE:
			// Moving on the result returns to the crop view. In mesh mode this only refits; in
			// color mode it flips the toggle to mesh and renders the mesh view.
			if (showProcessed) {
				showProcessed = false;
				if (meshMode) {
					computeFit();
				}
				else {
					((ToggleButton) activity.findViewById(R.id.togModeColorMesh)).toggle();
					meshMode = true;
					updateControlVisibility(meshMode);
					startRender();
				}
			}
			if (!multiTouch) {

				touchMode = MODE_DRAG;
				panX = event.getX() - touchStartX;
				panY = event.getY() - touchStartY;
				// The drag distance from the touch start. Any nonzero distance counts as a drag.
				dragDistance = Math.sqrt(Math.pow(event.getX() - (touchStartX + savedPanX), 2) + Math.pow(event.getY() - (touchStartY + savedPanY), 2));
				if (0<dragDistance) dragged=true;
			}
			break;

		case MotionEvent.ACTION_UP:
			// A drag or a zoom changed the crop, so the mask and the cached borders and overrides
			// are invalidated.
			if (dragged || zoomBeforeTouch != zoomScale) {
				clearForNewEdit();
			}
			touchMode = MODE_NONE;
			dragged = false;
			savedPanX = panX;
			savedPanY = panY;
			break;
		}

		// Every event reaches the scale detector, whatever the touch mode.
		scaleDetector.onTouchEvent(event);
		if (touchMode == MODE_DRAG &&dragged || touchMode == MODE_ZOOM)
		{
			invalidate();
		}
		return true;
	}
	/**
	 * Copies the pixelSize by pixelSize corner of mask, in the same index order that
	 * floodFillRegions reads as [x][y]. mask must be at least that large in both dimensions. The
	 * call is ignored when there is no source bitmap or no mask.
	 */
	public void setColoredMask(boolean[][] mask) {
		if (originalBitmap == null || mask == null) {
			return;
		}
		int size = pixelSize;
		coloredMask = new boolean[size][size];
		for (int i = 0; i < pixelSize; i++) {
			for (int j = 0; j < pixelSize; j++) {
				coloredMask[j][i] = mask[j][i];
			}
		}
	}
	/**
	 * Stores the source and enters mesh mode, with the mode, outline, background and clean
	 * controls hidden. It does not render, and renderTask makes the mode toggle visible again.
	 */
	public void setSourceBitmap(Bitmap src) {
		originalBitmap = src;
		meshMode = true;
		updateControlVisibility(meshMode);
		activity.findViewById(R.id.togModeColorMesh).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.togModeMeshMask).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.tog_outline).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.tog_backgroud).setVisibility(View.INVISIBLE);
		activity.findViewById(R.id.btn_clean).setVisibility(View.INVISIBLE);
		return;
	}
}
