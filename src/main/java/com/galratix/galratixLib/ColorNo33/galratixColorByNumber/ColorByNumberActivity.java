/*
 * Runs a color-by-number screen around a zoom view with id zoom_view, which uses an SVG or a
 * bitmap class depending on a mode fixed in onCreate. onResume starts the puzzle and onPause stops
 * it. Ads run beside it: each resume recomputes adsRemoved and, while ads are on, posts a
 * one-second poll on the shared handler. Once online, the poll schedules loaders for the banner
 * and rewarded-video managers and shows a spinner that the loaders dismiss. Billing readiness,
 * stored preferences and AdPolicy can each turn ads off. Reward and dialog callbacks route to the
 * mode's zoom view, and a help button and a one-time hint open image-explanation dialogs.
 */
package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.explain.ExplainHint;
import com.galratix.galratixLib.ColorNo33.policy.AdPolicy;
import com.galratix.galratixLib.ColorNo33.dialog.ExplainDialogListener;
import com.galratix.galratixLib.ColorNo33.dialog.ExplainDialogOwner;
import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerDialog;
import com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling.BillingHelper;
import com.galratix.galratixLib.ColorNo33.ads.BannerAdManager;
import com.galratix.galratixLib.ColorNo33.ads.ConsentManager;
import com.galratix.galratixLib.ColorNo33.ads.RewardedVideoManager;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ColorByNumberActivity extends AppCompatActivity implements ExplainDialogOwner, ExplainDialogListener {

    /**
     * Null until loadBanner creates it, and set back to null at the end of onCreate so the first
     * poll builds it.
     */
    private BannerAdManager bannerAd;
    private RewardedVideoManager rewardedVideoAd;
    /**
     * Spinner shown while loaders are pending. Each scheduling pass in checkAdsReady replaces it.
     */
    private ProgressDialog loadingDialog;

    /**
     * Recomputed by updateAdsStatus on every resume and set by billing's onReady. When true, it
     * stops the poll and blocks creation of the rewarded manager.
     */
    private boolean adsRemoved = false;
    private BillingHelper billing;

    /**
     * The poll and both loaders share this handler, so onPause can cancel all three with
     * removeCallbacks.
     */
    private Handler handler = new Handler();

    private ImageViewerDialog explainDialog;

    /**
     * Fixed once in onCreate. It picks the layout and the class that every zoom_view cast below
     * assumes.
     */
    private boolean isSvgMode = false;
    /**
     * Set to this in onCreate and used as the context for the spinner, ad managers and hint
     * checks.
     */
    private Activity hostActivity;

    /**
     * Created on the thread running onCreate, so billing's onReady work is posted back to that
     * thread.
     */
    private Handler uiHandler;

    /**
     * Polling ends without a reschedule when ads are removed, both managers exist, or the activity
     * is finishing. Offline, it only retries each second.
     */
    private Runnable checkAdsReady = new Runnable() {
        public void run() {
            if (adsRemoved)
                return;
            if (!AppUtils.isOnline(getApplication())) {
                handler.postDelayed(this, 1000);
                return;
            }
            // Both managers exist, so the poll stops here until the next onResume posts it again.
            if(bannerAd != null && rewardedVideoAd != null){
                //すでに読み込み済み
                return;
            }else if(bannerAd == null){
                // A finishing activity gets no new spinner or loaders, and polling stops.
                if (hostActivity == null || hostActivity.isFinishing()) {
                    return;
                }

                if (hostActivity != null && !hostActivity.isFinishing()) {
                    // An earlier spinner is dismissed first so it does not stay on screen once the
                    // field points to the new one.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }

                // Cancelable, so the user can close the spinner before the loaders dismiss it.
                loadingDialog = new ProgressDialog(hostActivity);
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingDialog.setCancelable(true);
                loadingDialog.show();

                // The banner is queued 100 ms before the rewarded video (200 ms). Both
                // runnables dismiss the spinner.
                handler.postDelayed(loadBanner, 100);
                handler.postDelayed(loadRewardedVideo, 200);
            }else{
                if (hostActivity == null || hostActivity.isFinishing()) {
                    return;
                }

                if (hostActivity != null && !hostActivity.isFinishing()) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }

                loadingDialog = new ProgressDialog(hostActivity);
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingDialog.setCancelable(true);
                loadingDialog.show();

                // Only the rewarded manager is missing here, so only its loader is posted.
                handler.postDelayed(loadRewardedVideo, 200);
            }

            // Example: a pass at 0 ms posts the loaders for 100 and 200 ms. The next pass at 1000
            // ms finds both managers set and stops.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Builds, loads and resumes the banner only once. The show call runs on every pass, even when
     * the banner already existed.
     */
    private Runnable loadBanner = new Runnable() {
        public void run() {
            if (bannerAd == null) {
                bannerAd = new BannerAdManager(hostActivity);
                bannerAd.loadAd();
                bannerAd.resume();
            }

            if (hostActivity != null && !hostActivity.isFinishing()) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            //showも先にやっておく
            if(bannerAd != null)
                bannerAd.show();
        }
    };

    /**
     * Creates the rewarded manager only when ads are on and none exists. It dismisses the spinner
     * in either case, because it is the last loader posted.
     */
    private Runnable loadRewardedVideo = new Runnable() {
        public void run() {
            if(!adsRemoved && rewardedVideoAd == null){
                rewardedVideoAd = new RewardedVideoManager(hostActivity) {

                    @Override
                    public void onTick() {
                        TextView popup_video_txt;
                        if(isSvgMode)
                            popup_video_txt = ((Zoom_view_svg)findViewById(R.id.zoom_view)).getPopup_video_txt();
                        else
                            popup_video_txt = ((Zoom_view)findViewById(R.id.zoom_view)).getPopup_video_txt();

                        // The zoom view's caption view can be null, and then the text is left
                        // alone.
                        if (popup_video_txt != null) {
                            if(AppUtils.isOnline(hostActivity) && rewardedVideoAd.isLoaded())
                                popup_video_txt.setText(" ");
                            else
                                popup_video_txt.setText(getString(R.string.watchVideo_loading));
                        }
                    }

                    @Override
                    public void onRewardGranted() {
                        // The reward action depends on the layout: the SVG view gets onRewardedVideoFinished,
                        // the other gets showShareDialog. onDialogAction mirrors this.
                        if(isSvgMode)
                            ((Zoom_view_svg)findViewById(R.id.zoom_view)).onRewardedVideoFinished();
                        else
                            ((Zoom_view)findViewById(R.id.zoom_view)).showShareDialog();
                    }
                };
                rewardedVideoAd.init();
                rewardedVideoAd.resume();
            }

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    };

    public boolean isAdsRemoved() {
        return adsRemoved;
    }

    /**
     * Null until loadRewardedVideo has run with ads on.
     */
    public RewardedVideoManager getRewardedVideoAd() {
        return rewardedVideoAd;
    }

    @Override
    public ImageViewerDialog getExplainDialog() {
        return explainDialog;
    }

    //for ExplainDialogListener
    @Override
    public void onDialogDismissed() {
        // Runs the same per-layout action as onRewardGranted.
        if(isSvgMode)
            ((Zoom_view_svg)findViewById(R.id.zoom_view)).onRewardedVideoFinished();
        else
            ((Zoom_view)findViewById(R.id.zoom_view)).showShareDialog();
    }

    /**
     * Taken from the launching intent and handed to the zoom view on every resume. imageId is -1
     * when the extra is missing.
     */
    int imageId;
    String imageName;
    String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isSvgMode = ColorByNumberFeatures.useSvgLayout(this);
        uiHandler = new Handler();

        if(isSvgMode){
            setContentView(R.layout.activity_color_by_number_svg);
        }else
            setContentView(R.layout.activity_color_by_number);

        Intent intent = getIntent();
        imageId = intent.getIntExtra("imageId", -1);
        imageName = intent.getStringExtra("imageName");
        imagePath = intent.getStringExtra("imagePath");

        hostActivity = this;
        // Consent is requested on each creation, before billing starts.
        new ConsentManager(this).requestConsent();

        // Create a BillingHelper instance to handle purchases and ads removal
        billing = new BillingHelper(this) {
            @Override
            public void onReady() {
                // Posting keeps the flag change and the banner view changes on uiHandler's thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Forced ads override a purchase reported by billing.
                        if (AdPolicy.isAdsForced())
                            return;

                        if (isNoAds()) {
                            adsRemoved = true;
                            hideAdBanner();
                        }
                    }
                });
            }
        };
        billing.start();

        bannerAd = null;
        rewardedVideoAd = null;
    }

    /**
     * Releases the ad managers and billing if they were created.
     */
    public void onDestroy() {
        super.onDestroy();

        if(bannerAd != null)
            bannerAd.destroy();

        if(rewardedVideoAd != null)
            rewardedVideoAd.destroy();

        // Clean up the BillingHelper when the activity is destroyed
        if (billing != null) {
            billing.release();
        }
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is forwarded to the zoom view, and the activity's own onKeyDown handling is skipped
        // for this key.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            findViewById(R.id.zoom_view).onKeyDown(keyCode, event);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The view is torn down on every pause. onResume rebuilds it with startPuzzle or
        // startFigure.
        if(isSvgMode){
            Zoom_view_svg zoomView = (Zoom_view_svg) findViewById(R.id.zoom_view);
            if (zoomView != null)
                zoomView.stopPuzzle();
        }else{
            Zoom_view zoomView = (Zoom_view) findViewById(R.id.zoom_view);
            if (zoomView != null)
                zoomView.release();
        }

        // Cancelling the pending poll and loaders stops managers from being created, or a spinner
        // from being shown, while paused. onResume posts the poll again.
        handler.removeCallbacks(checkAdsReady);
        handler.removeCallbacks(loadBanner);
        handler.removeCallbacks(loadRewardedVideo);
        // The removed loaders would have dismissed the spinner, so it is dismissed here.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if(bannerAd != null)
            bannerAd.pause();

        if(rewardedVideoAd != null)
            rewardedVideoAd.pause();

        // Pause BillingHelper
        if (billing != null) {
            // Paused here and resumed in onResume, before updateAdsStatus runs.
            billing.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not just the first, pairing with stopPuzzle or release in onPause.
        if(isSvgMode){
            Zoom_view_svg zoomView = (Zoom_view_svg)findViewById(R.id.zoom_view);
            if (zoomView != null) {
                zoomView.startPuzzle(imageId, imageName, imagePath);
                zoomView.setParentActivity(this);
            }
        }else{
            Zoom_view zoomView = (Zoom_view)findViewById(R.id.zoom_view);
            if (zoomView != null) {
                zoomView.startFigure(imageId, imageName, imagePath);
                zoomView.setParentActivity(this);
            }
        }

        ((Button) findViewById(R.id.btnHatena)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //説明ダイアログ
                if(isSvgMode){
                    // SVG mode shows three pages. The other mode shows seven: four of its own,
                    // then the same three.
                    explainDialog = new ImageViewerDialog();
                    List<Integer> iList = new ArrayList<Integer>();
                    iList.add(R.drawable.explain006_coloring5);
                    iList.add(R.drawable.explain006_coloring6);
                    iList.add(R.drawable.explain006_coloring7);

                    Bundle args = new Bundle();
                    // The cast holds because iList is always created as an ArrayList.
                    args.putIntegerArrayList("imageIdArray", (ArrayList<Integer>) iList);
                    explainDialog.setArguments(args);
                    explainDialog.show(getSupportFragmentManager(), "");

                }else{
                    explainDialog = new ImageViewerDialog();
                    List<Integer> iList = new ArrayList<Integer>();
                    iList.add(R.drawable.explain001_coloring1);
                    iList.add(R.drawable.explain001_coloring2);
                    iList.add(R.drawable.explain001_coloring3);
                    iList.add(R.drawable.explain001_coloring4);
                    iList.add(R.drawable.explain006_coloring5);
                    iList.add(R.drawable.explain006_coloring6);
                    iList.add(R.drawable.explain006_coloring7);
                    Bundle args = new Bundle();
                    args.putIntegerArrayList("imageIdArray", (ArrayList<Integer>)iList);
                    explainDialog.setArguments(args);
                    explainDialog.show(getSupportFragmentManager(), "");
                }
            }
        });

        // Resume BillingHelper
        if (billing != null) {
            billing.resume();
        }
        // Sets adsRemoved before the branch below. A purchase that billing confirms later is
        // applied by onReady.
        updateAdsStatus();
        if(bannerAd != null)
            bannerAd.resume();

        if(rewardedVideoAd != null)
            rewardedVideoAd.resume();

        if (!adsRemoved) {

            if(bannerAd != null)
                bannerAd.show();

            // A zero delay starts the poll right after this resume.
            handler.postDelayed(checkAdsReady, 0);
        } else {
            if(bannerAd != null)
                bannerAd.hide();
        }

        // The first-use hint is only offered in the non-SVG mode.
        if(!isSvgMode)
            showExplainDialog();
    }

    private void showExplainDialog() {
        // When flag 3 is pending, markShown(3) is called before the three-page dialog opens.
        if(ExplainHint.isFlagPending(3, hostActivity)){
            ExplainHint.markShown(3, hostActivity);

            explainDialog = new ImageViewerDialog();
            List<Integer> iList = new ArrayList<Integer>();
            iList.add(R.drawable.explain001_coloring1);
            iList.add(R.drawable.explain001_coloring2);
            iList.add(R.drawable.explain001_coloring3);
            Bundle args = new Bundle();
            args.putIntegerArrayList("imageIdArray", (ArrayList<Integer>)iList);
            explainDialog.setArguments(args);
            explainDialog.show(getSupportFragmentManager(), "");
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the zoom view and is reported as consumed.
        findViewById(R.id.zoom_view).onTouchEvent(event);
        return true;
    }

    /**
     * Hides adView and gives banner_space a 0 dp height aligned to the parent bottom, replacing
     * its earlier layout params.
     */
    private void hideAdBanner() {
        // Hide the banner ad container
        findViewById(R.id.adView).setVisibility(View.GONE);

        // Adjust layout parameters to remove ad spacing
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) AppUtils.dpToPx(0.0F, this)
        );
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        findViewById(R.id.banner_space).setLayoutParams(params);
    }

    /**
     * Order matters. The stored purchase is read first, forced ads then override it, and disabled
     * ads set the flag and hide the banner. A purchase alone hides the banner only via
     * onReady.
     */
    private void updateAdsStatus() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored value this reads false, so ads start on until a purchase flag is saved.
        adsRemoved = prefs.getBoolean("isNoAds", false);

        if (AdPolicy.isAdsForced()) {
            adsRemoved = false;
        } else if (AdPolicy.isAdsDisabled()){
            adsRemoved = true;
            hideAdBanner();
        }
    }
}
