/*
 * Runs one short task chosen by the action extra of its launching intent, then closes itself. The
 * task shows version info, shares the store link, shows a thanks page in a dialog, or imports a
 * backup from a folder the user picks. Share calls finish right away, the info hint and the thanks
 * dialog finish from their dismissal callbacks, and the import finishes after the picker result.
 * The folder path chains a hint, the document tree picker under request code 779, and
 * onActivityResult, which hands the picked tree to BackupArchive.restore.
 */
package com.galratix.galratixLib.ColorNo33.galratixSetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.galratix.ColorNo33_poupelle.R;
import com.galratix.galratixLib.ColorNo33.explain.ExplainHint;
import com.galratix.galratixLib.ColorNo33.dialog.ExplainDialogListener;
import com.galratix.galratixLib.ColorNo33.dialog.LicenseDialog;
import com.galratix.galratixLib.ColorNo33.util.AppUtils;
import com.galratix.galratixLib.ColorNo33.util.BackupArchive;
import com.galratix.galratixLib.ColorNo33.util.ShareHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class TraActivity extends FragmentActivity implements ExplainDialogListener {
	private Activity activity;


	private void showInfo() {
		int delay = 100;
		// The anonymous subclass ties the hint's dismissal to finishing the activity.
		ExplainHint eh = new ExplainHint(activity) {
			@Override
			public void onDismissed() {
				super.onDismissed();
				TraActivity.this.finish();
			}
		};


		String message = "(" + getString(R.string.setting_info_version) + ":" + getVersionName(this) + ")\n\n" + getString(R.string.setting_thanks);
		String point = "4m";
		String arrowDirection = "left";
		eh.showHint(point, arrowDirection, message, R.id.rlRoot, R.id.rlRoot, 20, true, delay);
	}


	private void shareApp() {
		// 共有メッセージを作成
		String subject = getString(R.string.app_name);
		String text = AppUtils.buildHashtags(this);
		String siteUrl;
		siteUrl = "https://play.google.com/store/apps/details?id=com.galratix.ColorNo33_poupelle";
		text += "\n" + siteUrl;


		// クリップボードに保存
		ShareHelper sh = new ShareHelper(activity);
		// The same text, the output of buildHashtags plus the store URL on a new line, is copied
		// to the clipboard before the share chooser opens.
		sh.copyToClipboard(null, text);

		//通常の共有ダイアログ
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
		builder.setChooserTitle(getString(R.string.setting_share) + ":" + getString(R.string.app_name));
		builder.setSubject(subject);
		builder.setText(text);
		//MIME(multipurpose internet mail extensions)
		builder.setType("text/plain");//今回はテキストのみなので
		//表示
		builder.startChooser();
		// finish runs right after the chooser is started, without waiting for the user's pick.
		finish();
	}


	private void showThanks() {
		LicenseDialog licenseDialog = new LicenseDialog();

		String uri = getThanksUri();

		Bundle b = new Bundle();
		b.putString("uri", uri);
		licenseDialog.setArguments(b);

		// Closing the dialog reaches onDialogDismissed, which finishes this activity.
		licenseDialog.show(getSupportFragmentManager(), DialogFragment.class.getSimpleName());
	}

	public static String getVersionName(Context context) {
		// The version stays empty when the package lookup fails.
		String version = "";
		PackageManager packageManager = context.getPackageManager();
		try {
			version = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}


	private void showOldFolderDialog() {
		int delay = 100;
		ExplainHint eh = new ExplainHint(activity) {
			@Override
			public void onDismissed() {
				super.onDismissed();
				// Dismissing this hint opens the folder picker rather than finishing.
				TraActivity.this.openFolderPicker();
			}
		};
		String message1 = getString(R.string.setting_loadFromOldFolder_explain, AppUtils.getSdcardAppDir());
		String point = "4m";
		String arrowDirection = "left";
		eh.showHint(point, arrowDirection, message1, R.id.rlRoot, R.id.rlRoot, 20, true, delay);

	}

	private void importSettings(Uri uri) {
		try {
			// Any exception from the restore shows the invalid-file toast; either way the activity
			// finishes.
			BackupArchive.restore(this, uri);
			Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_success), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.toast_setting_invalidFile), Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	private void openFolderPicker() {
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, AppUtils.getPublicAppDataDir());  // above api26

		// 779 is the request code that onActivityResult checks to recognise this picker.
		startActivityForResult(i, 779);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 779) {
				if (data.getData() != null) {
					importSettings(data.getData());
				}
			}
		}
		// A cancelled pick or an empty result ends the task too.
		if (requestCode == 779 && !isFinishing()) {
			finish();
		}
	}

	@Override
	public void onDialogDismissed() {
		finish();
	}

	public String getThanksUri() {
		String uri;
		// Locale.JAPAN is ja_JP, so only that exact default locale gets the Japanese page; plain
		// ja falls back to the English one.
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			uri = "file:///android_asset/thanks-ja.html";
		} else {
			uri = "file:///android_asset/thanks.html";
		}
		// The rewritten copy goes to the external data dir under the asset name with _noHttp
		// inserted before .html, so thanks.html becomes thanks_noHttp.html.
		String noHttpName = uri.replace("file:///android_asset/", "").replace(".html", "_noHttp.html");
		File noHttp = new File(AppUtils.getExternalDataDir(this) + "/" + noHttpName);
		noHttp.getParentFile().mkdirs();
		try {
			InputStream isHttp = null;
			FileWriter fwNoHttp = new FileWriter(noHttp);
			try {
				isHttp = getAssets().open(uri.replace("file:///android_asset/", ""));
				BufferedReader br = new BufferedReader(new InputStreamReader(isHttp));
				String line;
				while ((line = br.readLine()) != null) {
					// Anchors are dimmed and made inert by renaming the attribute, so <a
					// href="x">y</a> becomes <FONT color="#eeeeee"><a hrefhoge="x">y</a></FONT>.
					// The last replace catches href= outside anchors and leaves hrefhoge= alone,
					// since hrefhoge= does not contain href=.
					line = line.replace("<a href=", "<FONT color=\"#eeeeee\"><a hrefhoge=");
					line = line.replace("</a>", "</a></FONT>");
					line = line.replace("https://pixabay.com", "pixabay: ");
					line = line.replace("href=", "hrefhoge=");

					fwNoHttp.append(line);
					fwNoHttp.append('\n');
				}
			} finally {
				try {
					isHttp.close();
					fwNoHttp.flush();
					fwNoHttp.close();
				} catch (Exception e2) {
				}
			}
		} catch (Exception e) {
		}
		// The file is exposed through the app's fileprovider authority, and that content URI
		// string is what the dialog receives as its uri argument.
		return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", noHttp).toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tra);
		activity = this;
		Intent i = this.getIntent();
		String action = i.getStringExtra("action");

		// An action other than these four leaves only the layout shown.
		if (action.equals("actionThanks")) {
			showThanks();
		} else if (action.equals("actionShare")) {
			shareApp();
		} else if (action.equals("actionInfo")) {
			showInfo();
		} else if (action.equals("loadFromOldFolder")) {
			showOldFolderDialog();
		}
	}


}
