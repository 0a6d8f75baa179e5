package com.galratix.galratixLib.ColorNo33.galratixGridView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * A square grid cell. A pixel figure is drawn one cell per pixel without smoothing: the coloured
 * progress over the figure in grey (the line art), or the whole figure once completed, with its
 * size as a label. A panel picture is drawn as it is.
 */
public class ImageView2 extends ImageView {
	public boolean showLineart = true;
	public boolean showScaleLabel = true;

	private Bitmap figure;
	private Bitmap progress;
	private boolean completed;
	private boolean pixelArt;
	private final Paint pixelPaint = new Paint();
	/**
	 * Smoothing is for panel pictures only; pixelPaint has no filter, so scaled pixels keep hard
	 * edges.
	 */
	private final Paint smoothPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ImageView2(Context context) {
		this(context, null);
	}

	public ImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		ColorMatrix gray = new ColorMatrix();
		gray.setSaturation(0);
		linePaint.setColorFilter(new ColorMatrixColorFilter(gray));
		// An alpha of 90 out of 255 draws the grey line art at about 35% under the progress.
		linePaint.setAlpha(90);
		labelPaint.setColor(0xFF616161);
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		// 12 dp: at density 2 this is 24 px.
		labelPaint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * figure: the picture; progress: the coloured cells so far (or null); completed draws the
	 * figure in full colour; pixelArt draws without smoothing and with the size label.
	 */
	public void setFigure(Bitmap figure, Bitmap progress, boolean completed, boolean pixelArt) {
		this.figure = figure;
		this.progress = progress;
		this.completed = completed;
		this.pixelArt = pixelArt;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height follows the width and the height spec is ignored, so cells are square.
		int size = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (figure == null || figure.isRecycled()) return;
		int w = getWidth(), h = getHeight();
		// The figure fits the cell and is centred. A 32x16 figure in a 300x300 cell gets scale
		// 9.375, a 300x150 size and dst (0, 75, 300, 225).
		float scale = Math.min((float) w / figure.getWidth(), (float) h / figure.getHeight());
		int dw = (int) (figure.getWidth() * scale), dh = (int) (figure.getHeight() * scale);
		Rect dst = new Rect((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
		if (!pixelArt) {
			canvas.drawBitmap(figure, null, dst, smoothPaint);
			return;
		}
		if (completed) {
			canvas.drawBitmap(figure, null, dst, pixelPaint);
		} else {
			// The line art goes down first so the coloured progress covers it.
			if (showLineart) canvas.drawBitmap(figure, null, dst, linePaint);
			if (progress != null && !progress.isRecycled()) canvas.drawBitmap(progress, null, dst, pixelPaint);
		}
		if (showScaleLabel) {
			// Right-aligned, with its baseline 4 px in from the lower right corner.
			canvas.drawText(figure.getWidth() + "x" + figure.getHeight(), w - 4, h - 4, labelPaint);
		}
	}

	/**
	 * Writes what the view shows (its background included) as a PNG; false when nothing could be
	 * written.
	 */
	public boolean saveToFile(String path) {
		// An unmeasured view is drawn as a 480x480 square.
		int w = getWidth() > 0 ? getWidth() : 480;
		int h = getHeight() > 0 ? getHeight() : w;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		try {
			// Lays out an unmeasured view so draw has a size to work with.
			if (getWidth() <= 0) layout(0, 0, w, h);
			draw(new Canvas(bitmap));
			File file = new File(path);
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
			os.close();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// The bitmap is only a drawing surface and is recycled once compressed, or after a
			// failure.
			bitmap.recycle();
		}
	}
}
