/*
 * Runs the install or update of one app described by the "application" extra: a license page, a
 * check of the unknown-sources setting, an optional activation call, the download, and finally the
 * package installer. For a new install, the license loads in a WebView, and onClickDownload moves
 * the flow on once the user agrees. Updates and this app's own update skip the license and go
 * straight to checkNonMarketFlag. Only apps that are not yet installed run ActivateTask, and on
 * success it starts DownloadTask. DownloadTask streams the package to a temp file recorded in the
 * database, and onActivityResult deletes that file and finishes. The two tasks, isDownloading and
 * the ViewFlipper's current child are shared state that every step consults.
 */
package com.aldatix.android.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.BadTokenException;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.aldatix.android.manager.db.DatabaseHelper;
import com.aldatix.android.manager.db.entity.LoginCacheEntity;
import com.aldatix.android.manager.db.entity.TempPathEntity;
import com.aldatix.android.manager.entity.Activation;
import com.aldatix.android.manager.entity.IDownloadInfo;
import com.aldatix.android.manager.entity.InstallState;
import com.aldatix.android.manager.entity.RMSResultCode;
import com.aldatix.android.manager.extend.ExtendActivity;
import com.aldatix.android.manager.net.Connection;
import com.aldatix.android.manager.net.RMSConnection;
import com.aldatix.android.manager.parser.XMLParser;
import com.aldatix.android.manager.util.FileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * アプリケーションのダウンロードとアクティベーション処理を担当するActivity.
 * <p>
 * インストールフラグのチェック、インストール時ダイアログ
 * の表示を担当する.<br />
 * またアプリケーションの更新時にも使用される.
 *
 */
public class DownloadActivity extends ExtendActivity {

	/** デバッグフラグ */
	private static final boolean DEBUG_MODE = false;

	/**
	 * Dialog ids here are passed to showDialog and resolved by the if/else chain in
	 * onCreateDialog. The ERROR_ values are also returned as task results and shown with
	 * showDialog(result), so they must stay distinct from the inherited EX_ ids handled in the
	 * same chain.
	 */
	private static final int DIALOG_NON_MARKET_FALSE = 33;
	/** ダウンロード途中キャンセル 画面 */
	private static final int DIALOG_BACK_DOWNLOADING = 22;
	/** 機種変更発生のエラー */
	private static final int ERROR_ILLEGAL_DEVICE_ID = 77;
	/** 利用回数超過のエラー */
	private static final int ERROR_OVER_ACTIVATION = 78;
	/** 購入していないアプリのエラー */
	private static final int ERROR_NON_PURCHASE = 79;
	/** 有効期限切れのエラー */
	private static final int ERROR_EXPIRED = 80;
	/** シリアル番号異常のエラー */
	private static final int ERROR_INVALID_SERIAL = 81;
	/** 認証データ異常のエラー */
	private static final int ERROR_LOGIN_DATA = 82;
	/** 空き容量不足のエラー */
	private static final int ERROR_INSUFFICIENT_STORAGE = 83;

	/** ライセンス表示用WebViewClient */
	private WebViewClient	webViewClient = new WebViewClient() {
		/** ネットワークエラーフラグ */
		private boolean	error = false;

		// The flag is only ever set to true, so after one failed load every later onPageFinished
		// on the license view keeps the download button disabled.
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// エラーあり
			log("onReceivedError");
			error  = true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The download button is disabled only while the license child is showing, so the
			// button cannot be pressed before the page has finished loading; onPageFinished
			// decides whether to enable it again.
			ViewFlipper vf = (ViewFlipper) DownloadActivity.this.findViewById(R.id.view_switcher);
			if (vf.getCurrentView().getId() == R.id.web_license) {
				findViewById(R.id.button_download).setEnabled(false);
			}
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links with the market scheme are handed to an ACTION_VIEW intent and return true, so
			// the WebView does not try to load them. Any other URL returns false and loads inside
			// the license view.
			boolean ret = false;
			Uri uri = Uri.parse(url);
			if ("market".equals(uri.getScheme())) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
				ret = true;
			}

			return ret;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			ViewFlipper vf = (ViewFlipper) DownloadActivity.this.findViewById(R.id.view_switcher);
			if (vf.getCurrentView().getId() == R.id.web_license) {
				// The button is enabled only if no load error has been recorded.
				findViewById(R.id.button_download).setEnabled(!error);
			}
		}
	};

	/** ダウンロード中 */
	private boolean 				isDownloading = false;
	/** ダウンロード対象情報 */
	private IDownloadInfo 			downloadInfo = null;
	/** ダウンロード非同期タスク */
	private DownloadTask			mDownloadTask = null;
	/** RMSアクティベーション非同期タスク */
	private ActivateTask 			mActTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The flow then splits three ways. This app's own update goes to checkNonMarketFlag with
		// REQUEST_UPDATE. An UPDATABLE app goes there with REQUEST_INSTALL. Anything else loads
		// the license and waits for onClickDownload.
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		Bundle data = intent.getExtras();
		if (data == null) {
			// The early return is required because every later line dereferences downloadInfo.
			finish();
			return;
		}
		downloadInfo = data.getParcelable("application");

		// DEBUG用
		log("app name     : " + downloadInfo.getName());
		log("package name : " + downloadInfo.getPackageAddress());
		log("install state: " + downloadInfo.getInstallState().name());
		log("version code : " + downloadInfo.getVersionCode());
		log("version name : " + downloadInfo.getVersionName());
		log("serial number: " + downloadInfo.getSerialNumber());
		log("download url : " + downloadInfo.getDownloadUrl());
		log("license url  : " + downloadInfo.getLicenseUrl());

		// The layout must be set before checkNonMarketFlag runs, because switchView and the
		// dialogs look up views by id.
		setContentView(R.layout.download);

		// WebViewの設定
		String licenseUrl = downloadInfo.getLicenseUrl();
		// アプリケーションの更新インテントはパッケージアドレスがManager
		if (downloadInfo.getPackageAddress().equals(this.getPackageName())) {
			// 直接ダウンロードする
			checkNonMarketFlag(REQUEST_UPDATE);
		} else {
			if (downloadInfo.getInstallState() == InstallState.UPDATABLE) {
				//アップデートなので直接ダウンロード
				checkNonMarketFlag();
			} else {
				// それ以外はライセンス表示
				WebView wv = (WebView) findViewById(R.id.web_license);
				wv.setWebViewClient(webViewClient);
				// Clearing the cache, including disk files, before loading means the license is
				// fetched from the network rather than shown from an earlier copy.
				wv.clearCache(true);
				wv.loadUrl(licenseUrl);
			}
		}
	}

	@Override
	protected boolean isDebug() {
		return DEBUG_MODE;
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving by the home key cancels only the download. cancel() also clears the pause flag,
		// so a paused transfer exits its wait loop. A running ActivateTask is not stopped here.
		if (mDownloadTask != null) {
			mDownloadTask.cancel();
		}
	}

	/**
	 * インストールフラグチェック
	 * @param requestCode インストール時のリクエストコード
	 */
	private void checkNonMarketFlag(final int requestCode) {
		// Switching to the progress view first means the view no longer shows the license,
		// whichever branch follows.
		switchView();
		// 野良アプリインストール許可の確認
		ContentResolver resolver = getContentResolver();
		int installNonMarketFlag = 0;
		try {
			// The system setting is read; a missing entry is treated as 0. Only the exact value 1
			// proceeds to the cache check. Any other value shows the warning dialog and stops the
			// flow.
			installNonMarketFlag = Settings.System.getInt(resolver,
					Settings.System.INSTALL_NON_MARKET_APPS);
		} catch (SettingNotFoundException e) {
			// 未設定なら0で上書き
			installNonMarketFlag = 0;
		}

		if (installNonMarketFlag == 1) {
			// ダウンロードチェックへ
			this.checkDownloadCache(requestCode);
		} else {
			// ダイアログ表示
			try {
				// showDialog can throw once the window token is gone, for example while finishing.
				// removeDialog then drops the managed instance so that a later showDialog builds
				// it again.
				showDialog(DIALOG_NON_MARKET_FALSE);
			} catch (BadTokenException e) {
				this.removeDialog(DIALOG_NON_MARKET_FALSE);
			} catch (IllegalArgumentException iae) {
				this.removeDialog(DIALOG_NON_MARKET_FALSE);
			}
		}
	}

	/**
	 * 更新時のリクエストコードでインストールフラグをチェックする
	 */
	private void checkNonMarketFlag() {
		// This overload is used for new installs and for other apps' updates; onCreate calls the
		// one-argument form directly for this app's own update.
		this.checkNonMarketFlag(REQUEST_INSTALL);
	}

	/**
	 * ダウンロードボタン押下イベント
	 * @param v
	 */
	public void onClickDownload(View v) {
		// ダウンロードが実行中/アクティベーション実行中は何もしない
		if (mDownloadTask != null) {
			// A task that is still RUNNING makes the tap a no-op, which prevents a second download
			// or activation from starting. A finished or pending task is cancelled before the flow
			// restarts.
			if  (mDownloadTask.getStatus() == Status.RUNNING) {
				return;
			}
			mDownloadTask.cancel();
		}
		if (mActTask != null) {
			if (mActTask.getStatus() == Status.RUNNING) {
				return;
			}
			mActTask.cancel(false);
		}

		// The license agreement is only relevant while the license page is showing. From the
		// progress view, for example after a failed download, the tap goes straight back to
		// checkNonMarketFlag.
		if (isCurrentView(R.id.web_license)) {
			final SharedPreferences pref = getSharedPreferences(Constants.Preference.NAME, MODE_PRIVATE);
			boolean boolPref = pref.getBoolean(Constants.Preference.KEY_AGREED_USED_LICENSE, false);

			ViewFlipper vf = (ViewFlipper) findViewById(R.id.view_switcher);

			boolean boolCurrentView = (vf.getCurrentView().getId() != R.id.web_license);

			// The agreement dialog appears unless the stored preference is already true. Agreeing
			// with the box checked stores true and skips the dialog next time. Agreeing unchecked
			// still continues but stores false, so the dialog appears again on the next install.
			if (!boolPref && !boolCurrentView) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.about_used_license);

				LayoutInflater inflater = getLayoutInflater();

				View checkBoxView = inflater.inflate(R.layout.used_license_dialog, null);

				final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.check_used_license);
				checkBox.setChecked(boolPref);

				builder.setView(checkBoxView);
				builder.setPositiveButton(R.string.agreement, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean(Constants.Preference.KEY_AGREED_USED_LICENSE, checkBox.isChecked());
						editor.commit();
						// The flag check runs only after the preference has been committed.
						checkNonMarketFlag();
					}
				});
				// Cancel only dismisses the dialog, leaving the license view and button as they
				// were.
				builder.setNegativeButton(android.R.string.cancel, null);

				Dialog dialog = builder.create();

				if(dialog != null) {
					dialog.setOwnerActivity(this);
					// If the activity is finishing or the show fails, nothing is shown and the
					// flow simply stops.
					if (!isFinishing()) {
						try {
							dialog.show();
						} catch (BadTokenException e) {
						} catch (IllegalArgumentException iae) {}
					}
				}
			} else {
				checkNonMarketFlag();
			}
		} else {
			checkNonMarketFlag();
		}
	}

	/**
	 * ダウンロードキャッシュがあればインストールするか確認し、なければダウンロードを開始する
	 */
	private void checkDownloadCache(final int requestCode) {
		// Cached downloads are looked up by package and version code. Only the first matching row
		// is used.
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
		TempPathEntity[] tempData = dbHelper.getTempData(
				downloadInfo.getPackageAddress(),
				downloadInfo.getVersionCode());
		if (tempData != null && tempData.length > 0) {
			// ダウンロード済なのにインストール失敗した場合
			File tempFile = null;
			// Each row records whether its file was saved to external or internal storage, and the
			// file is resolved from the matching location.
			if (tempData[0].isExternal()) {
				tempFile = FileManager.getExternalTempFile(tempData[0].getFileName());
			} else {
				tempFile = FileManager.getInternalTempFile(this,
						tempData[0].getFileName());
			}
			// A row alone is not enough: the file itself must still exist before reinstalling it
			// is offered.
			if (tempFile != null && tempFile.exists()) {
				log("found download cache");
				// ダウンロードキャッシュがあれば、再インストールするか確認
				final File installFile = tempFile;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.confirm);
				builder.setMessage(R.string.msg_exist_file);
				builder.setPositiveButton(R.string.install,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// インストール
						try {
							dialog.dismiss();
						} catch (IllegalArgumentException iae) {
						} catch (BadTokenException e) {
						}
						
						// Installing from the cache skips the network, so the bar is set straight
						// to 100.
						updateProgress(100, getString(R.string.launch_installer));
						startInstall(installFile, requestCode);
					}
				});
				// Re-download discards nothing here; it simply starts a new task. DownloadTask
				// creates a new temp file and a new database row.
				builder.setNeutralButton(R.string.re_download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startDownload();
					}
				});
				// If the activity is finishing, no dialog is shown and neither install nor
				// download starts.
				if(!isFinishing()) {
					builder.create().show();
				}
				return;
			} else {
				// キャッシュはある(DBのみ)がファイルがない
				log("download cache is nothing");
				// A database row whose file has disappeared is treated the same as having no
				// cache.
				startDownload();
			}
		} else {
			// キャッシュなし
			log("download cache is nothing");
			startDownload();
		}
	}

	/**
	 * ダウンロードを開始する
	 */
	private void startDownload() {
		// Reached from the cache dialog as well. The isDownloading guard stops a second transfer
		// while one is active.
		switchView();
		// ダウンロード
		if (!isDownloading) {
			// マネージャアプリのインストールの場合はActivationをしない
			if (downloadInfo.getPackageAddress().equals(this.getPackageName())) {
				// このアプリのインストール、すなわちこのアプリの更新
				//ダウンロードイベントに移る
				mDownloadTask = new DownloadTask();
				// Disabling cancel for this app's own update matches dispatchKeyEvent, which also
				// ignores back in that case.
				mDownloadTask.execute(downloadInfo.getDownloadUrl());
				findViewById(R.id.button_cancel).setEnabled(false);
			} else {
				// Apps already INSTALLED or UPDATABLE download without activation. Any other state
				// runs ActivateTask, and only its successful result starts the download.
				switch(downloadInfo.getInstallState()) {
				case INSTALLED:
				case UPDATABLE:
					// ダウンロードイベントに移る
					mDownloadTask = new DownloadTask();
					mDownloadTask.execute(downloadInfo.getDownloadUrl());
					break;
				default:
					// アプリ本体のActivationを実行する
					mActTask = new ActivateTask();
					mActTask.execute();
					break;
				}
			}
		}
	}


	@Override
	public void finish() {
		// Both tasks are cancelled after super.finish. cancel(false) does not interrupt a blocked
		// network read, so the worker stops at its next isCancelled check.
		super.finish();
		if (mActTask != null) {
			mActTask.cancel(false);
		}
		if (mDownloadTask != null) {
			mDownloadTask.cancel();
		}
	}

	/**
	 * キャンセル処理
	 */
	private void cancel() {
		// During a download the transfer is paused, not stopped, while the warning dialog asks for
		// confirmation. OK finishes the activity, which cancels the task. Cancel or back resumes
		// it.
		if(isDownloading) {
			mDownloadTask.pause();
			showDialog(DIALOG_BACK_DOWNLOADING);
		} else {
			if (mActTask != null) {
				mActTask.cancel(false);
			}
			if (mDownloadTask != null) {
				mDownloadTask.cancel();
			}
			// Outside a download, cancelling reports RESULT_CANCELED to the caller before closing.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * キャンセルボタンが押された時の処理
	 * @param v
	 */
	public void onClickCancel(View v) {
		cancel();
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flg = true;
		// Back is consumed, returning true, while downloading. For this app's own update it is
		// ignored entirely; otherwise it goes through cancel(). All other keys, and back when
		// idle, get the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && this.isDownloading) {
			if (downloadInfo.getPackageAddress().equals(getPackageName())) {
				// このアプリケーションの更新時
				// 何もしない
			} else {
				cancel();
			}
		} else {
			flg = super.dispatchKeyEvent(event);
		}
		return flg;
	}

	/**
	 * ダイアログを生成する
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids with no branch here return null.
		Dialog dialog = null;
		if (id == DIALOG_BACK_DOWNLOADING) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.msg_warning_downloading);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining to abandon the download clears the pause flag, and the worker's
					// sleep loop continues reading.
					DownloadActivity.this.mDownloadTask.resume();
				}
			});
			builder.setOnCancelListener(new OnCancelListener() {

				// ダイアログのキャンセル時を考慮
				@Override
				public void onCancel(DialogInterface dialog) {
					// Dismissing with back must also resume the worker; otherwise the download
					// would stay paused with no dialog showing.
					DownloadActivity.this.mDownloadTask.resume();
				}
			});
			dialog = builder.create();
		} else if (id == EX_ERROR_CONNECTION) {
			// Network and server error dialogs come from the base class's createErrorDialog, keyed
			// by the same EX_ id.
			dialog = createErrorDialog(EX_ERROR_CONNECTION).create();
		} else if (id == EX_ERROR_FORBIDDEN) {
			dialog = createErrorDialog(EX_ERROR_FORBIDDEN).create();
		} else if (id == EX_ERROR_UNKNOWN) {
			dialog = createErrorDialog(EX_ERROR_UNKNOWN).create();
		} else if (id == EX_ERROR_OUTER_NETWORK) {
			dialog = createErrorDialog(EX_ERROR_OUTER_NETWORK).create();
		} else if (id == DIALOG_NON_MARKET_FALSE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.msg_warning_non_market);
			builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// This only opens the system settings screen. Nothing re-checks on return; the
					// flow continues when checkNonMarketFlag runs again, for example from
					// onClickDownload.
					Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			dialog = builder.create();
		} else if (id == ERROR_ILLEGAL_DEVICE_ID) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.err_device_id_not_found);
			builder.setNeutralButton(R.string.close, null);
			dialog = builder.create();
		} else if (id == ERROR_EXPIRED) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.err_app_expired);
			builder.setNeutralButton(R.string.close, null);
			dialog = builder.create();
		} else if (id == ERROR_INVALID_SERIAL) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.err_invalid_serial);
			builder.setNeutralButton(R.string.close, null);
			dialog = builder.create();
		} else if (id == ERROR_LOGIN_DATA) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.err_login_data);
			builder.setNeutralButton(R.string.close, null);
			dialog = builder.create();
		} else if (id == ERROR_NON_PURCHASE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.err_non_purchase);
			builder.setNeutralButton(R.string.close, null);
			dialog = builder.create();
		} else if (id == ERROR_OVER_ACTIVATION) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.err_over_activation);
			builder.setNeutralButton(R.string.close, null);
			dialog = builder.create();
		} else if (id == ERROR_INSUFFICIENT_STORAGE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.err_insufficient_storage);
			builder.setNeutralButton(R.string.close, null);
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * viewFlipperの表示を切り替える
	 */
	private void switchView() {
		// The flipper advances only from the license child, so repeated calls after the first
		// switch do nothing.
		ViewFlipper vf = (ViewFlipper) findViewById(R.id.view_switcher);
		if (vf.getCurrentView().getId() == R.id.web_license) {

			vf.showNext();

		}
	}

	/**
	 * viewFlipperが現在のviewが引数と一致しているか判定する
	 * @param id
	 * @return viewFlipper判定結果
	 */
	private boolean isCurrentView(int id) {
		// Compares the id of the flipper's visible child with the given view id.
		return (((ViewFlipper) findViewById(R.id.view_switcher)).getCurrentView().getId() == id);
	}

	/**
	 * アプリインストールを開始する
	 * @param file
	 * @param requestCode
	 */
	private void startInstall(File file, int requestCode) {
		Intent intent;
		// A null file starts nothing, and the activity stays open.
		if (file != null) {
			intent = new Intent(Intent.ACTION_VIEW);
			// The APK MIME type with a file URI opens the package installer. It is launched for
			// result with REQUEST_UPDATE, which onActivityResult handles the same way as
			// REQUEST_INSTALL.
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// インストール画面を起動
			startActivityForResult(intent, REQUEST_UPDATE);
		}
	}

	/**
	 * プログレスバーを更新する
	 * @param progress 進捗(負の場合は不確定表示)
	 * @param message 表示メッセージ
	 */
	private void updateProgress(int progress, String message) {
		ProgressBar pb = (ProgressBar) findViewById(R.id.download_progress);

		// A negative value switches the bar to indeterminate. Any other value is applied as the
		// progress, for example 100 from the cache path. A null message leaves the current text
		// unchanged.
		if (progress < 0) {
			// プログレスバーを回す
			pb.setIndeterminate(true);
			pb.invalidate();
		} else {
			pb.setIndeterminate(false);
			pb.setProgress(progress);
		}
		if (message != null) {

			TextView statusTxtView = (TextView) findViewById(R.id.progress_text);
			statusTxtView.setText(message);
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the installer, whether installed or cancelled, deletes the temp files
		// for this package and version and closes the screen. A later retry therefore downloads
		// again.
		if (requestCode == REQUEST_INSTALL || requestCode == REQUEST_UPDATE) {
			//テンポラリファイルの削除
			log("temp file delete");
			FileManager.deleteOldTempFile(
					DownloadActivity.this,
					downloadInfo.getPackageAddress(),
					downloadInfo.getVersionCode());
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (非 Javadoc)
	 * @see com.aldatix.android.manager.extend.ExtendActivity#hasDefaultMenu()
	 */
	@Override
	protected boolean hasDefaultMenu() {
		return false;
	}

	/**
	 * アクティベーションを行う非同期タスク。
	 * <ol>
	 * <li>DBからログインキャッシュを取得</li>
	 * <li>MACAddress、DeviceID取得</li>
	 * <li>RMSへアクティベーション要求</li>
	 * </ol>
	 */
	private class ActivateTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Written in doInBackground and read in onPostExecute. Null together with result 0 means
		 * the response could not be parsed into an Activation.
		 */
		private Activation activation;

		@Override
		protected void onPreExecute() {
			// The bar spins while the activation request is in flight.
			updateProgress(-1, getString(R.string.msg_do_activate));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// 0 means onPostExecute should inspect activation. Any non-zero value is passed
			// directly to showDialog as a dialog id.
			int ret = 0;
			if (downloadInfo == null) {
				ret = 999;
			} else if (downloadInfo.getPackageAddress().equals(getPackageName())){
				// このパッケージ自身の更新だった場合
				activation = new Activation();
				// OKにしてしまう
				activation.setResultCode(RMSResultCode.OK.toString());
			} else {

				DatabaseHelper db = DatabaseHelper
				.getInstance(getApplicationContext());
				LoginCacheEntity loginCache = db.getLoginCache();

				TelephonyManager tm = (TelephonyManager) DownloadActivity.this
						.getSystemService(TELEPHONY_SERVICE);
				WifiManager wm = (WifiManager) DownloadActivity.this
						.getSystemService(WIFI_SERVICE);
				WifiInfo info = wm.getConnectionInfo();
				String deviceId = null;
				String macAddress = null;
				// In every branch the chosen value equals the device's current value. For example,
				// cached "A" and current "B" gives "B", and a blank cache also gives the current
				// value. The cached value is used only when it matches.
				if (loginCache != null) {
					String cachedDeviceId = loginCache.getDeviceId();
					String currentDeviceId = tm.getDeviceId();
					String cachedMacAddress = loginCache.getMacAddress();
					String currentMacAddress = info.getMacAddress();
					// 端末の値とログインキャッシュのチェック
					if (cachedDeviceId != null && !"".equals(cachedDeviceId)) {
						if (cachedDeviceId.equals(currentDeviceId)) {
							deviceId = cachedDeviceId;
						} else {
							deviceId = currentDeviceId;
						}
					} else {
						deviceId = currentDeviceId;
					}

					if (cachedMacAddress != null && !"".equals(cachedMacAddress)) {
						if (cachedMacAddress.equals(currentMacAddress)) {
							macAddress = cachedMacAddress;
						} else {
							macAddress = currentMacAddress;
						}
					} else {
						macAddress = currentMacAddress;
					}
				} else {
					deviceId = tm.getDeviceId();
					macAddress = info.getMacAddress();
				}
				// Activation needs at least one identifier, so both being null or empty fails with
				// ERROR_ILLEGAL_DEVICE_ID.
				if ((deviceId == null || deviceId.equals(""))
						&& (macAddress == null || macAddress.equals(""))) {
					ret = ERROR_ILLEGAL_DEVICE_ID;
				} else {
					// Only non-empty identifiers are written back to the login cache.
					if (deviceId != null && !deviceId.equals("")) {
						db.updateLoginCache(deviceId);
					}
					if (macAddress != null && !macAddress.equals("")) {
						db.updateLoginCacheForMacAddress(macAddress);
					}
					// With no device id, the MAC address is sent in its place.
					if (deviceId == null || deviceId.equals("")) {
						// DeviceIdがない場合はMACアドレスで代用する
						deviceId = macAddress;
					}
					// アクティベーション
					if (!this.isCancelled()) {
						RMSConnection con = new RMSConnection();
						try {
							try {
								// The credentials come from the cached login. The serial number
								// identifies the purchase being activated.
								HttpResponse res = con.getActivationResponse(
										loginCache.getMail(),
										loginCache.getPassword(),
										deviceId,
										downloadInfo.getSerialNumber());

								if (res == null) {
									ret = 4;
								} else {
									HttpEntity entity = res.getEntity();
									try {
										int statusCode = res.getStatusLine().getStatusCode();

										log("HTTP status code is RMS: "+statusCode+" in activate");
										// RMSのレスポンスコード確認
										if (statusCode == HttpStatus.SC_OK) {
											//RMSのエントリーチェック
											try {
												// XML parsing happens only on HTTP 200. If parsing
												// returns null, result 0 reaches the parse-error
												// branch of onPostExecute.
												activation = XMLParser.parseActivationXml(res.getEntity().getContent());
												if (activation != null) {
													log("RMS resultCode : " + activation.getResultCode());
												}
											} catch (IllegalStateException e) {
												ret = 2;
											} catch (IOException e) {
												ret = 2;
											}

										} else if (statusCode == HttpStatus.SC_NOT_FOUND
												|| statusCode == HttpStatus.SC_FORBIDDEN) {
											// 404 or 403
											ret = 3;
										} else if (statusCode / 100 == 5) {
											// Server Error系はネットワークエラー
											ret = 2;
										} else {
											ret = 999;
										}
									} finally {
										// The entity is consumed in finally so the connection is
										// released on every path, including parse failures.
										if (entity != null) {
											try {
												entity.consumeContent();
											} catch (IOException ioe) {
												// ignore
											}
										}
									}
								}
							} catch (SocketTimeoutException e) {
								// ソケットタイムアウト
								ret = 2;
							} catch (ConnectTimeoutException e) {
								// 接続タイムアウト
								ret = 2;
							}
						} finally {
							// The connection is shut down even when a timeout was caught or an
							// unchecked exception escapes.
							con.shutdown();
						}
					} else {
						// 接続前にキャンセルされた場合
						ret = 999;
					}
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Result 0 with a successful activation stores the serial for this package, cancels
			// any earlier download task and starts a new one. An AsyncTask instance can only be
			// executed once.
			if (result == 0) {
				if (activation != null) {
					if (activation.isSuccess()) {
						// 認証成功時
						updateProgress(100, getString(R.string.msg_activated_success));
						DatabaseHelper dbh = DatabaseHelper.getInstance(getApplicationContext());
						dbh.updateSerialCache(
								downloadInfo.getPackageAddress(),
								downloadInfo.getSerialNumber());

						if (mDownloadTask != null) {
							mDownloadTask.cancel();
						}
						mDownloadTask = new DownloadTask();
						mDownloadTask.execute(downloadInfo.getDownloadUrl());
					} else {
						// エラー時
						updateProgress(0, getString(R.string.err_activated));
						try {
							// Each server result code maps to one error dialog. ERR_NO_USER and
							// ERR_NO_MATCH_USER share the login-data dialog, and any other code
							// shows id 999.
							switch (activation.getResultCode()) {
							case ERR_NO_USER:
							case ERR_NO_MATCH_USER:
								// 認証データ異常
								showDialog(ERROR_LOGIN_DATA);
								break;
							case ERR_OVER_ACTIVATION:
								showDialog(ERROR_OVER_ACTIVATION);
								break;
							case ERR_NO_PURCHASE:
								showDialog(ERROR_NON_PURCHASE);
								break;
							case ERR_EXPIRED:
								showDialog(ERROR_EXPIRED);
								break;
							case ERR_INVALID_SERIAL:
								showDialog(ERROR_INVALID_SERIAL);
								break;
							default:
								// システムエラー
								showDialog(999);
								break;
							}
						} catch (BadTokenException e) {
							DownloadActivity.this.removeDialog(result);
						} catch (IllegalArgumentException iae) {
							DownloadActivity.this.removeDialog(result);
						}
					}
				} else {
					// パースエラー時
					updateProgress(0, getString(R.string.err_activated));
					try {
						showDialog(999);
					} catch (BadTokenException e) {
					} catch (IllegalArgumentException iae) {}
				}
			} else {
				// エラーコードに応じたダイアログを表示
				updateProgress(0, getString(R.string.err_activated));
				try {
					// Non-zero results such as ERROR_ILLEGAL_DEVICE_ID are shown directly as
					// dialog ids.
					showDialog(result);
				} catch (BadTokenException e) {
				} catch (IllegalArgumentException iae) {}
			}
		}
	}

	/**
	 * ファイルをダウンロードするタスク.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * maxSize is the response's Content-Length, which can be negative when the length is
		 * unknown. sumSize is the running byte count, updated on the UI thread in
		 * onProgressUpdate. progress is the last percentage drawn.
		 */
		private long maxSize;
		private long sumSize;
		private int progress = 0;

		/** 一時停止フラグ */
		private volatile boolean isPause = false;

		private File mFile;

		private DownloadTask(String fileName) {
			// A null or empty name is replaced by the current time in milliseconds. The
			// no-argument constructor always passes null, so each task writes to a new time-named
			// temp file.
			if (fileName == null || "".equals(fileName)) {
				fileName = String.valueOf(System.currentTimeMillis());
			}
			mFile = FileManager.getTempFile(getApplicationContext(), fileName);
		}

		private DownloadTask() {
			this(null);
		}

		/* (非 Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// Setting isDownloading makes back and cancel pause and confirm rather than finish,
			// and it blocks startDownload from starting a second transfer.
			isDownloading = true;
			findViewById(R.id.button_download).setEnabled(false);
		}

		/* (非 Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(String... args) {
			// Only args[0] is used as the URL. The returned value is an EX_ code or
			// ERROR_INSUFFICIENT_STORAGE, handed to onPostExecute.
			int ret = EX_OK;
			if (args == null) {
				ret = EX_ERROR_UNKNOWN;
			} else {
				String url = args[0];
				if (!"".equals(url)) {
					Connection con = new Connection();

					try {
						HttpResponse res;
						try {
							// Returns from inside the try still run the outer finally, so the
							// connection is shut down on timeouts too.
							res = con.getFile(url);
						} catch (SocketTimeoutException e) {
							// ソケットタイムアウト
							return EX_ERROR_CONNECTION;
						} catch (ConnectTimeoutException e) {
							// 接続タイムアウト
							return EX_ERROR_CONNECTION;
						}
						// A null response maps to EX_ERROR_OUTER_NETWORK, unlike a timeout, which
						// maps to EX_ERROR_CONNECTION.
						if (res == null) {
							return EX_ERROR_OUTER_NETWORK;
						}
						HttpEntity entity = res.getEntity();
						try {
							int statusCode = res.getStatusLine()
							.getStatusCode();

							log("HTTP status code : " + statusCode + " in download task");
							if (statusCode == HttpStatus.SC_OK) {
								// ステータスコード200
								InputStream is;
								try {
									is = entity.getContent();
								} catch (IllegalStateException e) {
									return EX_ERROR_CONNECTION;
								} catch (IOException e) {
									return EX_ERROR_CONNECTION;
								}

								if (is == null) {
									return EX_ERROR_CONNECTION;
								}

								FileOutputStream out;
								try {
									// If the file cannot be opened, the method returns before any
									// database row is written.
									out = new FileOutputStream(mFile);
								} catch (FileNotFoundException fe) {
									return EX_ERROR_UNKNOWN;
								}
								//DB登録
								DatabaseHelper db = DatabaseHelper
								.getInstance(getApplicationContext());

								//一時ファイルのデータをDBに登録する
								long rowId = db.saveNewTempData(downloadInfo, mFile);

								// ストレージ容量不足判定 
								boolean storageFlg = false;

								// The length is read before the loop, so onProgressUpdate can
								// compute percentages from the first chunk.
								maxSize = res.getEntity().getContentLength();
								byte[] buff = new byte[1024];
								try {
									int size = 0;
									// The loop ends on end of stream, when read returns -1, on a
									// zero-byte read, or after a write failure sets storageFlg.
									while (!storageFlg && (size = is.read(buff)) > 0) {
										// Cancellation is checked after a read and before writing,
										// so a cancelled chunk is never written.
										if (this.isCancelled()) {
											// キャンセルされている場合エラーとして処理
											// finallyでファイルは消す
											log("cancel :" + sumSize + " / " + maxSize);
											break;
										}
										// 書き込み時のストレージ容量不足を判定
										try {
											// Any write IOException is treated as a full storage.
											// The chunk is still reported as progress, and the
											// loop then stops.
											out.write(buff, 0, size);
										} catch (IOException ioe) {
											// ストレージ不足
											storageFlg = true;
										}
										this.publishProgress(size);
										// While paused, the worker sleeps in Constants.SEC steps.
										// cancel() clears isPause, so a paused transfer can still
										// be aborted.
										while (isPause) {
											try {
												Thread.sleep(Constants.SEC);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
								} catch (IOException io) {
									/* I/Oエラー */
									this.deleteFile(rowId);
									ret = EX_ERROR_CONNECTION;
								} finally {
									// キャンセル時・ストレージ不足時はファイルを消してエラーを返す
									boolean aborted = this.isCancelled() || storageFlg;
									if (aborted) {
										this.publishProgress(-1);
										this.deleteFile(rowId);
										if (!storageFlg || this.isCancelled()) {
											ret = EX_CANCEL;
										} else {
											ret = ERROR_INSUFFICIENT_STORAGE;
										}
									}
									// Both streams are closed on every path out of the loop. Close
									// failures are only logged.
									try {
										if (out != null) {
											out.close();
										}
										long startTime = System.currentTimeMillis();
										is.close();
										log("close is time :" + (System.currentTimeMillis() - startTime) + "ms");
									} catch(IOException e) {
										log("stream closed exception");
									}
									// This return sits after the close calls so an aborted
									// download still releases its streams before returning.
									if (aborted) {
										return ret;
									}
								}
							} else if (statusCode == HttpStatus.SC_NOT_FOUND
									|| statusCode == HttpStatus.SC_FORBIDDEN) {
								// 404 or 403
								ret = EX_ERROR_FORBIDDEN;
							} else if (statusCode / 100 == 5) {
								// Server Error系はネットワークエラー
								ret = EX_ERROR_CONNECTION;
							} else {
								ret = EX_ERROR_UNKNOWN;
							}
						} finally {
							if (entity != null) {
								try {
									// Consumes any remaining body so the connection can be
									// released before shutdown.
									entity.consumeContent();
								} catch (IOException ioe) {
									// ignore
								}
							}
						}
					} finally {
						con.shutdown();
					}
				} else {
					ret = EX_ERROR_UNKNOWN;
				}
			}
			return ret;
		}

		/**
		 * ファイル削除
		 */
		private void deleteFile(long rowId) {
			// The database row is removed only when the file was actually deleted. If the file is
			// missing or deletion fails, the row stays, and checkDownloadCache later finds no file
			// and downloads again.
			boolean bFileDel = false;
			if(mFile.exists()) {
				bFileDel = mFile.delete();
			}
			log ("file deleted :" + bFileDel + ":: " + sumSize + " / " + maxSize);
			log("file path :" + mFile.getPath());
			//DB削除
			if (bFileDel) {
				DatabaseHelper db = DatabaseHelper
				.getInstance(getApplicationContext());
				db.deleteTempDataById(rowId);
			}
		}


		/* (非 Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Each value is a chunk size in bytes. For example, with maxSize 2048, the first
			// 1024-byte chunk gives 50 and the second gives 100. The multiplication is done in
			// long, and the bar is redrawn only when the whole percentage changes. An unknown
			// length keeps the old value.
			if (values[0] >= 0) {
				sumSize += values[0];
				int tmp = (maxSize > 0) ? (int) (sumSize * 100 / maxSize) : progress;
				if (progress != tmp) {
					progress = tmp;
					StringBuilder builder = new StringBuilder(
							getString(R.string.downloading));
					builder.append(progress);
					builder.append(" %");

					updateProgress(progress, builder.toString());
				}
			} else {
				// ダウンロードエラー時
				updateProgress(0, getString(R.string.err_download));
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The flag is cleared first, so back and cancel behave normally whatever the result.
			isDownloading = false;
			if (result == EX_OK) {
				updateProgress(progress, getString(R.string.launch_installer));
				// For this app's own update, a non-cancelable warning is shown first. OK launches
				// the installer and then calls the base class's shutdown.
				if (downloadInfo.getPackageAddress().equalsIgnoreCase(getPackageName())) {
					// マネージャアプリのダウンロード
					AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.msg_warning_manager_update);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// インストール画面に移動
							if (mFile.exists()) {
								startInstall(mFile, REQUEST_UPDATE);
							}
							// ManagerのServiceを止める
							shutdown();
						}
					});
					builder.setCancelable(false);
					if (!isFinishing()) {
						builder.create().show();
					}
				} else {
					// Other apps go straight to the installer, and onActivityResult then deletes
					// the temp file and finishes.
					if (mFile.exists()) {
						startInstall(mFile, REQUEST_INSTALL);
					}
				}
			} else {
				// The failure result is shown as a dialog id. The buttons are re-enabled
				// afterwards so the user can retry or leave.
				if (!isFinishing()) {
					try {
						showDialog(result);
					} catch (BadTokenException e) {
						DownloadActivity.this.removeDialog(result);
					} catch (IllegalArgumentException iae) {
						DownloadActivity.this.removeDialog(result);
					}

				}
				// 失敗したら再度ダウンロードボタンを押せるようにする
				findViewById(R.id.button_download).setEnabled(true);
				findViewById(R.id.button_cancel).setEnabled(true);
				updateProgress(0, getString(R.string.err_download));
			}
		}
		public void cancel() {
			// cancel(false) lets the worker stop at its next isCancelled check. Clearing isPause
			// is required because a paused worker is sleeping and would never reach that check.
			this.cancel(false);
			isPause = false;
		}
		public void pause() {
			// Only sets the flag; the worker blocks after finishing its current chunk.
			isPause = true;
		}
		public void resume() {
			// Clearing the flag ends the worker's sleep loop within one Constants.SEC interval.
			isPause = false;
		}
	}
}
