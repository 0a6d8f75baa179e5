/*
 * Robolectric tests for the settings screen, the helper screen that handles thanks, share, info
 * and old-folder import, and the manual list, each driven through its activity. setUp points
 * AppUtils at the test application and storage mode 0, and each test works under the resulting
 * storage root. Tests seed files there, open a screen, and fire entries through the click
 * listeners the screen attached. Requests started for a result are answered with fabricated result
 * intents, and the tests then check toasts, files, preferences and started intents. A nested
 * content provider presents a plain folder as a document tree, so the old-folder import can run
 * without the system picker.
 */
package com.galratix.galratixLib.ColorNo33;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberData;
import com.galratix.galratixLib.ColorNo33.galratixManual.manual_list;
import com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling.Util_ActivityBilling;
import com.galratix.galratixLib.ColorNo33.galratixSetting.SettingPrefActivity;
import com.galratix.galratixLib.ColorNo33.galratixSetting.TraActivity;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;
import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Settings, manual and about screens, driven through their activities. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application context, also stored into AppUtils, used for string resources, the cache
     * folder and consent state.
     */
    private Context context;
    /**
     * Root under which the app keeps its comp, fig, order and user folders; every file path in the
     * tests is relative to it.
     */
    private String storage;

    @Before
    public void setUp() {
        // AppUtils keeps its context and storage mode in static fields, so each test sets them
        // before asking for the storage path.
        context = RuntimeEnvironment.getApplication();
        AppUtils.appContext = context;
        AppUtils.storageMode = 0;
        storage = AppUtils.getStoragePath();
    }

    @After
    public void tearDown() {
        // One test marks the "no_ads" item as owned; clearing it here means each later test starts
        // from the unbought state whatever order the tests run in.
        BillingClient.setOwnedForTest("no_ads", false);
    }

    /**
     * Runs the tasks queued on the main looper, so that posted work such as dialog display or
     * listener side effects has happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the parent folders and writes the text as UTF-8; used to lay out storage trees such
     * as comp/comp.txt.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
    }

    private SettingPrefActivity openSettings() {
        // setup() moves the activity through creation to resume, so the preference entries and
        // their listeners exist before idle() flushes posted work.
        SettingPrefActivity a = Robolectric.buildActivity(SettingPrefActivity.class).setup().get();
        idle();
        return a;
    }

    /** Taps a settings entry through the click handler the screen gave it. */
    private static void tap(SettingPrefActivity a, String key) {
        // Fails with the key in the message when the screen has removed the entry, or when it has
        // no click handler.
        Preference p = a.findPreference(key);
        assertNotNull("entry " + key, p);
        assertNotNull("handler of " + key, p.getOnPreferenceClickListener());
        // The handler must report the click as handled by returning true.
        assertTrue(p.getOnPreferenceClickListener().onPreferenceClick(p));
        idle();
    }

    @Test
    public void backupWrittenThenRestoredIntoEmptiedStorageBringsProgressBack() throws Exception {
        // Seeds one finished picture name, its progress image, the order list and a user picture,
        // so every folder the backup should cover holds something.
        write(new File(storage, "comp/comp.txt"), "animal_001\n");
        write(new File(storage, "fig/animal_001.png"), "progress");
        write(new File(storage, "order/order.txt"), "animal_001\n");
        write(new File(storage, "user/fig/mine.png"), "user picture");
        SettingPrefActivity a = openSettings();
        ShadowActivity sa = shadowOf(a);

        // Saving starts a create-document request with request code 777; the test answers it with
        // a file URI in the cache folder, and the backup zip is then written there.
        tap(a, "backupSave");
        ShadowActivity.IntentForResult save = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals(777, save.requestCode);
        assertTrue(save.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith("_backup_" + context.getString(R.string.app_name) + ".zip"));
        File zip = new File(context.getCacheDir(), "backup.zip");
        sa.receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        assertTrue(zip.length() > 0);

        // All four folders are removed and the name cache is rebuilt, so that animal_001 appearing
        // later can only come from the restore.
        for (String d : new String[]{"comp", "fig", "order", "user"}) FileUtils.deleteDirectory(new File(storage, d));
        ColorByNumberData.refreshCache(context, true);
        assertFalse(ColorByNumberData.getBitonalNames().contains("animal_001"));

        // Loading starts an open-document request with code 778 and is answered with the same zip.
        tap(a, "backupLoad");
        ShadowActivity.IntentForResult load = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, load.intent.getAction());
        assertEquals(778, load.requestCode);
        sa.receiveResult(load.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));

        assertEquals(context.getString(R.string.toast_setting_success), ShadowToast.getTextOfLatestToast());
        assertEquals("animal_001\n", FileUtils.readFileToString(new File(storage, "comp/comp.txt"), StandardCharsets.UTF_8));
        assertEquals("progress", FileUtils.readFileToString(new File(storage, "fig/animal_001.png"), StandardCharsets.UTF_8));
        assertEquals("user picture", FileUtils.readFileToString(new File(storage, "user/fig/mine.png"), StandardCharsets.UTF_8));
        // Only the presence of order.txt is checked, not its contents.
        assertTrue(new File(storage, "order/order.txt").isFile());
        assertTrue(ColorByNumberData.getBitonalNames().contains("animal_001"));
    }

    @Test
    public void restoringAFileThatIsNoBackupSaysSoAndWritesNothing() throws Exception {
        // A plain text file is offered as the backup; the screen must report an invalid file and
        // must not create the comp folder.
        File notZip = new File(context.getCacheDir(), "notes.txt");
        write(notZip, "just text");
        SettingPrefActivity a = openSettings();
        tap(a, "backupLoad");
        ShadowActivity.IntentForResult load = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(load.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notZip)));
        assertEquals(context.getString(R.string.toast_setting_invalidFile), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(storage, "comp").exists());
    }

    @Test
    public void filesPathIsEmptyWhileThePrimaryStorageIsUnavailable() {
        // With primary storage in MEDIA_UNKNOWN state, the files path comes back as an empty
        // string rather than a folder.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNKNOWN);
        assertEquals("", AppUtils.getExternalFilesDir());
    }

    @Test
    public void eachSettingsEntryReachesItsScreen() {
        SettingPrefActivity a = openSettings();
        ShadowActivity sa = shadowOf(a);
        tap(a, "manual");
        assertEquals(manual_list.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        tap(a, "noads");
        assertEquals(Util_ActivityBilling.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        // Each pair is a settings key and the "action" extra that TraActivity is expected to
        // receive for it.
        String[][] tra = {{"thanks", "actionThanks"}, {"share", "actionShare"}, {"info", "actionInfo"},
                {"loadFromOldFolder", "loadFromOldFolder"}};
        for (String[] t : tra) {
            tap(a, t[0]);
            Intent i = sa.getNextStartedActivity();
            assertEquals(TraActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(t[1], i.getStringExtra("action"));
        }
        // Review and the privacy policy both leave as ACTION_VIEW intents; mail leaves as
        // ACTION_SENDTO.
        tap(a, "review");
        assertEquals(Intent.ACTION_VIEW, sa.getNextStartedActivity().getAction());
        tap(a, "mail");
        assertEquals(Intent.ACTION_SENDTO, sa.getNextStartedActivity().getAction());
        tap(a, "privacyPolicy");
        assertEquals(Intent.ACTION_VIEW, sa.getNextStartedActivity().getAction());
        // From API 30 the legacy restore entry is hidden; there is no consent to reset yet.
        assertNull(a.findPreference("restore"));
        assertNull(a.findPreference("resetAdsConsent"));
    }

    @Test
    public void entriesFollowTheNoAdsPurchase() {
        // Opened with nothing bought and no consent status set in this test.
        SettingPrefActivity free = openSettings();
        // Ads shown and the no-ads item unbought: no mode box, no single-colour box, the manual stays.
        assertNull(free.findPreference("flagShowPanelMode"));
        assertNull(free.findPreference("flagShowPixelMode"));
        assertNull(free.findPreference("flagSimpleColorMode"));
        assertNotNull(free.findPreference("manual"));
        assertNotNull(free.findPreference("silentPauseTimeSecAudio").getSummary());

        // Bought: the billing screen reads the purchase.
        BillingClient.setOwnedForTest("no_ads", true);
        // The billing activity is built with ownership switched on, so the purchase is read before
        // the settings screen opens again.
        Robolectric.buildActivity(Util_ActivityBilling.class).setup();
        idle();
        // Consent is set to personalized, yet the paid screen still has no reset-consent entry.
        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
        SettingPrefActivity paid = openSettings();
        assertNotNull(paid.findPreference("flagShowPixelMode"));
        assertNull(paid.findPreference("flagShowPanelMode"));
        assertNotNull(paid.findPreference("flagSimpleColorMode"));
        assertNull(paid.findPreference("manual"));
        assertNull(paid.findPreference("resetAdsConsent"));
    }

    @Test
    public void resetAdConsentShowsTheConsentFormAgain() {
        // A personalized consent status makes the reset entry appear; tapping it puts the status
        // back to UNKNOWN and shows an alert dialog holding the form.
        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
        SettingPrefActivity a = openSettings();
        tap(a, "resetAdsConsent");
        idle();
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(context).getConsentStatus());
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(form);
        assertTrue(form.isShowing());
    }

    @Test
    public void thanksPageOpensWithItsLinksDisabledAndClosingEndsTheScreen() throws Exception {
        // The "actionThanks" extra selects the thanks page, which TraActivity shows as a dialog
        // fragment tagged "DialogFragment".
        TraActivity a = Robolectric.buildActivity(TraActivity.class,
                new Intent(context, TraActivity.class).putExtra("action", "actionThanks")).setup().get();
        idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DialogFragment");
        assertNotNull(dialog);
        // The page URI must go through the app's file provider, under the package name followed by
        // ".fileprovider".
        String uri = dialog.getArguments().getString("uri");
        assertTrue(uri, uri.startsWith("content://" + context.getPackageName() + ".fileprovider/"));
        // The copy that is shown has every " href=" rewritten to "hrefhoge=", so its anchors no
        // longer carry a link target.
        File copy = new File(AppUtils.getExternalDataDir(context), "thanks_noHttp.html");
        String html = FileUtils.readFileToString(copy, StandardCharsets.UTF_8);
        assertTrue(html.contains("hrefhoge="));
        assertFalse(html.contains(" href="));
        // Dismissing the dialog must also finish the hosting activity.
        dialog.dismiss();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void shareOffersTheAppTextAndKeepsItOnTheClipboard() {
        // Share starts a chooser at once and finishes the activity in the same step.
        TraActivity a = Robolectric.buildActivity(TraActivity.class,
                new Intent(context, TraActivity.class).putExtra("action", "actionShare")).setup().get();
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent sits inside the chooser as EXTRA_INTENT; its text opens with the tag
        // line and ends with an "id=" parameter carrying the package name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("#ColorNo33 #poupelle #Coloring"));
        assertTrue(text.endsWith("id=" + context.getPackageName()));
        // The same text is placed on the clipboard as the first item of the primary clip.
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void infoShowsTheVersionAndTappingItEndsTheScreen() {
        // The info action leaves exactly one child, a text view, in the root layout; its text
        // includes the version name, and clicking it ends the screen.
        TraActivity a = Robolectric.buildActivity(TraActivity.class,
                new Intent(context, TraActivity.class).putExtra("action", "actionInfo")).setup().get();
        idle();
        RelativeLayout root = (RelativeLayout) a.findViewById(R.id.rlRoot);
        assertEquals(1, root.getChildCount());
        TextView hint = (TextView) root.getChildAt(0);
        assertTrue(hint.getText().toString().contains(TraActivity.getVersionName(a)));
        hint.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void oldFolderImportCopiesTheProgressFolders() throws Exception {
        // The old folder holds comp, fig and share; only the progress folders should be copied, so
        // share/video.mp4 must not appear in storage.
        File old = new File(context.getCacheDir(), "oldFolder");
        write(new File(old, "comp/comp.txt"), "flower_011\n");
        write(new File(old, "fig/flower_011.png"), "old progress");
        write(new File(old, "share/video.mp4"), "not copied");
        TraActivity a = Robolectric.buildActivity(TraActivity.class,
                new Intent(context, TraActivity.class).putExtra("action", "loadFromOldFolder")).setup().get();
        idle();
        RelativeLayout root = (RelativeLayout) a.findViewById(R.id.rlRoot);
        // The first child of the root layout starts an open-document-tree request, which is
        // answered with a tree URI served by FolderTreeProvider.
        root.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(FolderTreeProvider.tree(old)));
        assertEquals(context.getString(R.string.toast_setting_success), ShadowToast.getTextOfLatestToast());
        assertEquals("old progress", FileUtils.readFileToString(new File(storage, "fig/flower_011.png"), StandardCharsets.UTF_8));
        assertTrue(ColorByNumberData.getBitonalNames().contains("flower_011"));
        assertFalse(new File(storage, "share/video.mp4").exists());
        assertTrue(a.isFinishing());
    }

    /** A document tree over a plain folder, as the system's folder picker hands one out. */
    public static class FolderTreeProvider extends android.content.ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; tree() sets it before
         * registering, and each query and open reads it.
         */
        static File root;

        /** The tree of folder, as the picker returns it. */
        static Uri tree(File folder) {
            root = folder;
            // Registers the provider under the authority "test.tree"; the returned tree URI names
            // the document "root".
            Robolectric.setupContentProvider(FolderTreeProvider.class, "test.tree");
            return android.provider.DocumentsContract.buildTreeDocumentUri("test.tree", "root");
        }

        /**
         * Maps an id to a file: "root" gives the folder, and "fig/flower_011.png" gives
         * root/fig/flower_011.png.
         */
        private static File file(String docId) {
            return docId.equals("root") ? root : new File(root, docId);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // .../tree/root/document/<parent>/children
            String parent = android.provider.DocumentsContract.getDocumentId(uri);
            // Each row holds three values in a fixed order, id, display name and MIME type, so the
            // caller's projection must list those three columns in that order.
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            for (File f : file(parent).listFiles()) {
                // A directory URI ends in a slash, so relativizing root/fig/ against root/ yields
                // "fig/"; removing the trailing slash gives the id "fig".
                String id = root.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
                // Folders get the directory MIME type so a reader can tell them apart and descend
                // into them; every other file is reported as octet-stream.
                c.addRow(new Object[]{id, f.getName(), f.isDirectory()
                        ? android.provider.DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"});
            }
            return c;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the mapped file read-only; files are only read through this provider.
            return android.os.ParcelFileDescriptor.open(file(android.provider.DocumentsContract.getDocumentId(uri)),
                    android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The write operations change nothing and report no result or zero rows.
         */
        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Gets the row view for the position from the adapter and clicks it with the position also
     * passed as the id, then flushes the looper so the handler's effects land.
     */
    private static void tapRow(manual_list a, int position) {
        ListView list = (ListView) a.findViewById(R.id.listView);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
    }

    @Test
    public void manualTopicOpensItsPicturePagesAndTheLastStepCloses() {
        // The manual lists five topics; the first opens a picture viewer with four pages.
        manual_list a = Robolectric.buildActivity(manual_list.class).setup().get();
        idle();
        ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals(5, list.getAdapter().getCount());
        tapRow(a, 0);
        ImageViewerDialog viewer = a.getExplainDialog();
        assertNotNull(viewer);
        assertTrue(viewer.isAdded());
        assertEquals(4, viewer.getPager().getAdapter().getCount());
        TextView next = (TextView) viewer.getView().findViewById(R.id.text_right);
        // Three clicks on the right-hand text move from page 0 to page 3, where its label becomes
        // the close text; a fourth click removes the viewer.
        for (int i = 0; i < 3; i++) {
            next.performClick();
            idle();
        }
        assertEquals(3, viewer.getPager().getCurrentItem());
        assertEquals(a.getString(R.string.view_indicator_close), next.getText().toString());
        next.performClick();
        idle();
        assertFalse(viewer.isAdded());
    }

    @Test
    public void manualTurnsCommentHintsOffAndOnAgain() {
        manual_list a = Robolectric.buildActivity(manual_list.class).setup().get();
        idle();
        // Row 3 writes "strFlagExplain" as a run made only of 'D'; row 2 then writes a value
        // starting with twelve 'T' followed by '5', and adds a view tagged 100 to the root layout.
        tapRow(a, 3);
        String off = PreferenceManager.getDefaultSharedPreferences(a).getString("strFlagExplain", "");
        assertTrue(off.matches("D+"));
        tapRow(a, 2);
        String on = PreferenceManager.getDefaultSharedPreferences(a).getString("strFlagExplain", "");
        assertTrue(on.startsWith("TTTTTTTTTTTT5"));
        RelativeLayout root = (RelativeLayout) a.findViewById(R.id.rlRoot);
        assertNotNull(root.findViewWithTag(100));
    }

    @Test
    public void manualAboutShowsTheLicencePage() {
        manual_list a = Robolectric.buildActivity(manual_list.class).setup().get();
        idle();
        // Row 4 shows the licence dialog fragment, found by its class's simple name as the tag.
        tapRow(a, 4);
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(manual_list.LicenseDialogFragment.class.getSimpleName());
        assertNotNull(f);
        assertTrue(((DialogFragment) f).getDialog().isShowing());
    }
}
