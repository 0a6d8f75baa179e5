/*
 * Builds and runs the app's settings screen from the preference XML, loading it into an embedded
 * PreferenceFragment on newer platforms and directly into the activity on older ones. onCreate
 * commits a SettingFragment, whose onCreate publishes itself in the static prefFragment and calls
 * back into initPreferences. That method loads the XML, registers a change listener and posts
 * setupRunnable on the main-thread handler. Once the preferences can be found, setupRunnable hides
 * entries by purchase, ad, consent and platform state and wires click handlers. Backup and restore
 * go through system document pickers whose results come back in onActivityResult.
 */
package com.galratix.galratixLib.ColorNo33.galratixSetting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberData;
import com.galratix.galratixLib.ColorNo33.galratixColorByNumber.ColorByNumberFeatures;
import com.galratix.galratixLib.ColorNo33.galratixManual.manual_list;
import com.galratix.galratixLib.ColorNo33.galratixMonetizeBilling.Util_ActivityBilling;
import com.galratix.galratixLib.ColorNo33.ads.ConsentManager;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;
import com.galratix.galratixLib.ColorNo33.util.BackupArchive;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Most lookups go through the overridden findPreference, so on API 11 and later they depend on
 * prefFragment already being set by the fragment's onCreate.
 */
public class SettingPrefActivity extends PreferenceActivity {
	/**
	 * Assigned before the fragment transaction is committed, so the later
	 * addPreferencesFromResource call can hand the XML to this fragment.
	 */
	SettingFragment fragment; // 11以前なら null

	Context context;
	/**
	 * Set in initPreferences; onDestroy checks it for null because initPreferences may never have
	 * run.
	 */
	private SharedPreferences prefs;

	private PreferenceScreen manualScreen;
	private PreferenceScreen noAdsScreen;
	private PreferenceScreen thanksScreen;
	private PreferenceScreen reviewScreen;
	private PreferenceScreen mailScreen;
	private PreferenceScreen shareScreen;
	private PreferenceScreen infoScreen;
	private PreferenceScreen privacyPolicyScreen;
	private PreferenceScreen restoreScreen;
	private PreferenceScreen loadFromOldFolderScreen;
	private PreferenceScreen resetAdsConsentScreen;
	private PreferenceScreen backupSaveScreen;
	private PreferenceScreen backupLoadScreen;
	/**
	 * Kept in a field so onDestroy can unregister the same instance that was registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
	/**
	 * Created during activity construction on the main thread, so every posted runnable runs on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Runs only after initPreferences has set context, which its own scheduleSetup call
	 * guarantees.
	 */
	private final Runnable setupRunnable = new Runnable() {
		@Override
		public void run() {
			// Until the fragment has loaded the XML, this lookup returns null, so the runnable
			// re-posts itself every 100 ms until "noads" exists.
			noAdsScreen = (PreferenceScreen) findPreference("noads");
			if (noAdsScreen == null) {
				handler.postDelayed(this, 100);
				return;
			}
			// ---- 常にやりたい初期化
			if (!ColorByNumberFeatures.isAdFree(getApplicationContext())) { // 広告が出る場合
				if (ColorByNumberFeatures.isBillingItemAvailable(getApplicationContext())) { // 課金アイテムが売られている場合
					if (!ColorByNumberFeatures.isItemPurchased(getApplicationContext())) { // 未購入の場合
						// With ads shown, a billing item on sale and nothing bought, the
						// panel-mode box goes here and the else branch below then removes the
						// pixel-mode box, so neither is left.
						PreferenceCategory cat = (PreferenceCategory) findPreference("category_setting");
						CheckBoxPreference check = (CheckBoxPreference) findPreference("flagShowPanelMode");
						if (cat != null && check != null) {
							cat.removePreference(check);
						}
					}
				}
			}
			// When ad-free, only the panel-mode box is removed; the pixel-mode box stays.
			if (ColorByNumberFeatures.isAdFree(getApplicationContext())) { // 広告が出ない場合
				// 広告が出ないのでモードが２種類の場合、Panelに統一
				PreferenceCategory cat = (PreferenceCategory) findPreference("category_setting");
				CheckBoxPreference check = (CheckBoxPreference) findPreference("flagShowPanelMode");
				if (cat != null && check != null) {
					cat.removePreference(check);
				}
			} else {
				// 広告が出るのでモードが２種類の場合、Pixcelに統一する
				PreferenceCategory cat = (PreferenceCategory) findPreference("category_setting");
				CheckBoxPreference check = (CheckBoxPreference) findPreference("flagShowPixelMode");
				if (cat != null && check != null) {
					cat.removePreference(check);
				}
			}
			// 単色チェックボックスは課金アイテムを持つ時のみ表示
			if (!ColorByNumberFeatures.hasPurchasedItem("", getApplicationContext())) {
				PreferenceCategory cat = (PreferenceCategory) findPreference("category_setting");
				CheckBoxPreference check = (CheckBoxPreference) findPreference("flagSimpleColorMode");
				if (cat != null && check != null) {
					cat.removePreference(check);
				}
			}
			// Ad-free users lose the whole manual category; otherwise only its "manual" entry gets
			// a click handler.
			if (ColorByNumberFeatures.isAdFree(getApplicationContext())) {
				PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
				PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("category_manual");
				if (preferenceScreen != null && preferenceCategory != null) {
					preferenceScreen.removePreference(preferenceCategory);
				}
			} else {
				manualScreen = (PreferenceScreen) findPreference("manual");
				// Assumes the "manual" entry exists whenever ads are shown; a null here would
				// throw inside the runnable.
				manualScreen
						.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								// 取説リンクへ
								Intent intent = new Intent(getApplication(), manual_list.class);
								startActivity(intent);
								return true;
							}
						});
			}
			// Fetched again although the first lookup already found it; the result is the same
			// entry.
			noAdsScreen = (PreferenceScreen) findPreference("noads");
			noAdsScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getApplication(), Util_ActivityBilling.class);
					startActivity(intent);
					return true;
				}
			});
			thanksScreen = (PreferenceScreen) findPreference("thanks");
			thanksScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getApplication(), TraActivity.class);
					intent.putExtra("action", "actionThanks");
					startActivity(intent);
					return true;
				}
			});
			reviewScreen = (PreferenceScreen) findPreference("review");
			reviewScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.coloring"));
					startActivity(intent);
					return true;
				}
			});
			mailScreen = (PreferenceScreen) findPreference("mail");
			mailScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SENDTO); // ACTION_SENDTO を指定するとメーラーが起動する。
					intent.setData(Uri.parse("mailto:developer@mail.example"));
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)); // タイトルを指定。
					intent.putExtra(Intent.EXTRA_TEXT, ""); // 本文を指定。
					startActivity(intent);
					return true;
				}
			});
			shareScreen = (PreferenceScreen) findPreference("share");
			shareScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getApplication(), TraActivity.class);
					intent.putExtra("action", "actionShare");
					startActivity(intent);
					return true;
				}
			});
			infoScreen = (PreferenceScreen) findPreference("info");
			infoScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getApplication(), TraActivity.class);
					intent.putExtra("action", "actionInfo");
					startActivity(intent);
					return true;
				}
			});
			privacyPolicyScreen = (PreferenceScreen) findPreference("privacyPolicy");
			privacyPolicyScreen
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("https://sites.example/privacy-policy"));
							startActivity(intent);
							return true;
						}
					});
			restoreScreen = (PreferenceScreen) findPreference("restore");
			restoreScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					ColorByNumberData.restoreData(getApplicationContext(),
							false);
					Toast.makeText(getApplicationContext(),
							getString(R.string.alertDialog_common_ok),
							Toast.LENGTH_SHORT).show();
					return true;
				}
			});
			loadFromOldFolderScreen = (PreferenceScreen) findPreference("loadFromOldFolder");
			loadFromOldFolderScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getApplication(), TraActivity.class);
					intent.putExtra("action", "loadFromOldFolder");
					startActivity(intent);
					return true;
				}
			});
			// From Android R on, the old-folder entry stays only if the app folder exists on the
			// SD card, and "restore" is always removed. Below R, the old-folder entry always goes
			// and "restore" goes only when ad-free.
			PreferenceCategory restoreCategory = (PreferenceCategory) findPreference("restoreCategory");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				// SDカードにアプリフォルダがあれば移行
				File folder = new File(AppUtils.getSdcardAppDir());
				if (!folder.exists()) {
					restoreCategory.removePreference(loadFromOldFolderScreen);
				}
				restoreCategory.removePreference(restoreScreen);
			} else {
				restoreCategory.removePreference(loadFromOldFolderScreen);
				if (ColorByNumberFeatures.isAdFree(getApplicationContext())) {
					// 広告が出ない場合
					restoreCategory.removePreference(restoreScreen);
				}
			}
			// The reset entry is hidden when the stored "isNoAds" flag is true or consent status
			// is still UNKNOWN, and is clickable in every other state.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNoAds", false)) {
				resetAdsConsentScreen = (PreferenceScreen) findPreference("resetAdsConsent");
				PreferenceCategory privacyCategory = (PreferenceCategory) findPreference("categoryPrivacy");
				privacyCategory.removePreference(resetAdsConsentScreen);
			} else {
				switch (ConsentInformation.getInstance(context).getConsentStatus()) {
					case UNKNOWN:
						resetAdsConsentScreen = (PreferenceScreen) findPreference("resetAdsConsent");
						PreferenceCategory privacyCategory = (PreferenceCategory) findPreference("categoryPrivacy");
						privacyCategory.removePreference(resetAdsConsentScreen);
						break;
					default:
						resetAdsConsentScreen = (PreferenceScreen) findPreference("resetAdsConsent");
						resetAdsConsentScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								// Status is set to UNKNOWN before requestConsent, so the
								// ConsentManager sees consent as unanswered.
								ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.UNKNOWN);
								ConsentManager cm = new ConsentManager(context);
								cm.requestConsent();
								return true;
							}
						});
						break;
				}

			}
			// Both backup entries only launch document pickers; the work is done in
			// onActivityResult once a URI comes back.
			backupSaveScreen = (PreferenceScreen) findPreference("backupSave");
			backupSaveScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					SettingPrefActivity.this.createBackupDocument();
					return true;
				}
			});

			backupLoadScreen = (PreferenceScreen) findPreference("backupLoad");
			backupLoadScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					SettingPrefActivity.this.openRestoreFilePicker();
					return true;
				}
			});
			// Runs last, after entries have been removed and wired, so the summary is set on the
			// final screen.
			refreshSummaries();
		}
	};

	/**
	 * Polls the same way as setupRunnable, then shows the current text of the silent-pause setting
	 * as that entry's summary.
	 */
	private final Runnable summaryRunnable = new Runnable() {
		@Override
		public void run() {
			EditTextPreference silentPauseTimeSecAudio = (EditTextPreference) findPreference("silentPauseTimeSecAudio");
			if (silentPauseTimeSecAudio == null) {
				handler.postDelayed(this, 100);
				return;
			}
			silentPauseTimeSecAudio = (EditTextPreference) findPreference("silentPauseTimeSecAudio");
			silentPauseTimeSecAudio.setSummary(silentPauseTimeSecAudio.getText());
		}
	};

	/**
	 * Shared entry point for both platform paths. On API 11 and later it is reached from
	 * SettingFragment.onCreate, so fragment is already set when the XML is added.
	 */
	private void initPreferences() {
		context = this;
		addPreferencesFromResource(R.xml.preference);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				refreshSummaries();
			}
		};
		// Any change to any key reschedules the summary update, not only changes to the
		// silent-pause key.
		prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
		scheduleSetup();
	}

	/**
	 * Removing first leaves at most one pending setup run. A zero delay still defers the run until
	 * the current message, such as the fragment callback, has finished.
	 */
	private void scheduleSetup() {
		handler.removeCallbacks(setupRunnable);
		handler.postDelayed(setupRunnable, 0);
	}

	/**
	 * Throws nothing to callers: any exception from extraction becomes an invalid-file toast. The
	 * success toast shows only if extractBackup returns normally.
	 */
	private void restoreFromFile(Uri uri) {
		String path = AppUtils.getStoragePath();
		// Pairs each of the four names with the folder of the same name under the storage path;
		// backupToFile lists the same four folders.
		Map<String, String> map = new HashMap<>();
		map.put("comp", path + "comp");
		map.put("fig", path + "fig");
		map.put("order", path + "order");
		map.put("user", path + "user");
		try {
			BackupArchive.extractBackup(this, uri, map);
			Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_success), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_invalidFile), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Request code 778 is what onActivityResult matches to route the chosen URI to
	 * restoreFromFile.
	 */
	private void openRestoreFilePicker() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, AppUtils.getPublicAppDataDir());
		startActivityForResult(intent, 778);
	}

	private void noop() {
		return;
	}

	/**
	 * Drops any pending summary run before posting a new one, so a burst of preference changes
	 * leads to one update.
	 */
	private void refreshSummaries() {
		noop();
		handler.removeCallbacks(summaryRunnable);
		handler.postDelayed(summaryRunnable, 0);
	}


	/**
	 * Backs up the same four folders that restoreFromFile extracts, so both lists must change
	 * together. A failure is logged and shown in a toast.
	 */
	private void backupToFile(Uri uri) {
		// The order and names here must match the map in restoreFromFile for a backup to restore
		// into the same folders.
		List<File> files = new ArrayList<>();
		String path = AppUtils.getStoragePath();
		files.add(new File(path + "comp"));
		files.add(new File(path + "fig"));
		files.add(new File(path + "order"));
		files.add(new File(path + "user"));
		OutputStream out = null;
		try {
			out = getContentResolver().openOutputStream(uri);
			BackupArchive.writeBackup(this, path, files, uri);

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), getString(R.string.toast_not_save), Toast.LENGTH_SHORT).show();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Suggests a name dated from the device's default time zone and lets the user pick where the
	 * zip is created.
	 */
	private void createBackupDocument() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		// Calendar.MONTH counts from zero, hence the +1: month index 0 prints as 01, and day 5
		// pads to 05. Locale.US keeps the digits ASCII whatever the device language.
		String filename = String.format(
				Locale.US,
				"%04d-%02d-%02d_backup_" + getString(R.string.app_name) + ".zip",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH)
		);
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_TITLE, filename);
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, AppUtils.getPublicAppDataDir());
		// Request code 777 is matched in onActivityResult to send the created document's URI to
		// backupToFile.
		startActivityForResult(intent, 777);
	}

	/**
	 * Overridden so existing calls keep working on both platform paths; on newer platforms the XML
	 * goes to the fragment rather than the activity.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void addPreferencesFromResource(int id) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// ----- 11以前
			super.addPreferencesFromResource(id);
		} else {
			// ----- 11以後
			if (fragment != null)
				fragment.addPreferencesFromResource(id);
			else {
				// pushすることでSettingFragmentのonCreateが呼ばれ、そのなかでprefFragmentが設定されます。
				fragment = new SettingFragment();
				// In this branch the id is not loaded here; the new fragment's onCreate calls
				// initPreferences, which calls back into this method with fragment set.
				getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
			}
		}
	}

	/**
	 * On API 11 and later, lookups go to the static prefFragment, which belongs to the most
	 * recently created fragment.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Preference findPreference(CharSequence key) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// ----- 11以前
			return super.findPreference(key);
		} else {
			// ----- 11以後
			return prefFragment.findPreference(key);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers return a different result code and are ignored, as are unknown request
		// codes and results without a URI.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 777) {
				if (data.getData() != null) {
					backupToFile(data.getData());
				}
			} else if (requestCode == 778) {
				if (data.getData() != null) {
					restoreFromFile(data.getData());
				}

			}
		}
	}

	/**
	 * Older platforms load preferences straight away; newer ones defer all setup until the
	 * fragment is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// ----- 11以前
			initPreferences();
		} else {
			// ----- 11以後
			// pushすることでSettingFragmentのonCreateが呼ばれ、そのなかでprefFragmentが設定されます。
			fragment = new SettingFragment();
			// Replacing android.R.id.content makes the fragment the whole visible screen.
			getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	/**
	 * Carries no state of its own; it only publishes itself and triggers initialisation of its
	 * host activity.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SettingFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Must be set before initPreferences runs, because everything that loads or finds
			// preferences goes through prefFragment.
			prefFragment = this;
			((SettingPrefActivity) getActivity()).initPreferences();
		}
	}

	/**
	 * Static, so it holds the most recently created fragment across activity instances, until
	 * that fragment's activity is destroyed.
	 */
	public static SettingFragment prefFragment;

	/**
	 * Stops both polling runnables so no lookup runs while the screen is not in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(summaryRunnable);
		handler.removeCallbacks(setupRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the closed screen go; its listener would otherwise still reach for the fragment.
		handler.removeCallbacks(summaryRunnable);
		if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		// Clears the static reference only if it still points to this activity's fragment, so a
		// fragment from a newer instance is kept.
		if (prefFragment == fragment) prefFragment = null;
	}


}
