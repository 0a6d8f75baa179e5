package com.galratix.galratixLib.ColorNo33.galratixGridView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.BitmapSaver;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberData;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberFeatures;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.CompletedFigures;
import com.galratix.galratixLib.ColorNo33.ondemand.PixelPackLoader;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The picture grid of one page. Adapter positions 0 and 1 are empty spacers as high as the toolbar
 * and tabs that lie over the grid (one row of a two-column grid); picture i sits at position i + 2.
 * The click hooks get the picture's index in the list.
 */
public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Two spacers fill one row only while the grid has two columns.
	 */
	private static final int HEADER_COUNT = 2;
	private final Activity activity;
	private final int layoutId;
	private final ArrayList<GridItem> items;
	private final boolean svgMode;
	private View toolbar;
	private View tabs;

	public GridAdapter(Activity activity, int layoutId, ArrayList<GridItem> items) {
		this.activity = activity;
		this.layoutId = layoutId;
		this.items = items;
		// Read once, so a change of layout setting takes effect only with a new adapter.
		this.svgMode = ColorByNumberFeatures.useSvgLayout(activity);
	}

	public void onItemClick(View v, int position) {
	}

	public void onItemLongClick(View v, int position) {
	}

	/**
	 * The spacers follow the height of these views; they are re-bound whenever the toolbar is laid
	 * out at another height.
	 */
	public void attachToolbar(View toolbar, View tabs) {
		this.toolbar = toolbar;
		this.tabs = tabs;
		// Without a toolbar nothing rebinds the spacers, and their height comes from the tabs
		// alone.
		if (toolbar == null) return;
		toolbar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				// Only a change of height rebinds. The post defers the notify, since RecyclerView
				// refuses change notices during a layout pass.
				if (b - t != ob - ot) {
					v.post(new Runnable() {
						public void run() {
							notifyItemRangeChanged(0, HEADER_COUNT);
						}
					});
				}
			}
		});
	}

	public void removeItem(int position) {
		items.remove(position);
		// List index i sits at adapter position i + 2.
		notifyItemRemoved(position + HEADER_COUNT);
	}

	/** Redraws every picture, for example after its colour data was reset. */
	public void refresh() {
		notifyDataSetChanged();
	}

	/** A copy of the bitmap drawn over white; null for null. */
	public static Bitmap withWhiteBackground(Bitmap bitmap) {
		if (bitmap == null) return null;
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bitmap, 0, 0, null);
		return out;
	}

	@Override
	public int getItemCount() {
		return items.size() + HEADER_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return position < HEADER_COUNT ? 0 : 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		if (viewType == 0) {
			view = new View(activity);
			// Zero high until bound, when it takes the toolbar and tab height.
			view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		} else {
			view = LayoutInflater.from(activity).inflate(layoutId, parent, false);
		}
		return new RecyclerView.ViewHolder(view) {
		};
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		if (position < HEADER_COUNT) {
			// Heights are read at bind time; before the toolbar is laid out this is 0, and the
			// layout listener rebinds later.
			int height = (toolbar == null ? 0 : toolbar.getHeight()) + (tabs == null ? 0 : tabs.getHeight());
			holder.itemView.getLayoutParams().height = height;
			holder.itemView.requestLayout();
			return;
		}
		GridItem item = items.get(position - HEADER_COUNT);
		// The root view of layoutId has to be an ImageView2.
		ImageView2 imageView = (ImageView2) holder.itemView;
		if (svgMode) {
			boolean bitonal = ColorByNumberData.getBitonalNames().contains(item.name);
			// Panel pictures get no progress layer; with pixelArt false the completed flag does
			// not change the drawing.
			imageView.setFigure(ColorByNumberFeatures.renderSvg(item.name + ".svg", activity, false, 240, true, bitonal), null, true, false);
		} else {
			Bitmap figure = loadFigure(item);
			// comp.txt is read from storage on every bind.
			boolean completed = CompletedFigures.getCompleted().contains(item.name);
			Bitmap progress = null;
			File saved = new File(AppUtils.getStoragePath() + "fig/" + item.name + ".png");
			if (figure != null && !completed && saved.exists()) {
				progress = BitmapFactory.decodeFile(saved.getAbsolutePath());
				// Saved progress is shown only at the figure's exact size. A 32x32 figure with a
				// 64x64 saved file shows no progress.
				if (progress != null && (progress.getWidth() != figure.getWidth() || progress.getHeight() != figure.getHeight())) {
					progress = null;
				}
			}
			imageView.setFigure(figure, progress, completed, true);
		}
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time, so it follows later removals. NO_POSITION
				// (-1) and the spacers give a negative index and are skipped.
				int p = holder.getAdapterPosition() - HEADER_COUNT;
				if (0 <= p) onItemClick(v, p);
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int p = holder.getAdapterPosition() - HEADER_COUNT;
				if (0 <= p) onItemLongClick(v, p);
				// Consuming the long press keeps the plain click from firing after it.
				return true;
			}
		});
	}

	/**
	 * The figure by its id (see Zoom_view.setupFigure): a drawable, a file (-1), a user picture
	 * (-2), a pack figure (-5), or a bundled figure (-4) as PNG, else rendered from its SVG.
	 */
	private Bitmap loadFigure(GridItem item) {
		try {
			// A positive id is a drawable. inScaled false keeps the pixel size, so one figure
			// pixel stays one pixel.
			if (0 < item.id) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				return BitmapFactory.decodeResource(activity.getResources(), item.id, options);
			} else if (item.id == -1) {
				return BitmapFactory.decodeFile(item.path);
			} else if (item.id == -2) {
				return BitmapSaver.decodeFile(item.path);
			} else if (item.id == -5) {
				return PixelPackLoader.toColorBitmap(PixelPackLoader.openAsset("pixel/z_fig_" + item.name + ".png", PixelPackLoader.PACK_PIXEL, activity));
			}
			Bitmap bitmap = ColorByNumberFeatures.loadFigurePng(item.name + ".png", activity);
			// With no PNG the SVG is rendered at 240.
			return bitmap != null ? bitmap : ColorByNumberFeatures.renderSvg(item.name + ".svg", activity, false, 240, false, true);
		} catch (Exception e) {
			// Any failure leaves the cell empty, since onDraw draws nothing for a null figure.
			return null;
		}
	}
}
