/*
 * Shows one tab page of pictures as a two-column grid, keeps that grid's vertical scroll offset
 * per category, and slides the shared toolbar and tab bar in step with scrolling. onCreateView
 * loads the page's image list and saved offset. onStart builds the adapter and posts a task that
 * scrolls back to that offset after layout. onPause saves the offset, cancels the pending video
 * task, frees cached bitmaps and dismisses any open popup. A long click opens a menu whose buttons
 * play, share, save, reset or delete a picture, or start a share-video flow that may first offer a
 * rewarded video. The scroll listener, updateScrollOffset, updateToolbar and syncToolbarToGrid all
 * share the offset fields, and clampOffset keeps scrollOffset at zero or below.
 */
package com.galratix.galratixLib.ColorNo33;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.ads.RewardedVideoManager;
import com.galratix.galratixLib.ColorNo33.explain.ExplainHint;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.BitmapSaver;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberActivity;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberData;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberFeatures;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.TagInfoHelper;
import com.galratix.galratixLib.ColorNo33.galratixGridView.GridAdapter;
import com.galratix.galratixLib.ColorNo33.galratixGridView.GridItem;
import com.galratix.galratixLib.ColorNo33.galratixGridView.ImageView2;
import com.galratix.galratixLib.ColorNo33.policy.AdPolicy;
import com.galratix.galratixLib.ColorNo33.popup.AnchoredPopup;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;
import com.galratix.galratixLib.ColorNo33.util.MediaStoreSaver;
import com.galratix.galratixLib.ColorNo33.util.ShareHelper;
import com.galratix.galratixLib.ColorNo33.video.PenVideoMaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances get their page index from newInstance's arguments, and the host activity is cast to
 * MainActivity throughout, so the fragment works only inside that activity.
 */
public class ImageGridFragment extends Fragment {
	/**
	 * Pictures of this page, indexed like the adapter's items; deleteImage removes from both so
	 * the two stay aligned.
	 */
	List<ImageRepository.ImageItem> images;
	private int pageIndex;
	private RecyclerView gridView;
	private GridLayoutManager gridLayoutManager;
	/**
	 * selectedPosition and anchorView are set by ShareVideoClickListener just before loadTask is
	 * posted, and loadTask reads them when it runs.
	 */
	int selectedPosition;
	View anchorView;

	/**
	 * Vertical offset of the grid in pixels: 0 at the top and negative further down, because
	 * clampOffset caps it at 0.
	 */
	private int scrollOffset;
	/**
	 * prevScrollOffset holds the lastScrollOffset value from one scroll step earlier, so
	 * onScrolled can step back when a scroll at the top changes nothing.
	 */
	private int prevScrollOffset;
	private int lastScrollOffset;
	private ScrollTracker offsetTracker;
	/**
	 * Translation given to both the toolbar and the tab bar, kept by onScrolled between minus the
	 * toolbar height and 0.
	 */
	private int toolbarOffset;
	/**
	 * True only around the programmatic scrollBy in syncToolbarToGrid, so onScrolled leaves the
	 * bars alone if it runs during that call.
	 */
	private boolean ignoreScroll = false;
	/**
	 * Offset restored at start; while it is nonzero, onScrolled keeps resetting scrollOffset to it
	 * and does not move the bars, until the first drag clears it.
	 */
	private int pendingOffset = 0;
	/**
	 * Set by the restore task in setupGrid; updateScrollOffset snaps offsets only after that.
	 */
	boolean ready = false;
	/**
	 * category and categoryIndex together form the preference key for the saved offset.
	 */
	String category;
	int categoryIndex;
	public Bitmap previewBitmap = null;
	public Bitmap thumbnailBitmap = null;
	private View rootView;
	/**
	 * Picks svg rendering over the pixel ImageView2 path, and also changes file suffixes and
	 * preference keys.
	 */
	boolean svgMode = false;
	public AnchoredPopup popup;
	/**
	 * Set to -1 by each popup's onDismissed.
	 */
	private int popupPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pageIndex = getArguments().getInt("page", 0);
		rootView = inflater.inflate(R.layout.fragment, container, false);
		// Must be read before loadScrollPosition, which picks the "_svg" key from it.
		svgMode = ColorByNumberFeatures.useSvgLayout(getContext());

		// ページに対応するカテゴリの画像リストを取得
		String categoryTab = ImageRepository.getCategoryName(pageIndex);
		images = ImageRepository.getImages(categoryTab);
		loadScrollPosition();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the grid reference and the tracker's old child positions so a recreated view
		// starts from a clean state.
		clearGridView();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		((MainActivity) getActivity()).handler.removeCallbacks(loadTask);
		// Both bitmaps are recycled and nulled so the next user decodes them again.
		if (thumbnailBitmap != null) {
			thumbnailBitmap.recycle();
			thumbnailBitmap = null;
		}
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
		if (popup != null) {
			if (popup.getPopup().isShowing()) popup.getPopup().dismiss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the grid gets a fresh adapter built from images each time the
		// fragment becomes visible.
		setupGrid();
	}

	private void saveScrollPosition() {
		if(getActivity() != null){
			// When the content fits in the view (range equals extent) nothing can scroll, so 0 is
			// saved.
			final int extent = gridView.computeVerticalScrollExtent();
			final int range = gridView.computeVerticalScrollRange();
			if (range == extent ) {scrollOffset = 0;}
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor ed = pref.edit();
		// Keys are category, "_", index, plus "_svg" in svg mode; for example category "animals"
		// with index 3 gives "animals_3" or "animals_3_svg".
		if (svgMode) {
			ed.putInt(category + "_" + categoryIndex + "_svg", scrollOffset);
		}else {
			ed.putInt(category + "_" + categoryIndex, scrollOffset);
		}
		// commit writes synchronously, so the value is stored before the pause finishes.
		ed.commit();
	}

	/**
	 * A missing key gives 0, the top of the grid.
	 */
	private void loadScrollPosition() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		category = ImageRepository.getCategoryName(pageIndex);
		categoryIndex = ImageRepository.getCategoryIndex();
		if (svgMode) {
			scrollOffset = pref.getInt(category + "_" + categoryIndex + "_svg", 0);
		}else {
			scrollOffset = pref.getInt(category + "_" + categoryIndex, 0);
		}
	    // A stored positive value is read back as 0.
	    clampOffset();
	}

	/**
	 * Keeps scrollOffset at or below 0: for example 35 becomes 0, while -120 stays -120.
	 */
	private void clampOffset() {
		scrollOffset = Math.min(0, scrollOffset);
	}

	public static ImageGridFragment newInstance(int page) {
		Bundle args = new Bundle();
		args.putInt("page", page);
		ImageGridFragment fragment = new ImageGridFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Status text of the latest video-ad popup; getLoadingText hands it out so it can be changed
	 * while the popup is open.
	 */
	private TextView loadingText = null;
	/**
	 * Centred popup that offers a rewarded video; Cancel returns to the long-click menu for the
	 * same picture and view.
	 */
	final void showVideoAdPopup(final View view, final int position, final Activity context) {
		final RewardedVideoManager rewardedAd = ((MainActivity) getActivity()).getRewardedAd();
		final AnchoredPopup anchoredPopup = new AnchoredPopup(getActivity()) {
			@Override
			public void onDismissed() {
				popupPosition = -1;
			}
		};
		popup = anchoredPopup;
		final View popupView = getActivity().getLayoutInflater().inflate(R.layout.popup_make_video_ad, null);
		Button btnVideo = (Button) popupView.findViewById(R.id.btnVideo);
		Button btnCancel = (Button) popupView.findViewById(R.id.btnCancel);
		loadingText = (TextView) popupView.findViewById(R.id.txtloading);
		// The text is blank only when the device is online and an ad is already loaded; otherwise
		// it shows the loading message.
		if(AppUtils.isOnline(getActivity()) && rewardedAd.isLoaded()){
			loadingText.setText(" ");
		}else{
			loadingText.setText(getActivity().getString(R.string.watchVideo_loading));
		}
		btnVideo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (anchoredPopup.getPopup().isShowing()) {
					anchoredPopup.getPopup().dismiss();
				}
				// The ad may still be missing at click time; a hint then says that no video ad is
				// available.
				if (rewardedAd != null && rewardedAd.isLoaded()) {
					rewardedAd.show();
				} else {
					new ExplainHint(getActivity()).showHint("4m", "center", getActivity().getString(R.string.noVideoAds),
							R.id.rlRoot, R.id.rlRoot, 20, true, 100);
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (anchoredPopup.getPopup().isShowing()) {
					anchoredPopup.getPopup().dismiss();
				}
				showLongClickPopup(view, position, context);
			}
		});
		anchoredPopup.setContentView(popupView);
		anchoredPopup.setGravity(Gravity.CENTER);
		anchoredPopup.setPortraitHeightRatio(-1.0);
		anchoredPopup.getPopup().setOutsideTouchable(true);
		anchoredPopup.getPopup().setFocusable(true);
		anchoredPopup.showAt(R.id.rlRoot);
	}

	/**
	 * Runs on MainActivity's handler 300 ms after ShareVideoClickListener posts it, using the
	 * selectedPosition and anchorView stored then.
	 */
	Runnable loadTask = new Runnable() {
		@Override
		public void run() {
			final PenVideoMaker videoMaker = new PenVideoMaker() {
				@Override
				public void goBack() {
					// Going back from the video popup reopens the long-click menu for the same
					// picture.
					showLongClickPopup(anchorView, selectedPosition, ImageGridFragment.this.getActivity());
				}
			};
			// The activity keeps one ColorByNumberFeatures, so the previous one is released before
			// it is replaced.
			if (((MainActivity) getActivity()).colorByNumberView != null) {
				((MainActivity) getActivity()).colorByNumberView.release();
			}
			final ColorByNumberFeatures colorView = ((MainActivity) getActivity()).colorByNumberView = new ColorByNumberFeatures(getActivity(), 480, 1);
			// prepareVideo fills the video fields that are passed to showTimedPopup below.
			colorView.prepareVideo(images.get(selectedPosition).name + ".svg", 480);
			popup = videoMaker.showTimedPopup(
					(AppCompatActivity) getActivity(), colorView.videoBase, colorView.videoColors, colorView.videoColored,
					images.get(selectedPosition).name, colorView.videoPoints, colorView.videoSpeeds);
			// showTimedPopup returns the popup unshown.
			popup.showAt(R.id.rlRoot);

			// The spinner from ShareVideoClickListener is closed only after the popup is shown,
			// and only while the activity is still alive.
			if(getActivity() != null && !getActivity().isFinishing()) {
				if (((MainActivity) getActivity()).progressDialog != null &&
						((MainActivity) getActivity()).progressDialog.isShowing()) {
					((MainActivity) getActivity()).progressDialog.dismiss();
				}
			}
		}
	};

	/**
	 * Order matters: deleteFigureFile still reads images.get(position), so it must run before
	 * images.remove. The adapter and list lose the same index, keeping them aligned.
	 */
	private void deleteImage(int position) {
		// 画像ファイルを削除
		File deleteFile = new File(images.get(position).path);
		// The toast appears only when a file was really there to delete; the grid entry is removed
		// either way.
		if ( deleteFile.exists() ){
			deleteFile.delete();
			Toast.makeText(getActivity(), getString(R.string.view_popup_long_click_deleteDone), Toast.LENGTH_LONG).show();
		}
		((GridAdapter)gridView.getAdapter()).removeItem(position);
		deleteFigureFile(position);
	 	images.remove(position);

		final View toolbar  = getActivity().findViewById(R.id.rlToolBar);
		final View tab = getActivity().findViewById(R.id.tabs);
		final int extent = gridView.computeVerticalScrollExtent();
		final int range = gridView.computeVerticalScrollRange();
		// Once the remaining items fit on screen, all offsets are reset and both bars are shown in
		// full.
		if(range == extent){
			scrollOffset = 0;
			lastScrollOffset = 0;
			prevScrollOffset = 0;
			toolbarOffset = 0;
			// Below Honeycomb views have no translation, so only the fields are reset.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
			toolbar.setTranslationY(0);
			tab.setTranslationY(toolbarOffset);

		}
	}

	private void deleteFigureFile(int position) {
		// The figure file is storage path + "fig/" + picture name + ".png".
		File figure = new File(AppUtils.getStoragePath() + "fig/" + images.get(position).name + ".png");
		if(figure.exists()){
			figure.delete();
		}
		gridView.getAdapter().notifyItemChanged(position + 2);
	}

	/** Returns false when the svg picture could not be rendered or written; no file is left then. */
	private boolean saveImage(View v, int position) {
		// The svg variant gets "_s.png", so both versions of one picture can coexist, for example
		// "rose.png" and "rose_s.png".
		String suffix = ".png";
		if (svgMode) {
			suffix = "_s.png";
		}
		// In pixel mode the view itself is captured, with line art and scale label hidden during
		// the capture and their old flags restored afterwards.
		if (!svgMode) {
			ImageView2 imageView = (ImageView2) v;
			boolean wasShowingLineart = imageView.showLineart;
			boolean wasShowingScaleLabel = imageView.showScaleLabel;
			imageView.showLineart = false;
			imageView.showScaleLabel = false;
			imageView.invalidate();
			// From Android 11 the drawing cache goes through MediaStoreSaver; older versions write
			// into the share folder.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				imageView.setDrawingCacheEnabled(true);
				MediaStoreSaver.saveBitmap(imageView.getDrawingCache(), images.get(position).name + suffix, getContext());
			}else {
				imageView.saveToFile(AppUtils.getStoragePath() + "share/" + images.get(position).name + suffix);
			}
			imageView.showLineart = wasShowingLineart;
			imageView.showScaleLabel = wasShowingScaleLabel;
		}
		File outputFile = new File(AppUtils.getStoragePath() + "share/" + images.get(position).name + suffix);
		if (svgMode) {
			boolean useBitonal = ColorByNumberData.getBitonalNames().contains(images.get(position).name);
			// Rendered at 720 from the svg asset, whatever the grid cell shows.
			Bitmap bitmap = ColorByNumberFeatures.renderSvg(images.get(position).name + ".svg", getActivity(), false, 720, svgMode, useBitonal);
			try {
				OutputStream os = new FileOutputStream(outputFile);
				try {
					// Bitonal and recolorable pictures are written as rendered; all others are put
					// on a white background first.
					if (useBitonal || ColorByNumberFeatures.isRecolorable(images.get(position).name)) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
					} else {
						GridAdapter.withWhiteBackground(bitmap).compress(Bitmap.CompressFormat.PNG, 100, os);
					}
					os.flush();
				} finally {
					os.close();
				}
			} catch (Exception e) {
				outputFile.delete();
				return false;
			} finally {
				// Runs after the early return too, so the rendered bitmap is always recycled.
				if (bitmap != null) bitmap.recycle();
			}
		}
		// The media scan makes the saved file visible to gallery apps; it is skipped when no file
		// is at the path.
		if (outputFile.exists()) {
			MediaScannerConnection.scanFile(getActivity(),
					new String[]{outputFile.getAbsolutePath()},
					null,
					null);
		}
		return true;
	}

	/**
	 * Writes the picture to share/tmp.png, the file that shareImage attaches, using the same
	 * capture or render rules as saveImage.
	 */
	private void saveShareTemp(View v, int position) {
		if (!svgMode) {
			ImageView2 imageView = (ImageView2) v;
			boolean wasShowingLineart = imageView.showLineart;
			boolean wasShowingScaleLabel = imageView.showScaleLabel;
			imageView.showLineart = false;
			imageView.showScaleLabel = false;
			imageView.invalidate();
			imageView.saveToFile(AppUtils.getStoragePath() + "share/tmp.png");
			imageView.showLineart = wasShowingLineart;
			imageView.showScaleLabel = wasShowingScaleLabel;
			// Pixel mode is done after the view capture; the svg render below is for svg mode
			// only.
			return;
		}
		boolean useBitonal = ColorByNumberData.getBitonalNames().contains(images.get(position).name);
		File outputFile = new File(AppUtils.getStoragePath() + "share/tmp.png");
		Bitmap bitmap = ColorByNumberFeatures.renderSvg(images.get(position).name + ".svg", getActivity(), false, 720, svgMode, useBitonal);
		try {
			OutputStream os = new FileOutputStream(outputFile);
			try {
				if (useBitonal || ColorByNumberFeatures.isRecolorable(images.get(position).name)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				} else {
					GridAdapter.withWhiteBackground(bitmap).compress(Bitmap.CompressFormat.PNG, 100, os);
				}
				os.flush();
			} finally {
				os.close();
			}
		} catch (Exception e) {
			// No stale tmp.png from an earlier share is left, so shareImage shares only the text.
			outputFile.delete();
		} finally {
			if (bitmap != null) bitmap.recycle();
		}
	}

	/**
	 * Makes a 320-pixel-wide copy at share/tmp.png with the height scaled to keep the aspect
	 * ratio; returns false if any step throws.
	 */
	private boolean prepareShareBitmap(String path) {
		Bitmap original = null;
		Bitmap resized = null;
		try {
			final int size = 320;
			original = GridAdapter.withWhiteBackground(BitmapSaver.decodeFile(path));
			// Height is original height times 320 divided by width, in integers: 640x960 gives
			// 960*320/640 = 480, while 1000x333 gives 106 after truncation.
			resized = Bitmap.createScaledBitmap(original, size, (original.getHeight() * size / original.getWidth()), false);
			File outputFile = new File(AppUtils.getStoragePath() + "share/tmp.png");
			OutputStream outStream = new FileOutputStream(outputFile);
			resized.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// Both bitmaps are recycled whether the write succeeded or not.
			if (original != null) original.recycle();
			if (resized != null) resized.recycle();
		}
	}

	/**
	 * The text with hashtags and the store link is always shared and also copied to the clipboard;
	 * share/tmp.png is attached when it exists.
	 */
	private void shareImage(String attachmentPath) {
		final String title = getString(R.string.app_name);
		final String hashTag = AppUtils.buildHashtags(getActivity());
		String content = hashTag + "\nhttps://play.google.com/store/apps/details?id=com.galratix.ColorNo33_poupelle";

		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
		builder.setChooserTitle(getString(R.string.setting_share) + ":" + getString(R.string.app_name) );
		builder.setSubject(title);
		builder.setText(content);
		new ShareHelper(getActivity()).copyToClipboard(null, content);
		File outputFile = new File(AppUtils.getStoragePath() + "share/tmp.png");
		if (outputFile.exists()) {
			// From Android 7 a file: Uri in an intent throws FileUriExposedException, so a
			// FileProvider content Uri is used and read permission is granted on the chooser
			// intent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				builder.setStream(FileProvider.getUriForFile(getActivity(), "com.galratix.ColorNo33_poupelle.fileprovider", outputFile));
				builder.setType("image/png");
				// A second file is attached only when attachmentPath ends in "_colBN33" and the file
				// exists.
				if (attachmentPath != null && !attachmentPath.isEmpty() && attachmentPath.endsWith("_colBN33")) {
					File attachment = new File(attachmentPath);
					if (attachment.exists()) {
						builder.addStream(FileProvider.getUriForFile(getActivity(), "com.galratix.ColorNo33_poupelle.fileprovider", attachment));
					}
				}
				final Intent intent = builder.createChooserIntent();
				// setFlags replaces any flags the builder set, leaving only the read grant.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
				return;
			} else {
				builder.setStream(Uri.fromFile(outputFile));
				builder.setType("image/png");
				if (attachmentPath != null && !attachmentPath.isEmpty() && attachmentPath.endsWith("_colBN33")) {
					File attachment = new File(attachmentPath);
					if (attachment.exists()) {
						builder.addStream(Uri.fromFile(attachment));
					}
				}
			}
		}else {
			// With no image file, only text is shared.
			builder.setType("text/plain");
		}
		builder.startChooser();
	}


	/**
	 * Copies id, name and path of each picture into GridItems, so the adapter holds its own list
	 * next to images.
	 */
	private void setupGrid() {
		ArrayList<GridItem> items = new ArrayList<>();
		for (int i = 0; i < images.size(); i++) {
			GridItem item = new GridItem();
			item.id = images.get(i).id;
			item.name = images.get(i).name;
			item.path = images.get(i).path;
			items.add(item);
		}

		gridView = (RecyclerView) rootView.findViewById(R.id.gridview);
		gridView.setHasFixedSize(false);

		// Two columns.
		gridLayoutManager = new GridLayoutManager(getActivity(), 2);
		gridView.setLayoutManager(gridLayoutManager);
		GridAdapter adapter = new GridAdapter(getActivity(), R.layout.row_data, items) {
		@Override
		public void onItemClick(View v, int position) {
			// The chosen picture is stored in preferences before the click is handled, so later
			// code can read it from there.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ImageGridFragment.this.getActivity());
			SharedPreferences.Editor ed = pref.edit();
			ed.putInt("imageId", images.get(position).id);
			ed.putString("imageName", images.get(position).name);
			ed.putString("imagePath", images.get(position).path);
			ed.commit();
			ImageGridFragment.this.onImageClick(v, position);
		}

	    @Override
	    public void onItemLongClick(View v, int position) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ImageGridFragment.this.getActivity());
			SharedPreferences.Editor ed = pref.edit();
			ed.putInt("imageId", images.get(position).id);
		    ed.putString("imageName", images.get(position).name);
			ed.putString("imagePath", images.get(position).path);
			ed.commit();
			ImageGridFragment.this.showLongClickPopup(v, position, ImageGridFragment.this.getActivity());
	    }
		};
		// Hands the shared toolbar and tab bar to the adapter.
		adapter.attachToolbar(getActivity().findViewById(R.id.rlToolBar),
				getActivity().findViewById(R.id.tabs));
		gridView.setAdapter(adapter);

		// Posted so it runs after the grid has been laid out; scrolling earlier would have no rows
		// to place.
		gridView.post(new Runnable() {
			public void run() {
				ready = true;
				pendingOffset = scrollOffset;
				if (getActivity() == null) return;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					((GridLayoutManager)gridView.getLayoutManager()).
						scrollToPositionWithOffset(0, pendingOffset);
					return;
				}
				View toolbar = getActivity().findViewById(R.id.rlToolBar);
				// If the bars are hidden further than the saved offset, the offset is pushed down
				// by the difference: a pending -40 with a toolbar translation of -120 gives diff
				// 80 and a pending offset of -120.
				if(Math.abs(pendingOffset) < Math.abs(toolbar.getTranslationY())){
					int diff = (int)(Math.abs(toolbar.getTranslationY()) -
						Math.abs(pendingOffset));
					pendingOffset -= diff;
				}
		      ((GridLayoutManager)gridView.getLayoutManager()).
		          scrollToPositionWithOffset(0, pendingOffset);
			}
		});

		// Created after the adapter is set so it reads the children of this grid.
		offsetTracker = new ScrollTracker(gridView);
	    gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
				int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// 1: ドラッグ開始
				if(newState == RecyclerView.SCROLL_STATE_DRAGGING &&
					pendingOffset != 0){
					scrollOffset = pendingOffset;
					pendingOffset = 0;
				}
			}

		    @Override
		    public void onScrolled(RecyclerView v, int dx, int dy) {
		      super.onScrolled(v, dx, dy);
		      GridLayoutManager lm = (GridLayoutManager) v.getLayoutManager();
			  final int firstPos = lm.findFirstVisibleItemPosition();
			  final int visibleCount = lm.getChildCount();
		      Rect visibleRect = new Rect();
		      View topView = v.getChildAt(0);
		      // Before layout the grid has no child, and getHitRect would fail on null.
		      if (topView == null) return; // レイアウト未完了時の空ビューガード
		      topView.getHitRect(visibleRect);

			  final View toolbar  = getActivity().findViewById(R.id.rlToolBar);
			  final View tab = getActivity().findViewById(R.id.tabs);

		      // Child tops move up when the content scrolls down, so scrolling down makes
		      // scrollOffset more negative.
		      scrollOffset +=
		          offsetTracker.computeScrollDelta(firstPos, visibleCount);

		        int diff = scrollOffset - lastScrollOffset;
				// At the top with no movement, lastScrollOffset is rolled back to prevScrollOffset
				// and the bars are left as they are.
				if(scrollOffset == 0 && diff == 0 && firstPos == 0){
					lastScrollOffset = prevScrollOffset;
		        	return;
				}
		      prevScrollOffset = lastScrollOffset;

		      // Older Android version does not support toolbar manipulation.
		      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			   	  if(pendingOffset != 0) scrollOffset = pendingOffset;
				  return;
		      }

			  updateScrollOffset();
			  // The bars can slide up by at most the toolbar's full height.
			  int maxScroll = - toolbar.getHeight();


			  // getY is the view's top plus its translation. Example with height 150: y -100 and
			  // diff -80 gives max(-180, -150) = -150 (fully hidden); y -100 and diff +30 gives
			  // -70.
			  if(diff < 0){
				toolbarOffset = Math.max((int)toolbar.getY() + diff, maxScroll);
			  }else{
		         toolbarOffset = Math.min((int)toolbar.getY() + diff, 0);
			  }

		      lastScrollOffset = scrollOffset;
		      // Only the page the pager shows moves the shared bars, and not during
		      // syncToolbarToGrid's scroll or while a restored offset is pending.
		      if (!ignoreScroll && pendingOffset == 0 &&
				  ((MainActivity) getActivity()).getPager().getCurrentItem() == pageIndex){
		          toolbar.setTranslationY(toolbarOffset);
				  tab.setTranslationY(toolbarOffset);
		      }
			  updateToolbar();

			  // Keeps the restored offset in force until a drag clears pendingOffset.
			  if(pendingOffset != 0) scrollOffset = pendingOffset;
		    }
		});
	}

	/**
	 * When item 0 is visible, its real top (minus padding) replaces a scrollOffset that has run
	 * past it: offset -300 with top -120 sets all three offsets and pendingOffset to -120.
	 */
	private void updateScrollOffset() {
		final GridLayoutManager lm = gridLayoutManager;
		final int firstPos = lm.findFirstVisibleItemPosition();

		if (firstPos == 0) {
			View topView = gridView.getChildAt(0);
			final int top = (topView == null)
				? 0 : topView.getTop() - gridView.getPaddingTop();

			if(ready && scrollOffset < top){
				scrollOffset = Math.min(0, top);
				lastScrollOffset = Math.min(0, top);
				prevScrollOffset = Math.min(0, top);
				pendingOffset = scrollOffset;
			}
		}
		clampOffset();
	}

	/**
	 * Handles the case where the grid is scrolled less than the bars are hidden. On the shown page
	 * the bars come back in full. On other pages the grid is scrolled so item 0 sits at the
	 * toolbar's translation.
	 */
	private void updateToolbar() {
		boolean isCurrent =
			((MainActivity) getActivity()).getPager().getCurrentItem() == pageIndex;
		clampOffset();
		final View tab = getActivity().findViewById(R.id.tabs);
		final View toolbar  = getActivity().findViewById(R.id.rlToolBar);
		if(Math.abs(scrollOffset) < Math.abs(toolbar.getTranslationY())){
			if (isCurrent) {
				toolbarOffset = 0;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
				toolbar.setTranslationY(0);
				tab.setTranslationY(toolbarOffset);
			}else {
				scrollOffset = (int)toolbar.getTranslationY();
           		// scrollToPositionWithOffset with a negative offset places item 0 that many pixels
           		// above the top edge.
           		gridLayoutManager.scrollToPositionWithOffset(0, scrollOffset);
			}
		}
	}

	/**
	 * Aligns this page with the shared bars. When everything fits, the bars are reset; otherwise
	 * the grid is scrolled by the gap between the toolbar's translation and toolbarOffset.
	 */
	public void syncToolbarToGrid() {
		if (getActivity() == null) return;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
		final View tab = getActivity().findViewById(R.id.tabs);
		final View toolbar  = getActivity().findViewById(R.id.rlToolBar);
		final int extent = gridView.computeVerticalScrollExtent();
		final int range = gridView.computeVerticalScrollRange();
		if(range == extent){
			scrollOffset = 0;
			lastScrollOffset = 0;
			prevScrollOffset = 0;
			toolbarOffset = 0;
			toolbar.setTranslationY(0);
			tab.setTranslationY(toolbarOffset);
		}else {
			updateScrollOffset();
			if(Math.abs(scrollOffset) < Math.abs(toolbar.getTranslationY())){
				// Example: translation -150 and toolbarOffset -60 give diff 90, so the grid
				// scrolls down 90 pixels.
				int diff = (int)(Math.abs(toolbar.getTranslationY()) -
					Math.abs(toolbarOffset));
				ignoreScroll = true;
                gridView.scrollBy(0, diff);
				ignoreScroll = false;
				toolbarOffset = (int) toolbar.getTranslationY();
			}
			updateToolbar();
		}
	}

	/**
	 * Changes only the field; the stored value changes at the next onPause.
	 */
	public void resetScroll() {
		scrollOffset = 0;
	}

	/**
	 * Called from onDestroyView; the tracker's snapshot is cleared so its first delta after a
	 * rebuild is 0.
	 */
	public void clearGridView() {
		if(offsetTracker != null) offsetTracker.reset();
		gridView = null;
	}

	public TextView getLoadingText() {
		return loadingText;
	}

	/**
	 * Taps from the grid and from the menu's play button both end here.
	 */
	public void onImageClick(View v, int position) {
		// タップ → MainActivityに処理を委譲
		if (getActivity() != null) {
			((MainActivity) getActivity()).handlePlayClick(this, position);
		}
	}

	public void launchColorByNumber(int position) {
		// Negative or out-of-range positions are ignored; the extras use the same keys as the
		// preferences written on click.
		if (position < 0) return;
		if ( images.size() <= position ) return;

		Intent intent = new Intent(getContext(), ColorByNumberActivity.class);
		intent.putExtra("imageId", images.get(position).id);
		intent.putExtra("imageName", images.get(position).name);
		intent.putExtra("imagePath", images.get(position).path);
		startActivity(intent);
	}

	// 長押し → ポップアップ
	public void showLongClickPopup(View v, int position, Activity context) {
		// Each call builds a new menu and stores it in popup, so onPause can dismiss the latest
		// one.
		final View popupView;
		final AnchoredPopup anchoredPopup = new AnchoredPopup(context) {
			@Override
			public void onDismissed() {
				popupPosition = -1;
			}
		};

		popup = anchoredPopup;

		// MainActivity gets the menu before its content is set.
		if(getActivity() != null) {
			((MainActivity) getActivity()).prepareRewardedPlay(this, v, position, context, anchoredPopup);
		}

		// The "user" category gets its own layout, which also holds the worksheet share button.
		if(category.equals("user")){
			popupView = context.getLayoutInflater().inflate(R.layout.popup_long_click_user, null);
		}else{
			popupView = context.getLayoutInflater().inflate(R.layout.popup_long_click, null);
		}

		Button btnInfo = (Button) popupView.findViewById(R.id.btnInfo);
		Button btnPlay = (Button) popupView.findViewById(R.id.btnPlay);
		Button btnShareVideo = (Button) popupView.findViewById(R.id.btnShareVideo);
		Button btnSharePicture = (Button) popupView.findViewById(R.id.btnSharePicture);
		Button btnDownload = (Button) popupView.findViewById(R.id.btnDownload);
		Button btnReset = (Button) popupView.findViewById(R.id.btnReset);
		Button btnDelete = (Button) popupView.findViewById(R.id.btnDelete);

		// && binds tighter than ||, so there are two cases, both needing API 16. Pixel mode: a
		// bitonal picture with at least 10 bitonal files. Svg mode: an svg picture with more than
		// one page.
		if (!svgMode && ColorByNumberData.getBitonalNames().contains(images.get(position).name)
				&& 10 <= PenVideoMaker.countBitonalFiles(images.get(position).name + ".png", context)
				&& Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT
				|| svgMode && ColorByNumberData.getSvgNames().contains(images.get(position).name)
				&& 1 < ColorByNumberFeatures.countPages(images.get(position).name)
				&& Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
			btnShareVideo.setVisibility(View.VISIBLE);
			btnShareVideo.setOnClickListener(new ShareVideoClickListener(anchoredPopup, context, position, v));
		} else btnShareVideo.setVisibility(View.GONE);

		if(category.equals("user")){
			final Button btnShareWorkSheet = (Button) popupView.findViewById(R.id.btnShareWorkSheet);
			btnShareWorkSheet.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (anchoredPopup.getPopup().isShowing()) {
						anchoredPopup.getPopup().dismiss();
					}
					String path = images.get(position).path;
					if (!prepareShareBitmap(path)) {
						// Without a worksheet, shareImage shares only the text.
						new File(AppUtils.getStoragePath() + "share/tmp.png").delete();
					}
					shareImage(path);
				}
			});
		}

		// Delete stays visible only for ids -1 and -2.
		if (images.get(position).id != -1
				&& images.get(position).id != -2) {
			btnDelete.setVisibility(View.GONE);
		}

		// INVISIBLE keeps the button's space in the layout, unlike GONE.
		if (images.get(position).id == -1) {
			btnReset.setVisibility(View.INVISIBLE);
		}

		// In the "user" layout btnInfo is left as inflated.
		if(!category.equals("user")){
			if (TagInfoHelper.hasTagInfo(images.get(position).name, context)) {
				btnInfo.setVisibility(View.VISIBLE);
				btnInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (anchoredPopup.getPopup().isShowing()) {
							anchoredPopup.getPopup().dismiss();
						}
						TagInfoHelper.showTagInfo(images.get(position).name, context);
					}
				});
			} else {
				btnInfo.setVisibility(View.GONE);
			}
		}

		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				if (anchoredPopup.getPopup().isShowing()) {
					anchoredPopup.getPopup().dismiss();
				}
				ImageGridFragment.this.onImageClick(v, position);
			}
		});

		btnSharePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				if (anchoredPopup.getPopup().isShowing()) {
					anchoredPopup.getPopup().dismiss();
				}
				// The temporary file is written before sharing; in svg mode a failed render
				// deletes it, so only text is shared.
				ImageGridFragment.this.saveShareTemp(v, position);
				shareImage(null);
			}
		});
		btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				if (anchoredPopup.getPopup().isShowing()) {
					anchoredPopup.getPopup().dismiss();
				}
				// Without a saved file no success toast is shown.
				if (!saveImage(v, position)) return;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					Toast.makeText(context, context.getString(R.string.alertDialog_common_ok), Toast.LENGTH_LONG).show();
				} else {
					String folderPath = AppUtils.getStoragePath() + "share";
					Toast.makeText(context, context.getString(R.string.view_popup_long_click_downloaded_at, folderPath), Toast.LENGTH_LONG).show();
				}
			}
		});
		// A short tap only shows a hint; reset needs a long press.
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, getString(R.string.view_popup_long_click_short_reset), Toast.LENGTH_LONG).show();
			}
		});
		btnReset.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (anchoredPopup.getPopup().isShowing()) {
					anchoredPopup.getPopup().dismiss();
				}
				// Svg pictures get their color data reset, pixel pictures have it deleted.
				if (svgMode) {
					ColorByNumberData.resetColorData(images.get(position).name, getActivity());
				} else {
					ColorByNumberData.deleteColorData(images.get(position).name);
				}
				((GridAdapter) gridView.getAdapter()).refresh();
				deleteFigureFile(position);
				return true;
			}
		});
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As with reset, a short tap only hints that a long press is needed.
				Toast.makeText(context, getString(R.string.view_popup_long_click_short_delete), Toast.LENGTH_LONG).show();
			}
		});
		btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (anchoredPopup.getPopup().isShowing()) {
					anchoredPopup.getPopup().dismiss();
				}
				// Both modes delete the color data.
				if (svgMode) {
					ColorByNumberData.deleteColorData(images.get(position).name);
				} else {
					ColorByNumberData.deleteColorData(images.get(position).name);
				}
				((GridAdapter) gridView.getAdapter()).refresh();
				// Runs after refresh, while the picture is still at this position in images.
				deleteImage(position);
				return true;
			}
		});
		anchoredPopup.setContentView(popupView);
		anchoredPopup.setGravity(Gravity.CENTER);
		anchoredPopup.setPortraitHeightRatio(-1.0);
		// setFocusable is applied after the popup is shown.
		anchoredPopup.showAt(R.id.rlRoot);
		anchoredPopup.setFocusable(true);
	}

	/**
	 * Share video in the long-click menu. Where ads apply and no video was made yet, the rewarded
	 * video offer comes first. Otherwise panel mode sets selectedPosition and anchorView and posts
	 * loadTask; pixel mode lets MainActivity build the popup from the stored imageName.
	 */
	class ShareVideoClickListener implements View.OnClickListener {
		private final AnchoredPopup menu;
		private final Activity context;
		private final int position;
		private final View view;

		ShareVideoClickListener(AnchoredPopup menu, Activity context, int position, View view) {
			this.menu = menu;
			this.context = context;
			this.position = position;
			this.view = view;
		}

		@Override
		public void onClick(View button) {
			if (menu.getPopup().isShowing()) {
				menu.getPopup().dismiss();
			}
			MainActivity main = (MainActivity) getActivity();
			if (main == null || main.isFinishing()) return;
			// The no-ads purchase flag is overridden by forced ads, and debug mode, applied last,
			// wins over both.
			boolean isNoAds = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNoAds", false);
			if (AdPolicy.isAdsForced()) isNoAds = false;
			if (AdPolicy.isDebugMode()) isNoAds = true;
			// The expected video file is share/ + name + "_s.mp4" in svg mode, or ".mp4"
			// otherwise.
			File video = new File(AppUtils.getStoragePath() + "share/" + images.get(position).name + (svgMode ? "_s.mp4" : ".mp4"));
			RewardedVideoManager rewardedAd = main.getRewardedAd();
			// The ad is offered only when ads apply, no video exists yet, and a manager exists
			// that has not failed to load.
			if (!isNoAds && !video.exists() && rewardedAd != null && !rewardedAd.hasLoadFailed()) {
				showVideoAdPopup(view, position, context);
				return;
			}
			if (!svgMode) {
				// The cached bitmaps belong to the last picture loaded; this one is loaded afresh.
				previewBitmap = null;
				thumbnailBitmap = null;
				main.onDialogDismissed();
				return;
			}
			selectedPosition = position;
			anchorView = view;
			// Any open spinner is closed before a new one is shown, so the activity keeps one
			// reference.
			if (main.progressDialog != null && main.progressDialog.isShowing()) {
				main.progressDialog.dismiss();
			}
			main.progressDialog = new ProgressDialog(main);
			main.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			main.progressDialog.setCancelable(false);
			main.progressDialog.show();
			// Removing before posting means repeated taps leave a single pending task.
			main.handler.removeCallbacks(loadTask);
			main.handler.postDelayed(loadTask, 300);
		}
	}

	//helper class to let the grid view compute the scroll offset
	public class ScrollTracker {
		private RecyclerView recyclerView;
		/**
		 * Maps adapter position to child top in pixels, from the latest call.
		 */
		public SparseArray<Integer> tracker;
		public ScrollTracker(RecyclerView recyclerView) { this.recyclerView = recyclerView; }
		
		/**
		 * Records the top of each visible child, then returns how far the lowest-keyed previously
		 * recorded position still on screen has moved. Example: position 4 going from top 200 to
		 * 170 returns -30. The first call, or one with no shared position, returns 0.
		 */
		public int computeScrollDelta(int first, int count) {
			SparseArray<Integer> oldTracker = tracker;
			tracker = new SparseArray<Integer>();
			
			// Child i is taken to be at adapter position first+i.
			for(int i=0; i<count; i++)
			tracker.put(first+i, recyclerView.getChildAt(i).getTop());
			
			if(oldTracker != null)
			for(int i=0; i<oldTracker.size(); i++) {
			  int id = oldTracker.keyAt(i);
			  int oldTop = oldTracker.get(id);
			  Integer newTop = tracker.get(id);
			
			  if(newTop != null) {
			    int diff = newTop.intValue() - oldTop;
		        int diff2 = lastScrollOffset - diff;
				// At the top, with no movement and lastScrollOffset 0, the old snapshot is kept
				// instead of the new one.
				if(diff == 0 && diff2 == 0 && first ==  0) {
					tracker =  oldTracker;
				}
		        return newTop.intValue() - oldTop;
			  }
			}
			
			return 0;
		}

		/**
		 * Clears the snapshot so the next delta is 0.
		 */
		public void reset() { tracker = null; }
	}

}
