/*
 * Exercises the picture grid on MainActivity's category pages under Robolectric with native
 * graphics, so bitmaps are really encoded and decoded. Each test starts the activity and lets the
 * main looper run until the packs are in and the pages rebuilt. It then picks a category page and
 * lays the RecyclerView out at a fixed size so its view holders exist. Next it taps or
 * long-presses a cell or a menu button, and checks the next started intent, the popup menu's
 * buttons, files under the storage folder, or the latest toast. setUp clears FileProvider's static
 * root cache and resets the app statics through HomeTest.resetHome, so each test works in its own
 * storage folder.
 */
package com.galratix.galratixLib.ColorNo33;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberActivity;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberData;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The picture grid and its long-press menu, driven through ImageGridFragment as MainActivity
 * hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridTest {
	/**
	 * Storage root for the current test. Paths below append names such as "share/tmp.png" straight
	 * onto it, so it is expected to end with a separator.
	 */
	private String storage;

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps its roots in a static cache; each test has its own storage folder.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		HomeTest.resetHome();
		// Read after resetHome has put AppUtils.storageMode and appContext back to a fresh start,
		// so the path is taken under the same static state the activity starts with.
		storage = AppUtils.getStoragePath();
		// Made up front because the share and panel-mode download tests look for their output
		// files in this folder.
		new File(storage + "share").mkdirs();
	}

	private static void idle() {
		// Popups are shown from posted tasks, some after the next frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private MainActivity start() {
		// setup() drives the activity through create, start and resume. Only the looper idle that
		// follows lets the posted pack delivery run.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The packs are delivered and the pages rebuilt within the first moments.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return activity;
	}

	/**
	 * Walks the pager's positions and compares each against ImageRepository's category name at
	 * that index. It selects the match without animation and idles so the page is attached, then
	 * gets that position's fragment back through instantiateItem. If no position matches, it
	 * throws an AssertionError naming the category.
	 */
	static ImageGridFragment page(MainActivity activity, String category) {
		ViewPager pager = activity.getPager();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			if (ImageRepository.getCategoryName(i).equals(category)) {
				pager.setCurrentItem(i, false);
				idle();
				return (ImageGridFragment) pager.getAdapter().instantiateItem(pager, i);
			}
		}
		throw new AssertionError("no page " + category);
	}

	private static RecyclerView grid(ImageGridFragment fragment) {
		return (RecyclerView) fragment.getView().findViewById(R.id.gridview);
	}

	/**
	 * Measures and lays out the grid at exactly 480 by 2000 px. Without a layout the RecyclerView
	 * binds no holders and findViewHolderForAdapterPosition returns null. Picture i sits at
	 * adapter position i + 2, in line with the item count being the picture count plus two, so
	 * picture 1 is position 3. A picture placed below the 2000 px height gets no holder, and the
	 * call then fails on null.
	 */
	static View cell(ImageGridFragment fragment, int index) {
		RecyclerView grid = grid(fragment);
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 2000);
		return grid.findViewHolderForAdapterPosition(index + 2).itemView;
	}

	/** Long-presses picture index and returns the menu's view, shown. */
	private static View menu(ImageGridFragment fragment, int index) {
		// The long-press must be consumed. The idle lets the posted task show the popup before the
		// fragment's window is read.
		assertTrue(cell(fragment, index).performLongClick());
		idle();
		PopupWindow window = fragment.popup.getPopup();
		assertTrue(window.isShowing());
		return window.getContentView();
	}

	private static void click(View menu, int id) {
		assertTrue(menu.findViewById(id).performClick());
		idle();
	}

	private static void longClick(View menu, int id) {
		assertTrue(menu.findViewById(id).performLongClick());
		idle();
	}

	/**
	 * Sharing goes through a chooser, so the send intent is the chooser's EXTRA_INTENT. This takes
	 * the next started activity off the queue.
	 */
	private static Intent sharedIntent(MainActivity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Writes a solid-colour PNG at full quality, creating parent folders first. Tests use it for
	 * progress files, user pictures and step frames.
	 */
	private static void writePng(String path, int w, int h, int color) throws Exception {
		new File(path).getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		FileOutputStream out = new FileOutputStream(path);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void gridShowsThePicturesAndATapAsksForColorByNumber() {
		MainActivity activity = start();
		ImageGridFragment fragment = page(activity, "animal");
		// The adapter holds two more items than the page has pictures.
		assertEquals(fragment.images.size() + 2, grid(fragment).getAdapter().getItemCount());
		ImageRepository.ImageItem item = fragment.images.get(1);

		// Index 1 maps to adapter position 3, so the extras must be those of the second picture.
		assertTrue(cell(fragment, 1).performClick());
		idle();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ColorByNumberActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(item.id, intent.getIntExtra("imageId", 0));
		assertEquals(item.name, intent.getStringExtra("imageName"));
		assertEquals(item.path, intent.getStringExtra("imagePath"));
	}

	@Test
	public void storeIconOpensItsStorePage() {
		MainActivity activity = start();
		RecyclerView icons = (RecyclerView) activity.findViewById(R.id.rvIcons);
		// The width is exact while the height is AT_MOST 200, so the horizontal strip takes its
		// own height. The layout below then uses that measured height.
		icons.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
		icons.layout(0, 0, 480, icons.getMeasuredHeight());
		assertTrue(icons.findViewHolderForAdapterPosition(1).itemView.performClick());

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Only the start of the listing address is checked, so any package id that follows the
		// prefix passes.
		assertTrue(intent.getData().toString().startsWith("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_"));
	}

	@Test
	public void menuOfABundledFigureOffersNoDeleteAndPlayStartsIt() {
		MainActivity activity = start();
		ImageGridFragment fragment = page(activity, "animal");
		View menu = menu(fragment, 0);

		// Figure 0 ships with the app and has no step frames here, so Delete and Share video are
		// hidden while Reset stays visible. The worksheet button is absent from this menu's layout
		// altogether, so the check is for null rather than GONE.
		assertEquals(View.GONE, menu.findViewById(R.id.btnDelete).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnReset).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.btnShareVideo).getVisibility());
		assertNull(menu.findViewById(R.id.btnShareWorkSheet));

		click(menu, R.id.btnPlay);
		// Play closes the menu before the colouring screen is started.
		assertFalse(fragment.popup.getPopup().isShowing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(fragment.images.get(0).name, intent.getStringExtra("imageName"));
	}

	@Test
	public void infoShowsTheTagsOfTheFigure() {
		MainActivity activity = start();
		ImageGridFragment fragment = page(activity, "animal");
		View menu = menu(fragment, 0);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnInfo).getVisibility());

		click(menu, R.id.btnInfo);

		// Info opens a second popup. The application shadow's latest popup is that one, not the
		// grid menu, and its text must carry the figure's hashtag.
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		View info = window.getContentView();
		assertNotNull(info.findViewById(R.id.txtInfo));
		assertTrue(((android.widget.TextView) info.findViewById(R.id.txtInfo)).getText().toString().contains("#animal"));
	}

	@Test
	public void sharePictureSendsShareTmpPngThroughTheFileProvider() {
		MainActivity activity = start();
		ImageGridFragment fragment = page(activity, "animal");
		View menu = menu(fragment, 0);

		click(menu, R.id.btnSharePicture);

		// The picture is first written to share/tmp.png under the storage root and must decode as
		// an image.
		File tmp = new File(storage + "share/tmp.png");
		assertTrue(tmp.exists());
		assertNotNull(BitmapFactory.decodeFile(tmp.getPath()));
		Intent send = sharedIntent(activity);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The file goes out as a content URI under the app's FileProvider authority, not as a file
		// path. It can only resolve because setUp cleared the provider's cached roots for this
		// storage folder.
		assertEquals("content", stream.getScheme());
		assertEquals("com.galratix.ColorNo33_poupelle.fileprovider", stream.getAuthority());
		assertTrue(stream.getPath().endsWith("share/tmp.png"));
		// Exactly one activity is started: the chooser.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void downloadOfAPixelFigureGoesToMediaStoreFromApi30() {
		MainActivity activity = start();
		ImageGridFragment fragment = page(activity, "animal");
		String name = fragment.images.get(0).name;
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The stand-in resolver answers an insert with <table>/<n>; any of the first few is caught.
		for (int id = 1; id <= 20; id++) {
			resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id), written);
		}
		View menu = menu(fragment, 0);

		click(menu, R.id.btnDownload);

		// Success is reported with the common OK string as a toast, and the menu is closed.
		assertEquals(activity.getString(R.string.alertDialog_common_ok), ShadowToast.getTextOfLatestToast());
		assertFalse(fragment.popup.getPopup().isShowing());
		// The first insert names the entry after the figure, e.g. "animal_001.png".
		assertEquals(name + ".png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		// Decoding the captured bytes proves that a real image reached the output stream, not just
		// a row.
		Bitmap saved = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
		assertTrue(saved.getWidth() > 0);
	}

	@Test
	public void downloadInPanelModeWritesTheNamedPicture() {
		// Stored before start so the activity reads panel mode as it comes up.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("panelMode", true).commit();
		MainActivity activity = start();
		ImageGridFragment fragment = page(activity, "animal");
		String name = fragment.images.get(0).name;
		View menu = menu(fragment, 0);

		click(menu, R.id.btnDownload);

		// In panel mode the download appears as share/<name>_s.png under the storage root.
		File file = new File(storage + "share/" + name + "_s.png");
		assertTrue(file.exists());
		assertNotNull(BitmapFactory.decodeFile(file.getPath()));
	}

	@Test
	public void resetNeedsALongPressAndClearsTheProgress() throws Exception {
		String name = "animal_001";
		File progress = new File(storage + "fig/" + name + ".png");
		// A progress file for animal_001 exists before start. refreshCache(true) makes
		// ColorByNumberData pick it up before the grid is built.
		writePng(progress.getPath(), 16, 16, 0xFFFF0000);
		ColorByNumberData.refreshCache(RuntimeEnvironment.getApplication(), true);
		MainActivity activity = start();
		ImageGridFragment fragment = page(activity, "animal");
		int index = -1;
		// If the name is missing, index stays -1 and cell then presses adapter position 1, which
		// holds no picture, so the menu assertion fails.
		for (int i = 0; i < fragment.images.size(); i++) if (fragment.images.get(i).name.equals(name)) index = i;
		View menu = menu(fragment, index);

		// A short tap on Reset only toasts a hint to long-press, and the progress file stays.
		click(menu, R.id.btnReset);
		assertEquals(activity.getString(R.string.view_popup_long_click_short_reset), ShadowToast.getTextOfLatestToast());
		assertTrue(progress.exists());

		// The long-press deletes the progress file and drops the name from the bitonal names list.
		longClick(menu, R.id.btnReset);
		assertFalse(progress.exists());
		assertFalse(ColorByNumberData.getBitonalNames().contains(name));
	}

	@Test
	public void userPictureSharesItsWorksheetAndIsDeletedOnLongPress() throws Exception {
		// A file with the _colBN33 suffix in the user folder becomes the only picture of the
		// "user" page.
		File picture = new File(storage + "user/photo_colBN33");
		writePng(picture.getPath(), 40, 60, 0xFF3366CC);
		MainActivity activity = start();
		ImageGridFragment fragment = page(activity, "user");
		assertEquals(1, fragment.images.size());
		View menu = menu(fragment, 0);
		// User pictures have no Info button in their menu at all, and Delete is visible.
		assertNull(menu.findViewById(R.id.btnInfo));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnDelete).getVisibility());

		click(menu, R.id.btnShareWorkSheet);
		Bitmap sheet = BitmapFactory.decodeFile(storage + "share/tmp.png");
		// The sheet is 320 by 480, eight times the 40 by 60 picture on each side.
		assertEquals(320, sheet.getWidth());
		assertEquals(480, sheet.getHeight());
		Intent send = sharedIntent(activity);
		// Two streams go out with ACTION_SEND_MULTIPLE, and the second is the user picture file
		// itself.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
		assertTrue(streams.get(1).getPath().endsWith("user/photo_colBN33"));

		// The page is looked up again and its menu reopened before Delete is pressed.
		fragment = page(activity, "user");
		menu = menu(fragment, 0);
		// As with Reset, a short tap keeps the file and only the long-press deletes it.
		click(menu, R.id.btnDelete);
		assertTrue(picture.exists());
		longClick(menu, R.id.btnDelete);
		assertFalse(picture.exists());
		// The page's list empties and the grid falls back to just its two extra items.
		assertEquals(0, fragment.images.size());
		assertEquals(2, grid(fragment).getAdapter().getItemCount());
	}

	/** A pixel figure with 10 step frames gets Share video; returns its menu. */
	private View videoMenu(MainActivity activity) throws Exception {
		ImageGridFragment fragment = page(activity, "animal");
		int index = -1;
		for (int i = 0; i < fragment.images.size(); i++) if (fragment.images.get(i).name.equals("animal_001")) index = i;
		View menu = menu(fragment, index);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btnShareVideo).getVisibility());
		return menu;
	}

	/**
	 * Writes the progress PNG under the storage root and ten step frames b_0 to b_9 under the
	 * app's files folder in bitonal_i/<name>. It then refreshes the cache so ColorByNumberData
	 * counts them before the activity starts.
	 */
	private void writeStepFrames(String name) throws Exception {
		writePng(storage + "fig/" + name + ".png", 16, 16, 0xFFFF0000);
		for (int i = 0; i < 10; i++) {
			writePng(RuntimeEnvironment.getApplication().getFilesDir() + "/bitonal_i/" + name + "/b_" + i + ".png", 16, 16, 0xFF000000);
		}
		ColorByNumberData.refreshCache(RuntimeEnvironment.getApplication(), true);
	}

	@Test
	public void shareVideoWithAdsOffersTheRewardedVideoFirstAndCancelReturnsToTheMenu() throws Exception {
		writeStepFrames("animal_001");
		MainActivity activity = start();
		View menu = videoMenu(activity);

		// The tests run unpaid, so Share video shows the rewarded-video offer first.
		click(menu, R.id.btnShareVideo);

		PopupWindow offer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(offer.isShowing());
		assertNotNull(offer.getContentView().findViewById(R.id.btnVideo));
		// Cancel on the offer brings the long-press menu back as the latest popup.
		click(offer.getContentView(), R.id.btnCancel);
		PopupWindow back = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(back.isShowing());
		assertNotNull(back.getContentView().findViewById(R.id.btnShareVideo));
	}

	@Test
	public void shareVideoOfAPixelFigureWhoseVideoIsMadeOpensTheVideoPopupWithoutAnAd() throws Exception {
		writeStepFrames("animal_001");
		// The test only creates this file, empty. With an mp4 already in the share folder under
		// the figure's name, Share video skips the offer and opens the video popup with its
		// make-video button.
		new File(storage + "share/animal_001.mp4").createNewFile();
		MainActivity activity = start();
		View menu = videoMenu(activity);

		click(menu, R.id.btnShareVideo);

		PopupWindow video = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(video.isShowing());
		assertNotNull(video.getContentView().findViewById(R.id.btnMakeVideo));
	}
}
