/*
 * Runs the app's home screen, where tabbed pages of ImageGridFragment grids are fed by
 * ImageRepository. The screen flips between a home mode and a detail (gallery) mode, and between a
 * panel (SVG) layout and a pixel layout, and it can put a rewarded video ad in front of some
 * plays. onResume rebuilds most of this state each time: it reloads preferences, sets up the
 * pager, refreshes the buttons, starts ad preparation and starts a permission poll that loads the
 * on-demand packs once storage access is granted. Deferred work is posted as Runnables on the
 * shared `handler`, and onPause cancels them all and saves the pager page, mode and click counter.
 * The fields progressDialog, clickCounter and the pending-play fields are shared by those
 * runnables, the ad callbacks and the click handlers, so the order in which these run changes the
 * outcome.
 */
package com.galratix.galratixLib.ColorNo33;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.ads.ConsentManager;
import com.galratix.galratixLib.ColorNo33.ads.RewardedVideoManager;
import com.galratix.galratixLib.ColorNo33.anim.FlipAnimation;
import com.galratix.galratixLib.ColorNo33.dialog.ExplainDialogListener;
import com.galratix.galratixLib.ColorNo33.colorlist.ColorListAdapter;
import com.galratix.galratixLib.ColorNo33.dialog.ExplainDialogOwner;
import com.galratix.galratixLib.ColorNo33.viewer.ImageViewerDialog;
import com.galratix.galratixLib.ColorNo33.explain.ExplainHint;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.BitmapSaver;
import com.galratix.galratixLib.ColorNo33.galratixCameraFolder.CameraFolderActivity;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberData;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberFeatures;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberRegistry;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.Zoom_view;
import com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling.BillingHelper;
import com.galratix.galratixLib.ColorNo33.galratixSetting.SettingPrefActivity;
import com.galratix.galratixLib.ColorNo33.ondemand.PixelPackLoader;
import com.galratix.galratixLib.ColorNo33.permission.PermissionChecker;
import com.galratix.galratixLib.ColorNo33.policy.AdPolicy;
import com.galratix.galratixLib.ColorNo33.popup.AnchoredPopup;
import com.galratix.galratixLib.ColorNo33.rating.RatingPopup;
import com.galratix.galratixLib.ColorNo33.scanner.ImageScanner;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;
import com.galratix.galratixLib.ColorNo33.util.BackupArchive;
import com.galratix.galratixLib.ColorNo33.video.PenVideoMaker;

import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * getExplainDialog returns the dialog built by btnClick_hatena. onDialogDismissed opens a preview
 * of the image named in preferences, using the SVG path in panel mode and the pixel path
 * otherwise.
 */
public class MainActivity extends AppCompatActivity implements ExplainDialogOwner, ExplainDialogListener {
    // 画像コントロール
    public ColorByNumberFeatures colorByNumberView;
    /**
     * Set by loadSvgImage and at the end of a flip. loadImageRunnable reads it without a null
     * check, so loadSvgImage must assign it before it posts that runnable.
     */
    private ImageGridFragment currentFragment;
    // 動画広告視聴対象のビュー
    private View pendingView;
    // 設定変数
    private boolean panelMode;
    /**
     * A value of -1 means no page was saved for the current mode. setupViewPager then uses
     * ImageRepository.getDefaultPage, while a flip uses page 0.
     */
    private int savedPagerPosition;
    private ViewPager pager;
    /**
     * Assigned only in onResume, so it is null before the first resume. For that reason the
     * runnables check it before they touch the dialog.
     */
    private Activity activity;
    private BillingHelper billingManager;
    private RewardedVideoManager adRewardedVideo;
    /**
     * Created in onCreate, so it is bound to the main thread's looper. Billing's onReady posts
     * through it, so isNoAds is changed on that thread.
     */
    private Handler uiHandler;
    private ExplainHint explainPopup;
    private ImageViewerDialog infoDialog;
    /**
     * One spinner is shared by search, import, ad preparation and SVG loading. Each of these
     * dismisses the spinner already showing before it creates a new one, so at most one is tracked
     * at a time.
     */
    public ProgressDialog progressDialog;
    /**
     * Merged from preferences and AdPolicy in loadAdsState and from billing in onCreate. When it
     * is true, prepareAdRunnable returns at once and handlePlayClick never routes a play through
     * the video popup.
     */
    private boolean isNoAds = false;
    /**
     * Stays null until loadOnDemandPacks creates it. saveState and updateModeButtons treat a
     * non-null loader as a sign that this pack was started.
     */
    private PixelPackLoader pixelLibrary = null;
    /**
     * The SVG counterpart of pixelLibrary. When packStatus is 22, it is created without being
     * started, and the pixel loader's onPackReady starts it later.
     */
    private PixelPackLoader svgLibrary = null;
    // True from onResume to onPause; a pack that arrives while paused is shown by the next resume.
    private boolean resumed = false;
    /**
     * Every delayed runnable in this class goes through this handler. onPause removes each of them
     * from it, so nothing queued runs while the screen is paused.
     */
    public Handler handler = new Handler();
    /**
     * Blocks a second search and the back key while an import is in progress. importRunnable,
     * importSettings and onPause clear it.
     */
    private boolean searchRunning = false;
    /**
     * Posted to the handler, so it runs on the UI thread. It copies each found image into user/
     * under its bare file name. A name that already exists there is skipped, so two source files
     * with the same name import only once. Paths without '/' are ignored, and importedCount counts
     * only successful copies.
     */
    private Runnable importRunnable = new Runnable() {
        @Override
        public void run() {
            // The returned paths are walked in order, so the first of several files that share a
            // name is the one that gets copied.
            ArrayList<String> imgArrayList = ImageScanner.findImagePaths(activity, null);
            int importedCount = 0;
            File src, dest;
            for (int i = 0; i < imgArrayList.size(); i++) {
                int pos = imgArrayList.get(i).lastIndexOf("/");
                if (0 <= pos) {
                    String name = imgArrayList.get(i).substring(pos + 1);
                    // Only the bare name is kept, so for example "/a/b/cat.png" becomes
                    // "user/cat.png" under the storage path.
                    dest = new File(AppUtils.getStoragePath() + "user/" + name);
                    if (!dest.exists()) {
                        src = new File(imgArrayList.get(i));
                        try {
                            // コピー
                            FileUtils.copyFile(src, dest);
                            importedCount++;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The dialog is dismissed only while the activity is alive and not finishing.
            if (activity != null && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            Toast.makeText(getApplicationContext(), getString(R.string.toast_imported, importedCount), Toast.LENGTH_SHORT).show();
            // インポート成功なら画像再ロード
            if (importedCount > 0) {
                // The current tab is read before the data changes and set again afterwards, so the
                // user stays on the same page. The adapter answers POSITION_NONE, so
                // notifyDataSetChanged rebuilds every page.
                int currentPosition = pager.getCurrentItem();
                pager = (ViewPager) findViewById(R.id.pager);
                pager.setCurrentItem(currentPosition);
                ImageRepository.refresh(activity);
                updateModeButtons();
                pager.getAdapter().notifyDataSetChanged();
            }
            searchRunning = false;
        }
    };
    private boolean instantAnimation = false;
    // 強制ロード対象（0=なし, 1=ピクセル, 2=SVG）
    private int forcedPackType = 0;
    /**
     * These flags are persisted by saveState and savePanelFlags. updateModeButtons hides the
     * layout switch in panel mode until this flag is true, which means pixel mode was saved once
     * with its loader present.
     */
    boolean showPixelModeFlag = false;
    boolean showPanelModeFlag = false;
    /**
     * Polls once a second until checkPermission returns 1, then loads the packs a single time and
     * stops. onResume starts it and onPause cancels it.
     */
    private Runnable permissionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (PermissionChecker.checkPermission(activity) == 1) {
                loadOnDemandPacks();
                updateModeButtons();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * The number of non-blank lines in both completion files, computed in each onResume. A value
     * above 20 arms the rating prompt, and the value is sent with each rating analytics event.
     */
    int playCount = 0;
    /**
     * Builds a fresh ColorByNumberFeatures at size 480 for the saved image's ".svg", then shows
     * its timed video popup on the current fragment. Because it relies on currentFragment, only
     * loadSvgImage should post it.
     */
    private Runnable loadImageRunnable = new Runnable() {
        @Override
        public void run() {
            PenVideoMaker penVideoMaker = new PenVideoMaker() {
                @Override
                public void goBack() {
                }
            };
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            String imageName = sp.getString("imageName", "");
            if (colorByNumberView != null) {
                // Only one ColorByNumberFeatures is kept, so the previous instance is released
                // before the field is pointed at the new one.
                colorByNumberView.release();
            }
            colorByNumberView = new ColorByNumberFeatures(activity, 480, 1);
            colorByNumberView.prepareVideo(imageName + ".svg", 480);
            ImageGridFragment fragment = currentFragment;
            ColorByNumberFeatures view = colorByNumberView;
            fragment.popup = penVideoMaker.showTimedPopup(((AppCompatActivity) activity), view.videoBase, view.videoColors, view.videoColored, imageName, view.videoPoints, view.videoSpeeds);
            fragment.popup.showAt(R.id.rlRoot);
            if (activity != null && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };
    /**
     * Loaded from preferences. setupViewPager uses it to choose between home and detail mode
     * before it refreshes the repository.
     */
    private int mode = ImageRepository.MODE_HOME;
    /**
     * A play counter that decides when an ad is due; handlePlayClick traces how it moves. It is
     * persisted in saveState and read back in loadPreferences, so its value carries over restarts.
     */
    private int clickCounter = -1;
    /**
     * Together with pendingPosition, this records the play to launch once a reward arrives.
     */
    private ImageGridFragment pendingFragment = null;
    private int pendingPosition = 0;
    /**
     * Set when the video finishes. onRewardGranted launches the pending play only if this is
     * already true. onResume uses it with target 2 to open a preview that was held back while the
     * screen was paused.
     */
    private boolean adsOnComplete = false;
    // 広告視聴の目的（1=通常プレイ, 2=画像表示）
    private int adsTargetId = 1;
    private TextView loadingText = null;
    /**
     * Waits until the device is online and retries every second. On the first run with no ad
     * manager, it shows a spinner, schedules createAdRunnable 200 ms later and posts itself again.
     * The next run then finds the manager and stops, so the manager is created once per activity.
     */
    private Runnable prepareAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (isNoAds) return;
            if (!AppUtils.isOnline(getApplication())) {
                handler.postDelayed(this, 1000);
                return;
            }
            if (adRewardedVideo == null) {
                if (activity != null && !activity.isFinishing()) {
                    if (activity != null && !activity.isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                    // 広告ロード用遅延Runnable
                    handler.postDelayed(createAdRunnable, 200);
                    handler.postDelayed(this, 1000);
                } else {
                    return;
                }

            } else {
                return;
            }
        }
    };
    /**
     * Builds the rewarded ad manager once and wires its callbacks into the pending-play fields.
     * Whatever the outcome, it then closes the spinner shown by prepareAdRunnable.
     */
    private Runnable createAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isNoAds && adRewardedVideo == null) {
                adRewardedVideo = new RewardedVideoManager(activity) {
                    @Override
                    public void onRewardedVideoCompleted() {
                        adsOnComplete = true;
                    }

                    @Override
                    public void onRewardGranted() {
                        // adsTargetId 1 comes from handlePlayClick and 2 from prepareRewardedPlay.
                        // The reward launches a play only for target 1.
                        Log.i("hogehoge", "id:" + adsTargetId);
                        if (adsTargetId != 2) {
                            Log.i("hogehoge", "adsOnRewarded on playActivity");
                            if (pendingFragment != null && adsOnComplete) {
                                pendingFragment.launchColorByNumber(pendingPosition);
                            } else {
                                // A reward without a finished video stores -2. The next play steps
                                // the counter to -1, which is below zero, so the ad popup is
                                // offered again.
                                clickCounter = -2;
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                                SharedPreferences.Editor edit = sp.edit();
                                edit.putInt("clickCounter", clickCounter);
                                // commit writes the change synchronously, so the value survives
                                // even if the process ends right after the reward.
                                edit.commit();
                            }
                        }
                    }

                    @Override
                    public void onTick() {
                        // loadingText belongs to the popup last built by showVideoPopup. It shows
                        // a blank while an ad is ready and the loading message otherwise.
                        if (loadingText != null) {
                            if (AppUtils.isOnline(activity) && adRewardedVideo.isLoaded()) {
                                // 操作可能
                                loadingText.setText(" ");
                            } else {
                                // ローディング中
                                loadingText.setText(getString(R.string.watchVideo_loading));
                            }
                        }
                        TextView textView = null;
                        // instantiateItem returns the fragment the adapter already holds for the
                        // current page. Its loading label follows the same ready/loading rule as
                        // the popup's label.
                        ImageGridFragment fragment = (ImageGridFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                        if (fragment != null) {
                            textView = fragment.getLoadingText();
                        }
                        if (textView != null) {
                            if (AppUtils.isOnline(activity) && adRewardedVideo.isLoaded()) {
                                // 操作可能
                                textView.setText(" ");
                            } else {
                                // ローディング中
                                textView.setText(getString(R.string.watchVideo_loading));
                            }
                        }
                    }
                };
                // This runnable runs after onResume, so the new manager is resumed right away and
                // does not wait for the next resume.
                adRewardedVideo.init();
                adRewardedVideo.resume();
            }
            if (activity != null && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };
    /**
     * Never reset in this class. The first missing permission triggers a request, and each later
     * check without the permission closes the screen.
     */
    int permissionRequestCount = 0;
    // 評価ダイアログ表示待ち
    private boolean askRatingPending = false;

    /**
     * Size passed to renderSvg when a preview has to be drawn from SVG in loadPixelImage.
     */
    private static final int SVG_PREVIEW_SIZE = 240;

    /**
     * Clears the pending flag before anything else, so a back press that comes around again
     * finishes the screen instead of prompting once more. The prompt appears only when more than 7
     * days have passed since the last request. Otherwise the back key is sent again, and with the
     * flag now false onKeyDown takes its finish branch, unless the screen is in detail mode or a
     * search is running.
     */
    private void showRatingDialog() {
        askRatingPending = false;
        RatingPopup popupRate = new RatingPopup(MainActivity.this) {
            @Override
            public void remindLater() {
                super.remindLater();
                logFirebaseEvent(playCount, "fbEvent_askForRating_later");
            }

            @Override
            public void sendMail() {
                super.sendMail();
                AppUtils.sendEmail(activity, "feedback@mail.example", getString(R.string.app_name), "", null);
                logFirebaseEvent(playCount, "fbEvent_askForRating_mail");
            }

            @Override
            public void declineRating() {
                super.declineRating();
                logFirebaseEvent(playCount, "fbEvent_askForRating_no");
            }

            @Override
            public void acceptRating() {
                // The store page opens, and a rating event is logged, only when getAnswer returns
                // 1. The superclass handling runs in every case.
                if (getAnswer() == 1) {
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_poupelle"));
                    MainActivity.this.startActivity(intent1);
                    logFirebaseEvent(playCount, "fbEvent_askForRating_rate");
                }
                super.acceptRating();
            }
        };
        long days = popupRate.getDaysSinceRequest();
        if (7 < days) {
            popupRate.show("4m", getString(R.string.explain_rate_yesNo4m_q_rate1), 22, R.id.rlRoot, 4444);
        } else {
            // 評価を促さない場合はそのまま戻る処理へ
            onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }

    /**
     * When the permission is missing, a toast is shown every time. The first time, a request with
     * code 1 is made and onRequestPermissionsResult handles the answer. On any later check, the
     * method waits 3 s on the calling thread and then finishes the activity.
     */
    private void checkStoragePermission() {
        if (PermissionChecker.checkPermission(this) != 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_permission_required), Toast.LENGTH_LONG).show();
            if (permissionRequestCount == 0) {
                permissionRequestCount++;
                ActivityCompat.requestPermissions(this, PermissionChecker.APPLICABLE_PERMISSIONS, 1);
            } else {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                finish();
            }
        }
    }

    /**
     * Counts the non-blank lines in comp/comp.txt, or comp/comp_svg.txt when isSvg is true. For
     * example, the lines "a", "" and " b" give 2. A missing file gives 0, and a read error returns
     * the lines counted before it.
     */
    private int countCompletedImages(boolean isSvg) {
        String compFile = isSvg ? "comp_svg.txt" : "comp.txt";
        File compFilePath = new File(AppUtils.getStoragePath() + "comp/" + compFile);
        int count = 0;
        if (compFilePath.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(compFilePath));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (!line.trim().isEmpty()) count++;
                    }
                } finally {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
        return count;
    }

    /**
     * Does nothing in ad-free builds. Otherwise it logs the event with the count under the key
     * "value".
     */
    private void logFirebaseEvent(int count, String eventName) {
        if (AdPolicy.isAdFree()) {
            return;
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("value", count);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    /**
     * Rebuilds the pager and its adapter from ImageRepository on every resume. Each folder is made
     * with mkdir, which creates one level only, so the storage root must be made before "share".
     */
    private void setupViewPager() {
        if (AppUtils.isExternalStorageMounted()) {
            File galratix33folder = new File(AppUtils.getStoragePath());
            if (!galratix33folder.exists()) {
                galratix33folder.mkdir();    // フォルダ作成
            }
            File userfolder = new File(AppUtils.getStoragePath() + "share");
            if (!userfolder.exists()) {
                userfolder.mkdir();    // フォルダ作成
            }
        }
        // タブセット
        if (mode == ImageRepository.MODE_HOME) {
            ImageRepository.setHomeMode();
        } else {
            ImageRepository.setDetailMode();
        }
        ImageRepository.refresh(this);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ImageGridFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return ImageRepository.getCategoryCount();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                String categoryName = ImageRepository.getCategoryName(position);
                return ImageRepository.getPageTitle(getApplicationContext(), categoryName);
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE marks every page as changed, so each notifyDataSetChanged
                // recreates all fragments from the refreshed repository.
                return POSITION_NONE;
            }
        };
        pager.setAdapter(adapter);
        // A saved page outside the current page count is ignored, and the pager keeps its default
        // page.
        if (savedPagerPosition == -1) {
            savedPagerPosition = ImageRepository.getDefaultPage();
        }
        if (savedPagerPosition < pager.getAdapter().getCount()) {
            pager.setCurrentItem(savedPagerPosition);
        }
        // Each resume sets the pager up again, so earlier listeners go first; the tabs add
        // theirs back below.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When a drag starts, every fragment other than the current page syncs its toolbar.
                // The loop casts each fragment the manager holds, so only ImageGridFragment
                // instances may be attached while it runs.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    pager.getCurrentItem();
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    for (int j = 0; j < fragments.size(); j++) {
                        ImageGridFragment fragment = (ImageGridFragment) fragments.get(j);
                        // The current page's fragment is skipped, so only the pages being dragged
                        // into view realign their toolbars.
                        ImageGridFragment targetFragment = (ImageGridFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                        if (fragment != null && !fragment.equals(targetFragment)) {
                            fragment.syncToolbarToGrid();
                        }
                    }
                }
            }
        });
        // The tabs take their titles from getPageTitle and register their own page listener after
        // the clear above.
        tabLayout.setupWithViewPager(pager);
    }

    /**
     * The pixel loader is created when forceUpdate is set, or when none exists and packStatus is
     * neither 11 nor 12, or when none exists and a pixel reload is forced. The SVG loader is
     * created when none exists and packStatus is not 21, or when an SVG reload is forced. It is
     * started here only when packStatus is not 22.
     */
    private void loadOnDemandPacks() {
        PixelPackLoader.refreshState();
        if (PixelPackLoader.forceUpdate || ((pixelLibrary == null) && (PixelPackLoader.packStatus != 11) && (PixelPackLoader.packStatus != 12)) || ((pixelLibrary == null) && (forcedPackType == 1))) {
            pixelLibrary = new PixelPackLoader(this, "OnDemandPack_pixel", "OnDemandPack_pixel_check.png") {
                @Override
                public void onPackReady(String str) {
                    // A null result means no pack was delivered, so nothing is linked, cached or
                    // refreshed.
                    if (str == null) {
                        return;
                    }
                    PixelPackLoader.linkPacks(activity, pixelLibrary, svgLibrary);
                    PixelPackLoader.saveInstalledPixel(str);
                    // The figure cache is rebuilt from the new pack before the registry is read
                    // again below.
                    ColorByNumberData.refreshCache(getApplicationContext(), false);
                    ColorByNumberRegistry.setPixelFigures(ColorByNumberRegistry.getPixelFigures());
                    // The SVG pack is chained after the pixel pack only when packStatus is 22 or
                    // skipDownload is set, and an SVG loader exists. In every other case the
                    // screen is rebuilt through onResume, now if resumed, else on the next resume.
                    if (((PixelPackLoader.packStatus != 22) && !PixelPackLoader.skipDownload) || (svgLibrary == null)) {
                        if ((explainPopup != null) && ImageRepository.isHintAllowed()) {
                            ExplainHint.removeTaggedView(activity, R.id.rlRoot, 100);
                        }
                        // Rebuilding through onResume reloads the pager, the buttons and the ad
                        // state together. While the screen is paused, the resume that comes later
                        // does the same work.
                        if (resumed) MainActivity.this.onResume();
                        return;
                    }
                    svgLibrary.start();
                }

                @Override
                public void onProgress(long bytesDone, long bytesTotal, double percent) {
                    if (explainPopup != null) {
                        // The percent is rounded to a whole number, so 42.6 is shown as "43%".
                        explainPopup.setHintText(getString(R.string.onDemandPack_loading, (String.format("%.0f", percent) + "%")));
                    }
                }
            };
            pixelLibrary.start();
            // The loading hint appears only while the pack's check file cannot be read. It is
            // tagged 100, so removeTaggedView with tag 100 can close it.
            if ((pixelLibrary == null) || (pixelLibrary.readCheckFile(pixelLibrary.checkFileName) == null)) {
                if (explainPopup == null) {
                    explainPopup = new ExplainHint(this.activity);
                }
                explainPopup.showHint("4m", "left", getString(R.string.onDemandPack_loading, ""), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
            }
        }
        if (((svgLibrary == null) && (PixelPackLoader.packStatus != 21)) || ((svgLibrary == null) && (forcedPackType == 2))) {
            svgLibrary = new PixelPackLoader(this, "OnDemandPack_svg", "OnDemandPack_svg_check.png") {
                @Override
                public void onPackReady(String str) {
                    if (str == null) {
                        return;
                    }
                    // When the SVG pack arrives, the loading hint is removed and the installed
                    // pack is recorded before the screen is rebuilt.
                    ColorByNumberRegistry.setSvgFigures(ColorByNumberRegistry.getSvgFigures());
                    if ((explainPopup != null) && ImageRepository.isHintAllowed()) {
                        ExplainHint.removeTaggedView(activity, R.id.rlRoot, 100);
                    }
                    PixelPackLoader.saveInstalledSvg(str);
                    if (resumed) MainActivity.this.onResume();
                }

                @Override
                public void onProgress(long bytesDone, long bytesTotal, double percent) {
                    if (explainPopup != null) {
                        explainPopup.setHintText(getString(R.string.onDemandPack_loading, (String.format("%.0f", percent) + "%")));
                    }
                }
            };
            if (PixelPackLoader.packStatus != 22) {
                svgLibrary.start();
                if ((pixelLibrary == null) || (pixelLibrary.readCheckFile(pixelLibrary.checkFileName) == null)) {
                    if (explainPopup == null) {
                        explainPopup = new ExplainHint(this.activity);
                    }
                    // When packStatus is 12, the SVG download still starts, but no loading hint is
                    // shown.
                    if (PixelPackLoader.packStatus != 12) {
                        explainPopup.showHint("4m", "left", getString(R.string.onDemandPack_loading, ""), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                    }
                }
            }
        }
    }

    /**
     * Forces a load of the pack for the layout just chosen: type 2 in panel mode and type 1
     * otherwise. Only a pixel reload links both loaders first.
     */
    private void reloadPacks() {
        if (panelMode) {
            forcedPackType = 2;
        } else {
            forcedPackType = 1;
        }
        if (forcedPackType == 1) {
            PixelPackLoader.linkPacks(this, pixelLibrary, svgLibrary);
        }
        loadOnDemandPacks();
        forcedPackType = 0;
    }

    private void loadPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mode = sp.getInt("mode", ImageRepository.MODE_HOME);
        // The page key includes the mode, so the home and detail modes each remember their own
        // page, for example "viewPagerPage_" followed by the mode value.
        savedPagerPosition = sp.getInt("viewPagerPage_" + mode, -1);
        clickCounter = sp.getInt("clickCounter", -1);
        showPixelModeFlag = sp.getBoolean("flagShowPixelMode", false);
        showPanelModeFlag = sp.getBoolean("flagShowPanelMode", false);
    }

    /**
     * The stored purchase flag is the starting point, and AdPolicy overrides it. If ads are
     * forced, that setting wins over ad-free.
     */
    private void loadAdsState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        isNoAds = sp.getBoolean("isNoAds", false);
        if (AdPolicy.isAdsForced()) {
            isNoAds = false;
        } else if (AdPolicy.isAdFree()) {
            isNoAds = true;
        }
    }

    /**
     * Builds three parallel lists that share one index: a URL, an icon and a level tag. The first
     * entry is always the developer page. Each of the 12 app entries is added only when its folder
     * is missing at the external storage root. With every folder missing there are 13 entries; if
     * only the landscape folder exists there are 12, and position 1 is fantasy. A click uses the
     * adapter position to index storeUrls.
     */
    private void setupStoreIcons() {
        //ストアの一覧を表示
        final ArrayList<String> storeUrls = new ArrayList<>();
        ArrayList<Integer> imgResArray = new ArrayList<>();
        ArrayList<String> storeIconTag = new ArrayList<>();
        storeUrls.add("https://play.google.com/store/apps/developer?id=ExampleDeveloper");
        imgResArray.add(R.drawable.icon_000_more);
        storeIconTag.add("");
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_landscape").exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_landscape");
            imgResArray.add(R.drawable.icon_106_landscape);
            storeIconTag.add("Lv3");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_fantasy").exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_fantasy");
            imgResArray.add(R.drawable.icon_121_fantasy);
            storeIconTag.add("Lv3");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_flower").exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_flower");
            imgResArray.add(R.drawable.icon_103_flower);
            storeIconTag.add("Lv3");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_cat").exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_cat");
            imgResArray.add(R.drawable.icon_111_cat);
            storeIconTag.add("Lv3");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_dog").exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_dog");
            imgResArray.add(R.drawable.icon_112_dog);
            storeIconTag.add("Lv3");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_mandala").exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_mandala");
            imgResArray.add(R.drawable.icon_102_mandala);
            storeIconTag.add("Lv3");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_art").exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_art");
            imgResArray.add(R.drawable.icon_107_art);
            storeIconTag.add("Lv4");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_poupelle").exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_poupelle");
            imgResArray.add(R.drawable.icon_099_poupelle);
            storeIconTag.add("Lv4");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_anime").exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_anime");
            imgResArray.add(R.drawable.icon_105_anime);
            storeIconTag.add("Lv4");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_food").exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_food");
            imgResArray.add(R.drawable.icon_108_food);
            storeIconTag.add("Lv2");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_san").exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_san");
            imgResArray.add(R.drawable.icon_101_san);
            storeIconTag.add("Lv1");
        }
        if (!new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorNo33_beginner").exists()) {
            storeUrls.add("https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_beginner");
            imgResArray.add(R.drawable.icon_100_beginner);
            storeIconTag.add("Lv0");
        }
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvIcons);
        recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false));
        ColorListAdapter adapter = new ColorListAdapter(this, imgResArray, storeIconTag) {
            @Override
            public void onItemClick(View view, int position) {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(storeUrls.get(position)));
                MainActivity.this.startActivity(launchIntent);
            }
        };
        recyclerView.setAdapter(adapter);
    }

    /**
     * The caller must have a non-null adRewardedVideo, since it is read without a check. Opening
     * the popup lowers clickCounter by one, and tapping Watch with an ad ready raises it back
     * before the ad plays. Cancelling, or having no ad to show, leaves the lowered value but never
     * below -2, so the next play lands on the ad slot again.
     */
    private void showVideoPopup() {
        final AnchoredPopup popup = new AnchoredPopup(activity);
        View contentViewVideo = activity.getLayoutInflater().inflate(R.layout.util_popup_video, null);
        Button btnVideo = (Button) contentViewVideo.findViewById(R.id.btnVideo);
        Button btnVideoCancel = (Button) contentViewVideo.findViewById(R.id.btnCancel);
        loadingText = (TextView) contentViewVideo.findViewById(R.id.txtloading);
        if (AppUtils.isOnline(activity) && adRewardedVideo.isLoaded()) {
            // 操作可能
            loadingText.setText(" ");
        } else {
            // ローディング中
            loadingText.setText(getString(R.string.watchVideo_loading));
        }
        clickCounter--;

        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
                if (adRewardedVideo != null && adRewardedVideo.isLoaded()) {
                    clickCounter++;
                    adRewardedVideo.show();
                } else {
                    // 動画広告が無い旨を表示
                    ExplainHint explainPopup = new ExplainHint(activity);
                    explainPopup.showHint("4m", "center", getString(R.string.noVideoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
                    clickCounter = Math.max(-2, clickCounter);
                }
            }
        });
        btnVideoCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopup().isShowing()) {
                    popup.getPopup().dismiss();
                }
                clickCounter = Math.max(-2, clickCounter);
            }
        });
        popup.setContentView(contentViewVideo);
        popup.setGravity(Gravity.CENTER);
        popup.setPortraitHeightRatio(-1.0);
        popup.getPopup().setOutsideTouchable(true);
        popup.getPopup().setFocusable(true);
        popup.showAt(R.id.rlRoot);
    }

    /**
     * Writes 0 to the saved scroll offset "<category>_<mode>" of every category of the current
     * mode only, then resets every attached fragment's scroll.
     */
    private void resetScrollPositions() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        // 現在モードの全カテゴリの値をリセット
        int currentMode = ImageRepository.getMode();
        for (int i = 0; i < ImageRepository.getCategoryCount(); i++) {
            editor.putInt(ImageRepository.getCategoryName(i) + "_" + currentMode, 0);
        }
        editor.commit();
        List<Fragment> fragmentsList = getSupportFragmentManager().getFragments();
        for (int k = 0; k < fragmentsList.size(); k++) {
            // Every fragment the manager holds is cast, so only ImageGridFragment instances may be
            // attached at this point.
            ImageGridFragment frag = (ImageGridFragment) fragmentsList.get(k);
            if (frag != null) frag.resetScroll();
        }
    }

    /**
     * Opens the pixel preview popup for the image saved in preferences, using the current page's
     * fragment. Bitmaps already cached on the fragment are reused, so each source below is tried
     * only while previewBitmap is still null.
     */
    private void loadPixelImage() {
        ImageGridFragment fragment = (ImageGridFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        if (fragment != null) {
            PenVideoMaker penVideoMaker = new PenVideoMaker() {
                @Override
                public void goBack() {
                }
            };
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String imageName = sp.getString("imageName", "");
            String imagePath = sp.getString("imagePath", "");
            int imageId = sp.getInt("imageId", -1);
            if (fragment.previewBitmap == null) {
                // imageId -5 reads the figure PNG from the on-demand pixel pack. Any other id is
                // decoded as a drawable resource.
                if (imageId == -5) {
                    fragment.previewBitmap = PixelPackLoader.toColorBitmap(PixelPackLoader.openAsset("pixel/z_fig_" + imageName + ".png", "OnDemandPack_pixel", this));
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inScaled false decodes the resource at its stored pixel size, with no
                    // density scaling.
                    options.inScaled = false; //リサイズ禁止
                    fragment.previewBitmap = BitmapFactory.decodeResource(getResources(), imageId, options);
                }
            }
            if (fragment.previewBitmap == null) {
                fragment.previewBitmap = Zoom_view.loadFigureBitmap(imageId, imagePath, imageName);
            }
            if (fragment.previewBitmap == null) {
                // Only imageId -4 has this last fallback: the figure's PNG first, then an SVG
                // render at SVG_PREVIEW_SIZE.
                if (imageId == -4) {
                    fragment.previewBitmap = ColorByNumberFeatures.loadFigurePng(imageName + ".png", this);
                    if (fragment.previewBitmap == null) {
                        fragment.previewBitmap = ColorByNumberFeatures.renderSvg(imageName + ".svg", this, false, SVG_PREVIEW_SIZE, false, true);
                    }
                }
            }
            if (fragment.thumbnailBitmap == null) {
                // The thumbnail is a grayscale copy of the preview and is made only once per
                // fragment.
                fragment.thumbnailBitmap = Zoom_view.toGrayscale(fragment.previewBitmap);
            }
            fragment.popup = penVideoMaker.showPopup(this, fragment.thumbnailBitmap, null, fragment.previewBitmap, imageName);
            fragment.popup.showAt(R.id.rlRoot);
        }
    }

    /**
     * Shows a non-cancelable spinner and schedules loadImageRunnable 300 ms later on the same
     * handler. Any earlier pending post is removed first, so repeated calls lead to a single load.
     * currentFragment is set before the post because the runnable depends on it.
     */
    private void loadSvgImage() {
        currentFragment = (ImageGridFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        if (currentFragment != null) {
            if (activity != null && !activity.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("....");
            progressDialog.show();
            handler.removeCallbacks(loadImageRunnable);
            handler.postDelayed(loadImageRunnable, 300);
        }
    }

    private void saveState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        int currentMode = ImageRepository.getMode();
        // The page is stored under the key of the mode being left, so this must run before the
        // mode changes.
        edit.putInt("viewPagerPage_" + currentMode, pager.getCurrentItem());
        edit.putInt("clickCounter", clickCounter);
        edit.putInt("mode", currentMode);
        // The flag for the current layout is turned on only once its loader exists. It is never
        // turned off here.
        if (panelMode) {
            if (svgLibrary != null) {
                showPanelModeFlag = true;
                edit.putBoolean("flagShowPanelMode", true);
                Log.i("hogeHideShow", "flagSvg");
            }
        } else {
            if (pixelLibrary != null) {
                showPixelModeFlag = true;
                edit.putBoolean("flagShowPixelMode", true);
                Log.i("hogeHideShow", "not flagSvg");
            }
        }
        edit.commit();
    }

    /**
     * Stores the mode that was just set, so flipAnimation's loadPreferences reads back the page
     * for the new mode. It repeats the flag logic of saveState, but leaves out the pager page and
     * the click counter.
     */
    private void savePanelFlags() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("mode", ImageRepository.getMode());
        if (panelMode) {
            if (svgLibrary != null) {
                showPanelModeFlag = true;
                edit.putBoolean("flagShowPanelMode", true);
            }
        } else {
            if (pixelLibrary != null) {
                showPixelModeFlag = true;
                edit.putBoolean("flagShowPixelMode", true);
            }
        }
        edit.commit();
    }

    /**
     * Used from API level 30 (R) upward in place of the direct scan. The message names the SD card
     * app folder when it exists. Closing the hint opens the folder picker.
     */
    private void showFolderPermissionDialog() {
        // 説明を閉じたらフォルダ選択へ
        ExplainHint explainPopup = new ExplainHint(activity) {
            @Override
            public void onDismissed() {
                super.onDismissed();
                openDocumentTree();
            }
        };
        File userDir = new File(AppUtils.getSdcardAppDir());
        String explain;
        if (userDir.exists()) {
            explain = getString(R.string.explain_searchUserDataFolder1, AppUtils.getSdcardAppDir());
        } else {
            explain = getString(R.string.explain_searchUserDataFolder2);
        }
        explainPopup.showHint("4m", "left", explain, R.id.rlRoot, R.id.rlRoot, 20, true, 100);
    }

    /**
     * importedCount stays 0 when the restore throws, so the failure toast is followed by "0
     * imported" and the pages are not rebuilt. The cache is refreshed either way.
     */
    private void importSettings(Uri uri) {
        int importedCount = 0;
        try {
            importedCount = BackupArchive.restore(this, uri);
            Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_invalidFile), Toast.LENGTH_SHORT).show();
        }
        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        Toast.makeText(getApplicationContext(), getString(R.string.toast_imported, importedCount), Toast.LENGTH_SHORT).show();
        // The figure cache is refreshed even when nothing was imported.
        ColorByNumberData.refreshCache(getApplicationContext(), true);
        if (importedCount > 0) {
            // The current tab is read before the data changes and set again afterwards, and
            // notifyDataSetChanged then rebuilds all pages.
            int currentPosition = pager.getCurrentItem();
            pager = (ViewPager) findViewById(R.id.pager);
            pager.setCurrentItem(currentPosition);
            ImageRepository.refresh(activity);
            updateModeButtons();
            pager.getAdapter().notifyDataSetChanged();
        }
        searchRunning = false;
    }

    /**
     * The initial URI only suggests where the picker starts. Request code 779 is the one
     * onActivityResult passes to importSettings.
     */
    private void openDocumentTree() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, AppUtils.getPublicAppDataDir());
        startActivityForResult(intent, 779);
    }

    /**
     * The background color is applied to the toolbar, the tabs and the pager. Tab text colors are
     * set only for the two known modes; any other mode keeps the current colors.
     */
    private void applyThemeColor(int themeColor) {
        findViewById(R.id.rlToolBar).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), themeColor));
        findViewById(R.id.tabs).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), themeColor));
        findViewById(R.id.pager).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), themeColor));
        if (ImageRepository.getMode() == ImageRepository.MODE_HOME) {
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.black), ContextCompat.getColor(getApplicationContext(), R.color.pink));
        }
        if (ImageRepository.getMode() == ImageRepository.MODE_DETAIL) {
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setTabTextColors(ContextCompat.getColor(getApplicationContext(), R.color.white), ContextCompat.getColor(getApplicationContext(), R.color.yellow));
        }
    }

    /**
     * The order of the steps matters, because later blocks override earlier visibility. In home
     * mode with the panel layout, search, camera and folder are first shown and then hidden. The
     * mode-flag checks and the noSvg check come last, so they can hide the switch buttons whatever
     * the mode blocks decided.
     */
    private void updateModeButtons() {
        if (panelMode) {
            findViewById(R.id.btnModePanelPixel).setBackgroundResource(R.drawable.comp_btn_mode_pixel);
            findViewById(R.id.btnModePanelPixel2).setBackgroundResource(R.drawable.comp_btn_mode_pixel);
        } else {
            findViewById(R.id.btnModePanelPixel).setBackgroundResource(R.drawable.comp_btn_mode_panel);
            findViewById(R.id.btnModePanelPixel2).setBackgroundResource(R.drawable.comp_btn_mode_panel);
        }
        if (ImageRepository.getMode() == ImageRepository.MODE_HOME) {
            findViewById(R.id.rvIcons).setVisibility(View.VISIBLE);
            findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnModePanelPixel).setVisibility(View.VISIBLE);
            findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
            findViewById(R.id.txtMyGallery).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnCamera).setVisibility(View.VISIBLE);
            findViewById(R.id.btnFolder).setVisibility(View.VISIBLE);
            findViewById(R.id.btnHatena).setVisibility(View.VISIBLE);
            findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);
            if (panelMode) {
                findViewById(R.id.btnSearch).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnCamera).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnFolder).setVisibility(View.INVISIBLE);
            }
            // Home mode asks canShowGallery with the current layout, while detail mode asks with
            // the opposite layout for its switch button.
            if (ImageRepository.canShowGallery(panelMode)) {
                findViewById(R.id.btnGallery).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btnGallery).setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.btnSetting).setVisibility(View.VISIBLE);
            applyThemeColor(R.color.lightGray);
        }
        if (ImageRepository.getMode() == ImageRepository.MODE_DETAIL) {
            findViewById(R.id.rvIcons).setVisibility(View.GONE);
            findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
            findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
            if (ImageRepository.canShowGallery(!panelMode)) {
                findViewById(R.id.btnModePanelPixel2).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.txtMyGallery).setVisibility(View.VISIBLE);
            findViewById(R.id.btnCamera).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnFolder).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnGallery).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnHatena).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnSearch).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnSetting).setVisibility(View.INVISIBLE);
            applyThemeColor(R.color.black);
        }
        if (panelMode && !showPixelModeFlag) {
            findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
        }
        if (!panelMode && !showPanelModeFlag) {
            findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
        }
        // If the pixel pack's "noSvg.txt" check gives a path that exists and SVG is not available,
        // both switch buttons are hidden.
        if (pixelLibrary != null) {
            String fp = pixelLibrary.readCheckFile("noSvg.txt");
            if (fp != null && !fp.isEmpty() && fp != "" && new File(fp).exists()) {
                if (!ColorByNumberFeatures.isSvgAvailable(this)) {
                    findViewById(R.id.btnModePanelPixel).setVisibility(View.INVISIBLE);
                    findViewById(R.id.btnModePanelPixel2).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Rotates the root view from 0° to 90°, so it ends edge-on, then from 270° to 360°. The
     * content is swapped at the start of the second half, while the view is turned away. With
     * instantAnimation set, the halves take 0 ms and 50 ms instead of 150 ms each, and the mode
     * explanation is shown afterwards.
     */
    private void flipAnimation(final boolean isHome) {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.rlRoot);
        final int centerX = container.getWidth() / 2;
        final int centerY = container.getHeight() / 2;
        Animation rotateAnimation = new FlipAnimation(0.0f, 90.0f, centerX, centerY, 0.0f, isHome);
        if (instantAnimation) {
            rotateAnimation.setDuration(0);
        } else {
            rotateAnimation.setDuration(150);
        }
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                RelativeLayout container = (RelativeLayout) findViewById(R.id.rlRoot);
                Animation rotateAnimation2 = new FlipAnimation(270.0f, 360.0f, centerX, centerY, 0.0f, isHome);
                if (instantAnimation) {
                    rotateAnimation2.setDuration(50);
                } else {
                    rotateAnimation2.setDuration(150);
                }
                rotateAnimation2.setFillAfter(true);
                rotateAnimation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        ViewPager pager = (ViewPager) findViewById(R.id.pager);
                        pager.setCurrentItem(0);
                        ImageRepository.refresh(activity);
                        updateModeButtons();
                        pager.getAdapter().notifyDataSetChanged();
                        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
                        // getChildCount counts the page views the pager holds, not the adapter
                        // count. Each index from the tab count upward is fetched or created, then
                        // destroyed, and any error is ignored.
                        if (tabs.getTabCount() < pager.getChildCount()) {
                            for (int j = tabs.getTabCount(); j < pager.getChildCount(); j++) {
                                try {
                                    Object instobj = pager.getAdapter().instantiateItem(pager, j);
                                    if (instobj != null) pager.getAdapter().destroyItem(pager, j, instobj);
                                } catch (Exception ignore) {
                                }
                            }
                        }
                        // Runs after the mode was saved by the button handler, so it reads the
                        // saved page of the new mode. When none was saved, page 0 is used.
                        loadPreferences();
                        if (savedPagerPosition == -1) {
                            savedPagerPosition = 0;
                        }
                        if (savedPagerPosition < pager.getAdapter().getCount()) {
                            pager.setCurrentItem(savedPagerPosition);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (instantAnimation) {
                            ExplainHint explainPopup = new ExplainHint(activity);
                            if (panelMode) {
                                explainPopup.showPopup(R.id.rlRoot, R.drawable.explain007_chose_panel_mode, R.drawable.explain007_chose_panel_mode, true, 99);
                            } else {
                                explainPopup.showPopup(R.id.rlRoot, R.drawable.explain007_chose_pixel_mode, R.drawable.explain007_chose_pixel_mode, true, 99);
                            }
                            // Only btnClick_panelPixel sets the flag, so the explanation appears
                            // only after a layout switch, and the flag is cleared here.
                            instantAnimation = false;
                        }
                        // The page that ends up showing realigns its toolbar to its grid once the
                        // rotation is done.
                        currentFragment = (ImageGridFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                        if (currentFragment != null) {
                            currentFragment.syncToolbarToGrid();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                container.startAnimation(rotateAnimation2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(rotateAnimation);
    }

    /**
     * Runs only in ad-free builds. For each file in user/ whose name contains "_colBN33", it
     * writes a PNG into user/fig/ with that text replaced by ".png". For example, "cat_colBN33"
     * becomes "cat.png" and "a_colBN33.jpg" becomes "a.png.jpg". A target that already exists is
     * skipped, so the conversion runs once per file.
     */
    private void convertCameraImages() {
        if (AdPolicy.isAdFree()) {
            File userFolder = new File(AppUtils.getStoragePath() + "user");
            if (!userFolder.exists()) userFolder.mkdir();

            File figFolder = new File(AppUtils.getStoragePath() + "user/fig");
            if (!figFolder.exists()) figFolder.mkdir();

            File[] files = userFolder.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile() && files[i].getName().contains("_colBN33")) {
                        File dest = new File(AppUtils.getStoragePath() + "user/fig/" + files[i].getName().replace("_colBN33", ".png"));
                        if (!dest.exists()) {
                            try {
                                Bitmap bitmap = BitmapSaver.decodeFile(files[i].getAbsolutePath());
                                // An undecodable file leaves no empty target, so a later run
                                // tries it again.
                                if (bitmap == null) continue;
                                try {
                                    OutputStream out = new FileOutputStream(dest);
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();
                                } catch (Exception ignore) {
                                } finally {
                                    if (bitmap != null) {
                                        // Each decoded bitmap is recycled after it is written, so
                                        // only one file's pixels are held at a time.
                                        bitmap.recycle();
                                    }
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public ImageViewerDialog getExplainDialog() {
        return infoDialog;
    }

    /**
     * The counter is incremented and then reduced mod 3 once it is positive, so it cycles 0, 1, 2
     * after any negative start. From the default -1, the plays go 0 (free), 1 (free), 2 (ad slot).
     * Any negative value is also an ad slot. Ads apply only in pixel layout and only when isNoAds
     * is false.
     */
    public void handlePlayClick(ImageGridFragment fragment, int position) {
        clickCounter++;
        if (clickCounter > 0) {
            clickCounter = clickCounter % 3;
        }
        if (!isNoAds && ((clickCounter < 0) || ((clickCounter % 3) == 2)) && !panelMode) {
            if ((adRewardedVideo != null) && !adRewardedVideo.hasLoadFailed()) {
                // With fewer than two pixel figures the ad is skipped. The counter is stepped back
                // so that the next play lands on the ad slot again.
                if ((!panelMode && (ColorByNumberRegistry.getPixelFigures().size() < 2)) || (panelMode && (ColorByNumberRegistry.getSvgFigures().size() < 2))) {
                    clickCounter--;
                    fragment.launchColorByNumber(position);
                    return;
                }
                adsOnComplete = false;
                pendingFragment = fragment;
                pendingPosition = position;
                adsTargetId = 1;
                showVideoPopup();
                return;
            }
            // With no ad manager, or with a failed ad load, the play starts at once. For example,
            // the counter goes 1 → 2 (ad slot) → back to 1, and the next play reaches 2 again.
            clickCounter--;
            fragment.launchColorByNumber(position);
            return;
        }
        fragment.launchColorByNumber(position);
    }

    /**
     * saveState must come before setHomeMode so the page is stored under the detail key.
     * savePanelFlags then stores the home mode for the flip to read back.
     */
    public void btnClick_back(View v) {
        saveState();
        ImageRepository.setHomeMode();
        savePanelFlags();
        flipAnimation(true);
    }

    /**
     * Both the camera and folder buttons open CameraFolderActivity. Only the REQUEST_IMAGE extra
     * differs: 100 here and 101 for the folder.
     */
    public void btnClick_camera(View v) {
        Intent intent = new Intent(MainActivity.this, CameraFolderActivity.class);
        intent.putExtra("REQUEST_IMAGE", 100);
        startActivity(intent);
    }

    public void btnClick_folder(View v) {
        Intent intent = new Intent(MainActivity.this, CameraFolderActivity.class);
        intent.putExtra("REQUEST_IMAGE", 101);
        startActivity(intent);
    }

    public void btnClick_gallery(View v) {
        saveState();
        ImageRepository.setDetailMode();
        savePanelFlags();
        flipAnimation(false);
    }

    /**
     * The pixel layout gets four explanation images and the panel layout the first two. The dialog
     * is kept in infoDialog so getExplainDialog can return it.
     */
    public void btnClick_hatena(View v) {
        infoDialog = new ImageViewerDialog();
        final ArrayList<Integer> imgResArray = new ArrayList<>();
        if (panelMode) {
            imgResArray.add(R.drawable.explain003_main1);
            imgResArray.add(R.drawable.explain003_main2);
        } else {
            imgResArray.add(R.drawable.explain003_main1);
            imgResArray.add(R.drawable.explain003_main2);
            imgResArray.add(R.drawable.explain003_main3);
            imgResArray.add(R.drawable.explain003_main4);
        }
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("imageIdArray", imgResArray);
        infoDialog.setArguments(bundle);
        infoDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * The state is saved before the layout is toggled, so the flag of the layout being left is
     * recorded. The new value goes to ColorByNumberFeatures, which onResume reads back through
     * useSvgLayout. The quick flip is followed by a forced load of the new layout's pack.
     */
    public void btnClick_panelPixel(View v) {
        if (pixelLibrary != null) Log.i("hoge:::", "util_OnDemand_pixel");
        if (svgLibrary != null) Log.i("hoge:::", "util_OnDemand_svg");
        saveState();
        panelMode = !panelMode;
        ColorByNumberFeatures.setPanelMode(this, panelMode);
        instantAnimation = true;
        flipAnimation(panelMode);
        reloadPacks();
    }

    /**
     * Ignored while a search is running. From API level 30 (R) upward it goes through the folder
     * picker and a settings restore. Older versions show a cancelable spinner and run
     * importRunnable 100 ms later.
     */
    public void btnClick_search(View view) {
        if (searchRunning) return;
        if ((activity != null) && (!activity.isFinishing())) {
            if ((activity != null) && (!activity.isFinishing())) {
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                showFolderPermissionDialog();
            } else {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.show();
                searchRunning = true;
                handler.postDelayed(importRunnable, 100);
            }
        }
    }

    public void btnClick_setting(View v) {
        startActivity(new Intent(this, SettingPrefActivity.class));
    }

    /**
     * Marks the pending video as target 2, so the reward does not launch a play. After the video
     * completes, onResume opens the image preview instead.
     */
    public void prepareRewardedPlay(ImageGridFragment fragment, View v, int position, Activity activity, AnchoredPopup popup) {
        adsOnComplete = false;
        pendingFragment = fragment;
        pendingPosition = position;
        adsTargetId = 2;
        pendingView = v;
    }

    public RewardedVideoManager getRewardedAd() {
        return adRewardedVideo;
    }

    @Override
    public void onDialogDismissed() {
        if (panelMode) {
            loadSvgImage();
        } else {
            loadPixelImage();
        }
    }

    public ViewPager getPager() {
        return pager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // Only a successful result for request 779 that carries a data URI leads to a restore.
        if (resultCode == RESULT_OK) {
            if (requestCode == 779) {
                if (returnedIntent.getData() != null) {
                    importSettings(returnedIntent.getData());
                }
            }
        }
    }

    /**
     * adRewardedVideo starts as null so that the first resume creates it through
     * prepareAdRunnable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // appContext is set before the helper calls below and before the later lifecycle steps.
        AppUtils.appContext = getApplicationContext();
        uiHandler = new Handler();
        new ConsentManager(this).requestConsent();
        // Runs on every create, but files already converted are skipped.
        convertCameraImages();
        billingManager = new BillingHelper(this) {
            @Override
            public void onReady() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When ads are forced, the purchase state reported by billing is ignored.
                        // Otherwise billing can only switch ads off here.
                        if (AdPolicy.isAdsForced()) {
                            return;
                        }
                        if (isNoAds()) {
                            isNoAds = true;
                        }
                    }
                });
            }
        };
        billingManager.start();
        adRewardedVideo = null;
        setupStoreIcons();
    }

    /**
     * Releases billing and the ad manager and stops both pack loaders, each only if it was
     * created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingManager != null) {
            billingManager.release();
        }
        if (adRewardedVideo != null) {
            adRewardedVideo.destroy();
        }
        if (pixelLibrary != null) {
            pixelLibrary.stop();
        }
        if (svgLibrary != null) {
            svgLibrary.stop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed by returning false. It does nothing during a search,
        // returns to home from detail mode, shows the pending rating prompt, or else resets the
        // saved scroll offsets and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (searchRunning) return false;

            // ギャラリー表示中はホームへ戻る
            if (ImageRepository.getMode() == ImageRepository.MODE_DETAIL) {
                btnClick_back(null);
                return false;
            }
            if (askRatingPending) {
                askRatingPending = false;
                showRatingDialog();
            } else {
                resetScrollPositions();
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared first, so a pack that finishes during the steps below does not call onResume on
        // a paused screen.
        resumed = false;
        saveState();
        handler.removeCallbacks(importRunnable);
        if ((activity != null) && (!activity.isFinishing())) {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        // The import runnable was just cancelled, so the search guard is cleared, otherwise later
        // searches would stay blocked.
        searchRunning = false;
        handler.removeCallbacks(prepareAdRunnable);
        handler.removeCallbacks(createAdRunnable);
        handler.removeCallbacks(loadImageRunnable);
        handler.removeCallbacks(permissionCheckRunnable);
        if (billingManager != null) {
            billingManager.pause();
        }
        if (adRewardedVideo != null) {
            adRewardedVideo.pause();
        }
        // Removes the loading hint tagged 100. onResume and the pack callbacks remove the same
        // tag.
        ExplainHint.removeTaggedView(this, R.id.rlRoot, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            AppUtils.storageMode = 0;
            // A refusal only shows a toast. The next resume's checkStoragePermission then finishes
            // the screen, because one request has already been made.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), getString(R.string.toast_permission_required), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        Log.i("hogehoge", "onResume");
        // panelMode is read before the pager and buttons are built, because both depend on it.
        panelMode = ColorByNumberFeatures.useSvgLayout(this);
        playCount = countCompletedImages(false) + countCompletedImages(true);
        if (20 < playCount) askRatingPending = true;
        // activity must be assigned before the runnables posted below read it.
        activity = this;
        // ストレージ権限チェック
        checkStoragePermission();
        // 設定ロード
        loadPreferences();
        ImageRepository.init();
        setupViewPager();
        updateModeButtons();
        if (billingManager != null) {
            billingManager.resume();
        }
        if (adRewardedVideo != null) {
            adRewardedVideo.resume();
        }
        // The ad state is merged before the ad runnable is posted, so an ad-free state skips ad
        // preparation entirely.
        loadAdsState();
        if (!isNoAds) {
            handler.postDelayed(prepareAdRunnable, 0);
        }
        // 停止中に動画広告の視聴が完了していた場合
        if (adsOnComplete && adsTargetId == 2) {
            adsOnComplete = false;
            if (panelMode) loadSvgImage();
            else loadPixelImage();
        }
        if ((explainPopup != null) && ImageRepository.isHintAllowed()) {
            ExplainHint.removeTaggedView(activity, R.id.rlRoot, 100);
        }
        // Posted with no delay, so the pack loading starts on the next message loop once storage
        // permission is present.
        handler.postDelayed(permissionCheckRunnable, 0);
    }
}
