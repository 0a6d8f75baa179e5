/*
 * Drives MainActivity's home screen under Robolectric: category tabs and grids, toolbar buttons,
 * panel and pixel modes, gallery mode, pack loading, folder import, user pictures and the back-key
 * rating prompt. Before each test, resetHome puts the app statics back to a fresh start: storage
 * mode, app context, both figure registries, repository mode and the data cache. After each test,
 * the owned no-ads item in the billing client's test hook is cleared. Most tests then start the
 * activity and idle the main looper for two seconds so posted pack delivery and page rebuilds
 * finish. Only then do they check views, started intents and toasts.
 */
package com.galratix.galratixLib.ColorNo33;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingClient;
import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.CameraFolderActivity;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.BitmapSaver;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberActivity;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberData;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberFeatures;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberRegistry;
import com.galratix.galratixLib.ColorNo33.ondemand.PixelPackLoader;
import com.galratix.galratixLib.ColorNo33.galratixSetting.SettingPrefActivity;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;
import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Home screen jobs, driven through MainActivity as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void resetStatics() {
        resetHome();
    }

    @After
    public void tearDown() {
        // One test sets the item as owned, and this clears it so later tests start unpaid.
        BillingClient.setOwnedForTest("no_ads", false);
    }

    /** The app's static state as a fresh start has it; the other screen tests start from it too. */
    static void resetHome() {
        // Both registries are emptied and home mode chosen before ImageRepository.init, so the
        // repository is built from empty registries in home mode. The data cache is refreshed
        // last.
        AppUtils.storageMode = 0;
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        ColorByNumberRegistry.setPixelFigures(null);
        ColorByNumberRegistry.setSvgFigures(null);
        ImageRepository.setHomeMode();
        ImageRepository.init();
        ColorByNumberData.refreshCache(RuntimeEnvironment.getApplication(), false);
    }

    private MainActivity start() {
        // The controller is kept only long enough to idle. Tests that pause or resume build their
        // own.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle(2);
        return c.get();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static List<String> tabTitles(MainActivity a) {
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        // getText can be null, so String.valueOf turns a missing title into "null" rather than
        // throwing.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    private static ImageGridFragment currentPage(MainActivity a) {
        ViewPager pager = a.getPager();
        // Takes whichever page the pager is currently showing, which after start is the first
        // category.
        return (ImageGridFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static List<String> names(ImageGridFragment f) {
        List<String> n = new ArrayList<>();
        for (ImageRepository.ImageItem item : f.images) n.add(item.name);
        return n;
    }

    @Test
    public void startShowsCategoryTabsWithPixelPicturesAndTheStoreStrip() {
        MainActivity a = start();
        List<String> titles = tabTitles(a);
        assertTrue(titles.toString(), titles.contains("Animals"));
        assertTrue(titles.toString(), titles.contains("Flowers"));
        // A fresh unpaid start opens on the animals page with its three pixel figures, and the
        // grid counts them plus its two extra items.
        assertEquals(List.of("animal_001", "animal_002", "animal_003"), names(currentPage(a)));
        RecyclerView grid = (RecyclerView) currentPage(a).getView().findViewById(R.id.gridview);
        assertEquals(2 + 3, grid.getAdapter().getItemCount());
        RecyclerView icons = (RecyclerView) a.findViewById(R.id.rvIcons);
        assertTrue(icons.getAdapter().getItemCount() > 1);
        // No svg layout means the home runs in pixel mode.
        assertFalse(ColorByNumberFeatures.useSvgLayout(a));
    }

    @Test
    public void toolbarButtonsOpenSettingsAndThePhotoScreen() {
        MainActivity a = start();
        a.findViewById(R.id.btnSetting).performClick();
        assertEquals(SettingPrefActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btnFolder).performClick();
        Intent folder = shadowOf(a).getNextStartedActivity();
        assertEquals(CameraFolderActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals(101, folder.getIntExtra("REQUEST_IMAGE", 0));
    }

    @Test
    public void tappingAPictureOpensColorByNumberWithItsExtras() {
        MainActivity a = start();
        RecyclerView grid = (RecyclerView) currentPage(a).getView().findViewById(R.id.gridview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        // Adapter position 3 is picture index 1, so the extras must belong to animal_002.
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(2 + 1);
        assertNotNull(holder);
        holder.itemView.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ColorByNumberActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(-4, intent.getIntExtra("imageId", 0));
        assertEquals("animal_002", intent.getStringExtra("imageName"));
        assertEquals("figure/animal_002.png", intent.getStringExtra("imagePath"));
    }

    @Test
    public void withTheItemOwnedTheHomeIsInPanelModeAndTheSwitchTheSettingsOfferFlipsToPixelAndBack() {
        // With no_ads owned, the home starts in panel mode.
        BillingClient.setOwnedForTest("no_ads", true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle(2);
        // Ad-free, the settings offer the switch to pixel mode.
        c.pause();
        SettingPrefActivity settings = Robolectric.buildActivity(SettingPrefActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("flagShowPixelMode")).setChecked(true);
        c.resume();
        idle(2);
        MainActivity a = c.get();
        assertTrue(ColorByNumberFeatures.useSvgLayout(a));
        // The panel layout lists a different figure set for animals, here just animal_101.
        assertEquals(List.of("animal_101"), names(currentPage(a)));
        assertTrue(tabTitles(a).contains("Flowers"));
        // panel mode hides the photo buttons
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btnCamera).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnModePanelPixel).getVisibility());
        // Each press of the switch flips the layout: first to the three pixel figures, then back
        // to panel.
        a.findViewById(R.id.btnModePanelPixel).performClick();
        idle(2);
        assertFalse(ColorByNumberFeatures.useSvgLayout(a));
        assertEquals(List.of("animal_001", "animal_002", "animal_003"), names(currentPage(a)));
        a.findViewById(R.id.btnModePanelPixel).performClick();
        idle(2);
        assertTrue(ColorByNumberFeatures.useSvgLayout(a));
    }

    @Test
    public void galleryModeListsStartedPicturesAndBackReturnsHome() throws Exception {
        File fig = new File(AppUtils.getStoragePath() + "fig");
        fig.mkdirs();
        // An empty progress file in fig is enough to count flower_012 as started.
        new File(fig, "flower_012.png").createNewFile();
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnGallery).getVisibility());
        a.findViewById(R.id.btnGallery).performClick();
        idle(2);
        assertEquals(ImageRepository.MODE_DETAIL, ImageRepository.getMode());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtMyGallery).getVisibility());
        // Gallery mode keeps only the categories with started pictures, so here the one tab is
        // Flowers, holding that one picture.
        assertEquals(List.of("Flowers"), tabTitles(a));
        assertEquals(List.of("flower_012"), names(currentPage(a)));
        // In gallery mode, back returns to home mode and the full tabs rather than finishing the
        // activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(2);
        assertEquals(ImageRepository.MODE_HOME, ImageRepository.getMode());
        assertFalse(a.isFinishing());
        assertTrue(tabTitles(a).contains("Animals"));
    }

    @Test
    public void packsArriveWithAProgressHintAndAddTheirCategory() {
        // No idle after setup, so the loading hint added to the root with tag 100 can still be
        // caught.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        RelativeLayout root = (RelativeLayout) a.findViewById(R.id.rlRoot);
        android.widget.TextView hint = (android.widget.TextView) root.findViewWithTag(100);
        assertNotNull("loading hint shown", hint);
        // After 150 ms of looper time the hint shows a percentage, and the Food pack is not yet in
        // the tabs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(hint.getText().toString(), hint.getText().toString().endsWith("%"));
        assertFalse(tabTitles(a).contains("Food"));
        // Three more seconds let the packs finish. The hint is removed, packStatus reaches 12 and
        // the Food tab appears.
        idle(3);
        assertNull("loading hint removed", root.findViewWithTag(100));
        assertEquals(12, PixelPackLoader.packStatus);
        assertTrue(tabTitles(a).toString(), tabTitles(a).contains("Food"));
        // The food pack's first pixel figure and its svg counterpart are both registered.
        ImageRepository.ImageItem apple = ImageRepository.getImages("food").get(0);
        assertEquals(-5, apple.id);
        assertEquals("food_021", apple.name);
        assertTrue(ColorByNumberRegistry.getSvgFigures().contains("food_121"));
    }

    @Test
    public void helpButtonOpensTheHelpPages() {
        MainActivity a = start();
        a.findViewById(R.id.btnHatena).performClick();
        idle(1);
        ImageViewerDialog dialog = a.getExplainDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isAdded());
        // The help dialog is given four image ids to page through.
        assertEquals(4, dialog.getArguments().getIntegerArrayList("imageIdArray").size());
    }

    @Test
    public void folderImportOfABadFolderSaysSoAndImportsNothing() {
        MainActivity a = start();
        a.findViewById(R.id.btnSearch).performClick();
        idle(1);
        // from Android 11 the explanation comes first; dismissing it opens the folder picker
        a.findViewById(R.id.rlRoot).findViewWithTag(100).performClick();
        Intent picker = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // the folder picker answers with a folder that is no backup
        shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nowhere/tree/none")));
        idle(1);
        assertEquals(a.getString(R.string.toast_imported, 0), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.toast_setting_invalidFile)));
    }

    @Test
    public void folderImportOfAnOldAppFolderAddsItsPictures() throws Exception {
        // The folder sits in the app's cache folder, so no storage permission is involved. It
        // holds one user picture saved with the suffix the app looks for.
        File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "oldApp");
        new File(old, "user").mkdirs();
        BitmapSaver.save(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888), new File(old, "user/cat_colBN33").getAbsolutePath());
        MainActivity a = start();
        assertFalse(tabTitles(a).contains("My pictures"));
        a.findViewById(R.id.btnSearch).performClick();
        idle(1);
        a.findViewById(R.id.rlRoot).findViewWithTag(100).performClick();
        Intent picker = shadowOf(a).peekNextStartedActivityForResult().intent;
        // SettingsTest.FolderTreeProvider builds a document-tree URI for the local folder, which
        // the import then reads.
        shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(SettingsTest.FolderTreeProvider.tree(old)));
        idle(1);
        // One picture imported, and the user category appears as "My pictures" although that tab
        // was absent at start.
        assertEquals(a.getString(R.string.toast_imported, 1), ShadowToast.getTextOfLatestToast());
        assertTrue(tabTitles(a).toString(), tabTitles(a).contains("My pictures"));
    }

    @Test
    public void userPicturesFormTheirOwnCategory() throws Exception {
        File user = new File(AppUtils.getStoragePath() + "user");
        user.mkdirs();
        // An empty file is enough for the user category to show.
        new File(user, "mine_colBN33").createNewFile();
        MainActivity a = start();
        assertTrue(tabTitles(a).contains("My pictures"));
        ImageRepository.ImageItem item = ImageRepository.getImages("user").get(0);
        assertEquals(-2, item.id);
        // The repository stores the item under a composed name that wraps the file name, as
        // asserted here, not under the bare file name.
        assertEquals("099_user__100_mine_colBN33", item.name);
    }

    @Test
    public void backAfterMoreThanTwentyCompletedPicturesAsksForARating() throws Exception {
        File comp = new File(AppUtils.getStoragePath() + "comp");
        comp.mkdirs();
        FileWriter w = new FileWriter(new File(comp, "comp.txt"));
        // Writes 21 lines, one more than the twenty that backAfterMoreThanTwenty... requires, so
        // back shows the rating popup instead of finishing.
        for (int i = 0; i < 21; i++) w.write("fig" + i + "\n");
        w.close();
        MainActivity a = start();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1);
        assertFalse("rating prompt instead of leaving", a.isFinishing());
        PopupWindow rating = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(rating);
        assertTrue(rating.isShowing());
    }

    @Test
    public void backWithFewCompletedPicturesLeaves() {
        MainActivity a = start();
        // No completed pictures are on record, so back finishes at once without any looper idle.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }
}
