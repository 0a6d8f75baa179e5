/*
 * Covers ads and purchases as the screens meet them. That includes the billing screen in unpaid
 * and owned states, and the banner and rewarded video on the colouring screen. It also covers the
 * every-third-play gate on the home grid, the rewarded video behind the grid's Share video, the
 * consent form, the rating prompt and the feedback mail. setUp resets statics through
 * HomeTest.resetHome, marks consent as decided so the form stays hidden, and clears ShadowLog so
 * analytics checks only see this test's events. tearDown drops the owned no-ads item.
 * watchRewardedVideo runs the ad screen's lifecycle around its host in a device's order.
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
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.MailTo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberActivity;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberFeatures;
import com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling.Util_ActivityBilling;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/** Remove-ads purchase, rewarded-video play gate, banner, consent and rating prompt, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {
    /**
     * Product id passed to the billing client's test hook to mark the remove-ads purchase owned or
     * not.
     */
    private static final String NO_ADS_SKU = "no_ads";

    @Before
    public void setUp() {
        HomeTest.resetHome();
        // A decided consent keeps the consent form out of the screens unless a test asks for it.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED);
        // loggedEvent scans every FirebaseAnalytics log line, so entries left from earlier tests
        // could match without this.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        BillingClient.setOwnedForTest(NO_ADS_SKU, false);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static MainActivity startMain() {
        return mainScreen().get();
    }

    /**
     * Idles three seconds, longer than the home tests' two, before returning the controller. Tests
     * that watch a video need the controller to pause and resume the host.
     */
    private static ActivityController<MainActivity> mainScreen() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle(3);
        return c;
    }

    /**
     * Plays the ad screen that the host's rewarded video just started, the way Android runs it: the host is
     * paused, the ad screen comes up and closes itself, then the host is resumed. Other test classes use it too.
     */
    static void watchRewardedVideo(ActivityController<? extends Activity> host) {
        // Takes the next started activity, so anything started before the ad must already be
        // consumed or this finds the wrong intent.
        Intent ad = shadowOf(host.get()).getNextStartedActivity();
        assertNotNull("the ad screen is started", ad);
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        // The host is paused before the ad screen is built from the same intent. Idling lets the
        // ad screen finish itself.
        host.pause();
        ActivityController<AdActivity> screen = Robolectric.buildActivity(AdActivity.class, ad).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the ad screen closes itself", screen.get().isFinishing());
        // The ad screen pauses before the host resumes and is stopped and destroyed only after, as
        // on a device. The final idle runs whatever the host posted on resume.
        screen.pause();
        host.resume();
        screen.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ImageGridFragment currentPage(MainActivity a) {
        ViewPager pager = a.getPager();
        return (ImageGridFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static ColorByNumberActivity startColoring() {
        return coloringScreen().get();
    }

    private static ActivityController<ColorByNumberActivity> coloringScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColorByNumberActivity.class);
        // The same extras the grid sends for animal_001, so the colouring screen opens that figure
        // without going through home.
        intent.putExtra("imageId", -4);
        intent.putExtra("imageName", "animal_001");
        intent.putExtra("imagePath", "figure/animal_001.png");
        ActivityController<ColorByNumberActivity> c = Robolectric.buildActivity(ColorByNumberActivity.class, intent).setup();
        idle(3);
        return c;
    }

    private static Util_ActivityBilling startBillingScreen() {
        Util_ActivityBilling a = Robolectric.buildActivity(Util_ActivityBilling.class).setup().get();
        idle(1);
        return a;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static boolean loggedEvent(String name) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Substring match: asking for "fbEvent_askForRating_rate" would also match any longer
            // event name that contains it.
            if (item.msg.contains(name)) return true;
        }
        return false;
    }

    // ---------- billing states ----------

    @Test
    public void unpaidBillingScreenOffersThePriceAndBuyingEndsUnpaid() {
        Util_ActivityBilling a = startBillingScreen();
        // The unpaid billing screen names the free option, shows the price and keeps the buy row
        // visible.
        assertEquals(a.getString(R.string.view_billing_yourOption_free), text(a, R.id.txYourOptionList));
        assertEquals("$1.99", text(a, R.id.txPriceNoAds));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll1).getVisibility());

        a.findViewById(R.id.btnBuyNoAds).performClick();
        idle(1);
        assertEquals(a.getString(R.string.view_billing_yourOption_free), text(a, R.id.txYourOptionList));
        // Buying in the test environment does not grant the item. The default here is true, so the
        // assertion needs isNoAds stored as false, not merely missing.
        assertFalse(prefs().getBoolean("isNoAds", true));
    }

    @Test
    public void unpaidColoringScreenShowsTheBannerAndKeepsTheRewardedVideo() {
        ColorByNumberActivity a = startColoring();
        View banner = a.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner view is a TextView whose text reads "Ad" in this setup.
        assertEquals("Ad", ((TextView) banner).getText().toString());
        assertFalse(a.isAdsRemoved());
        assertNotNull(a.getRewardedVideoAd());
        assertTrue(a.getRewardedVideoAd().isLoaded());
    }

    @Test
    public void ownedItemSetByTheTestRemovesTheAds() {
        // Marked owned before any screen starts, so each screen reads the purchase on creation.
        BillingClient.setOwnedForTest(NO_ADS_SKU, true);

        Util_ActivityBilling billing = startBillingScreen();
        assertEquals(billing.getString(R.string.view_billing_yourOption_noAds), text(billing, R.id.txYourOptionList));
        assertEquals(View.INVISIBLE, billing.findViewById(R.id.ll1).getVisibility());
        // The default here is false, so the billing screen must have stored isNoAds as true.
        assertTrue(prefs().getBoolean("isNoAds", false));
        // Owned, the app opens in panel mode; this user keeps to pixel mode, as its mode switch stores.
        ColorByNumberFeatures.setPanelMode(billing, false);

        // Home: no video offer on any play, every play opens the picture.
        MainActivity main = startMain();
        assertNull(main.getRewardedAd());
        ImageGridFragment page = currentPage(main);
        // Three plays in a row all open the picture, where an unpaid third play is gated.
        for (int i = 0; i < 3; i++) {
            main.handlePlayClick(page, 0);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertNotNull("play " + (i + 1), started);
            assertEquals(ColorByNumberActivity.class.getName(), started.getComponent().getClassName());
        }

        // Colouring: the banner is gone and no rewarded video is made.
        ColorByNumberActivity coloring = startColoring();
        assertTrue(coloring.isAdsRemoved());
        assertEquals(View.GONE, coloring.findViewById(R.id.adView).getVisibility());
        // Ad-free, the colouring screen hides the banner with GONE and creates no rewarded video.
        assertNull(coloring.getRewardedVideoAd());
    }

    @Test
    public void aWatchedVideoOnTheColoringScreenOpensTheVideoMaker() {
        ActivityController<ColorByNumberActivity> c = coloringScreen();
        PopupWindow before = latestPopup();
        // The video is shown straight from the screen's rewarded ad. The popup that appears after
        // the ad screen closes must be a new one offering make-video.
        c.get().getRewardedVideoAd().show();
        watchRewardedVideo(c);
        PopupWindow after = latestPopup();
        assertNotNull(after);
        assertTrue(after != before);
        assertTrue(after.isShowing());
        assertNotNull(after.getContentView().findViewById(R.id.btnMakeVideo));
    }

    // ---------- reward gate (MainActivity play gate, pixel mode) ----------

    @Test
    public void everyThirdPlayIsGatedAndWatchingTheVideoOpensThePicture() {
        ActivityController<MainActivity> c = mainScreen();
        MainActivity main = c.get();
        assertNotNull(main.getRewardedAd());
        assertTrue(main.getRewardedAd().isLoaded());
        ImageGridFragment page = currentPage(main);

        // Plays one and two open the picture at once; each check takes the started intent off the
        // queue.
        main.handlePlayClick(page, 1);
        assertNotNull(shadowOf(main).getNextStartedActivity());
        main.handlePlayClick(page, 1);
        assertNotNull(shadowOf(main).getNextStartedActivity());

        // Third play: the video popup instead of the picture.
        main.handlePlayClick(page, 1);
        idle(1);
        assertNull(shadowOf(main).getNextStartedActivity());
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        // The video button starts the ad screen. Only after watchRewardedVideo resumes the host is
        // the picture opened, with index 1 giving animal_002.
        popup.getContentView().findViewById(R.id.btnVideo).performClick();
        watchRewardedVideo(c);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ColorByNumberActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("animal_002", started.getStringExtra("imageName"));

        // The cycle starts again: the next play is free (the resume rebuilt the pages).
        main.handlePlayClick(currentPage(main), 0);
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cancellingTheVideoKeepsThePictureLockedAndOffersItAgain() {
        MainActivity main = startMain();
        ImageGridFragment page = currentPage(main);
        main.handlePlayClick(page, 0);
        main.handlePlayClick(page, 0);
        // Clears the two free plays' intents so the null checks below only see what the gated play
        // starts.
        shadowOf(main).clearNextStartedActivities();

        main.handlePlayClick(page, 0);
        idle(1);
        // Cancel starts nothing, and the following play is gated again, so cancelling does not
        // count as the reward.
        latestPopup().getContentView().findViewById(R.id.btnCancel).performClick();
        idle(1);
        assertNull(shadowOf(main).getNextStartedActivity());

        main.handlePlayClick(page, 0);
        idle(1);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(latestPopup().isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the preview as the device does
    public void aVideoWatchedFromTheGridMenuOpensTheVideoPopupOnceTheAdScreenCloses() throws Exception {
        // animal_001 was worked on and has ten step frames, so its long-press menu offers Share video.
        new File(AppUtils.getStoragePath() + "fig").mkdirs();
        new File(AppUtils.getStoragePath() + "fig/animal_001.png").createNewFile();
        File frames = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bitonal_i/animal_001");
        frames.mkdirs();
        for (int i = 0; i < 10; i++) new File(frames, "b_" + i + ".png").createNewFile();
        ActivityController<MainActivity> c = mainScreen();
        ImageGridFragment page = currentPage(c.get());
        android.support.v7.widget.RecyclerView grid = (android.support.v7.widget.RecyclerView) page.getView().findViewById(R.id.gridview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 2000);
        // Adapter position 2 is picture index 0, animal_001, on the first page.
        assertTrue(grid.findViewHolderForAdapterPosition(2).itemView.performLongClick());
        idle(1);
        View share = page.popup.getPopup().getContentView().findViewById(R.id.btnShareVideo);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        idle(1);
        page.popup.getPopup().getContentView().findViewById(R.id.btnVideo).performClick();
        idle(1);
        // While the ad screen is still open, the latest popup is not yet the video popup.
        assertNull(latestPopup().getContentView().findViewById(R.id.btnMakeVideo));

        watchRewardedVideo(c);
        PopupWindow video = latestPopup();
        assertTrue(video.isShowing());
        assertNotNull(video.getContentView().findViewById(R.id.btnMakeVideo));
    }

    // ---------- consent form ----------

    @Test
    public void consentFormAsksANewUserOnceAndStoresTheChoice() {
        ConsentInformation info = ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
        // Undecided consent makes the main screen show the form on start.
        info.setConsentStatus(ConsentStatus.UNKNOWN);
        startMain();
        AlertDialog form = null;
        // The form is found as the showing AlertDialog that has a list view. It offers two
        // choices, and item 1 stores NON_PERSONALIZED.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null) form = (AlertDialog) d;
        }
        assertNotNull(form);
        assertEquals(2, form.getListView().getAdapter().getCount());
        shadowOf(form).clickOnItem(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, info.getConsentStatus());

        // Shown dialogs are reset so the second start is judged alone. With a choice stored, no
        // list dialog appears.
        ShadowDialog.reset();
        startMain();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof AlertDialog && ((AlertDialog) d).getListView() != null);
        }
    }

    // ---------- rating prompt ----------

    private static MainActivity startMainWithCompletedPictures(int count) throws Exception {
        File comp = new File(AppUtils.getStoragePath() + "comp/comp.txt");
        comp.getParentFile().mkdirs();
        // Writes count lines into comp/comp.txt under the storage root, which the main screen
        // reads as completed pictures.
        try (FileWriter w = new FileWriter(comp)) {
            for (int i = 0; i < count; i++) w.write("fig_" + i + "\n");
        }
        return startMain();
    }

    @Test
    public void ratingPromptYesThenRateOpensTheStorePageAndLogsTheEvent() throws Exception {
        MainActivity main = startMainWithCompletedPictures(21);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1);
        assertFalse(main.isFinishing());
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        // Yes reveals the second table of the prompt.
        content.findViewById(R.id.bYes).performClick();
        assertEquals(View.VISIBLE, content.findViewById(R.id.tbl2).getVisibility());
        // Clears earlier intents so the next started activity is the store page opened by the
        // second Yes.
        shadowOf(main).clearNextStartedActivities();
        content.findViewById(R.id.bYes2).performClick();

        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("details?id=com.galratix.ColorNo33_poupelle"));
        assertFalse(popup.isShowing());
        assertTrue(loggedEvent("fbEvent_askForRating_rate"));
        // Rating closes the popup, logs the rate event and stores "-1" as the rating date.
        assertEquals("-1", prefs().getString("askForRatingDate", ""));
    }

    @Test
    public void feedbackMailKeepsABodyOfHashtags() {
        MainActivity main = startMain();
        // The hashtag body is sent through AppUtils.sendEmail and read back with MailTo.parse.
        // Recipient, subject and body must survive that round trip unchanged.
        String body = AppUtils.buildHashtags(main);
        AppUtils.sendEmail(main, "feedback@mail.example", main.getString(R.string.app_name), body, null);
        MailTo mail = MailTo.parse(shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals("feedback@mail.example", mail.getTo());
        assertEquals(main.getString(R.string.app_name), mail.getSubject());
        assertEquals(body, mail.getBody());
    }

    @Test
    public void ratingPromptLaterWaitsAWeekAndBackThenCloses() throws Exception {
        MainActivity main = startMainWithCompletedPictures(21);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1);
        // Yes then Later logs the later event and stores today's date stamp.
        latestPopup().getContentView().findViewById(R.id.bYes).performClick();
        latestPopup().getContentView().findViewById(R.id.bLater).performClick();
        assertTrue(loggedEvent("fbEvent_askForRating_later"));
        assertEquals(AppUtils.getDateStamp(), prefs().getString("askForRatingDate", ""));

        MainActivity again = startMain();
        // With today's date stored, a fresh start's back key finishes instead of prompting again.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1);
        assertTrue(again.isFinishing());
    }
}
