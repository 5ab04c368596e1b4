/*
 * Requests a license check from a separate manager app and decodes its reply. Each request method
 * looks up the manager package and creates a fresh 256-bit CommonKey. It stores that key in the
 * single shared LicenseResult through setKey, encrypts it with a PublicEncoder built from the
 * named key file, and sends it in the Intent. One variant starts an activity for a result, and the
 * other starts and binds a service. The reply Bundle then goes to LicenseResult.getInstance, which
 * decrypts it with the stored key, so a request must precede reading a result.
 */
package com.aldatix.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LicenseSupporter {

	/**
	 * Only ERROR and VERSION_ERROR override the two getters, so OK inherits the base versions and
	 * yields null for both title and message.
	 */
	public enum CallResult {
		/**　正常に呼び出されました。*/
		OK,
		/**　アプリマネージャーがインストールされていないか、サービスに接続できませんでした。 */
		ERROR {
			@Override
			public String getErrorMessage() {
				return "\u30a8\u30b0\u30b6\u30f3\u30d7\u30eb \u30a2\u30d7\u30ea\u30de\u30cd\u30fc\u30b8\u30e3\u30fc\u304c\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002\u8a72\u5f53\u30a2\u30d7\u30ea\u3092\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3057\u305f\u306e\u3061\u3001\u518d\u5ea6\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044\u3002";
			}
			
			@Override
			public String getErrorTitle() {
				return "\u30a8\u30e9\u30fc";
			}
		},
		/** 最新版のマネージャーが存在します。マネージャーを起動してアップデートを行ってから、アプリを起動しなおしてください。 */
		VERSION_ERROR {
			@Override
			public String getErrorMessage() {
				return "\u6700\u65b0\u7248\u306e\u30de\u30cd\u30fc\u30b8\u30e3\u30fc\u304c\u5b58\u5728\u3057\u307e\u3059\u3002\u30de\u30cd\u30fc\u30b8\u30e3\u30fc\u3092\u8d77\u52d5\u3057\u3066\u30a2\u30c3\u30d7\u30c7\u30fc\u30c8\u3092\u884c\u3063\u3066\u304b\u3089\u3001\u30a2\u30d7\u30ea\u3092\u8d77\u52d5\u3057\u306a\u304a\u3057\u3066\u304f\u3060\u3055\u3044\u3002";
			}
			
			@Override
			public String getErrorTitle() {
				return "\u30a2\u30c3\u30d7\u30c7\u30fc\u30c8\u78ba\u8a8d";
			}
		};
		
		/**
		 * エラーメッセージを取得します。
		 */
		public String getErrorMessage() {
			return null;
		}
		
		/**
		 * エラーダイアログのタイトルを取得
		 */
		public String getErrorTitle() {
			return null;
		}
	}
	
	/**
	 * ライセンスチェックの実行結果を保持します。
	 *
	 */
	public static class LicenseResult {
		/**　マネージャーリターンコード - 正常終了 */
		public static final int RESULT_OK = 0;
		/** マネージャーリターンコード - ライセンス情報取得エラー */
		public static final int ERROR_LOGIN = -101;
		/** マネージャーリターンコード - 最新版あり */
		public static final int EXIST_UPDATE = -102;
		
		/**
		 * Both formatters parse in Asia/Tokyo time, so a server string maps to the same epoch
		 * milliseconds whatever the device's zone.
		 */
		@SuppressLint("SimpleDateFormat")
		private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss");
		@SuppressLint("SimpleDateFormat")
		private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		
		static {
			timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
			dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		}
		
		/**
		 * This is the one instance shared by every request. getInstance returns it rather than a
		 * new object, so a later reply overwrites values an earlier caller may still hold.
		 */
		private static final LicenseResult sResult;
		
		/**<PRE>ライセンスチェック結果を取得します。
		 * 以下に代表的な種類の結果を表します。
		 * </PRE>
		 * <ul>
		 * <li>LicenseResult#RESULT_OK 正常終了</li>
		 * <li>LicenseResult#ERROR_LOGIN ログインエラー</li>
		 * <li>LicenseResult#EXIST_UPDATE 最新版あり</li>
		 * </ul>
		 */
		public int resultCode = RESULT_OK;
		
		/**
		 * Holds the device time recorded when a reply was read, and is used by the no-argument
		 * getServerTimeDelta.
		 */
		private long nowTime;
		
		/** 利用期限日 */
		public String limitDate;
		
		/** ライセンス判定結果 */
		public String result;
		
		/** ローカルセキュリティ情報引き継ぎ上限日時 */
		public String localCacheLimit;
		
		/** サーバーの現在時刻 */
		public String serverTime;
		
		/** シリアル番号 */
		public String serialNumber;
		
		/** エラーメッセージ(承認されなかった場合のみ) */
		public String errorMessage;
		
		/** ダイアログ表示時のタイトル */
		public String dialogTitle;
		
		/** ダイアログの本文 */
		public String dialogMessage;
		
		/**
		 * Set only by setKey during a request; while it is null, getInstance returns null.
		 */
		private CommonKey key;
		
		static {
			sResult = new LicenseResult();
		}
		
		private LicenseResult() {
		}
		
		/**
		 * Clears every decrypted string so values from a previous reply cannot leak into the next
		 * one. resultCode and nowTime are not reset here.
		 */
		private static void setKey(CommonKey key) {
			sResult.key = key;
			sResult.limitDate = null;
			sResult.result = null;
			sResult.localCacheLimit = null;
			sResult.serverTime = null;
			sResult.serialNumber = null;
			sResult.errorMessage = null;
			sResult.dialogTitle = null;
			sResult.dialogMessage = null;
		}
		
		/**<PRE>
		 * ライセンスチェックの結果を取得します。<br>
		 * Intent に格納された情報を、暗号を解除しながら取得します。
		 * </PRE>
		 * @param intent - 結果情報である Intent の内容
		 * @return ライセンスチェックの結果。取得できない場合は null を返します。
		 */
		public static LicenseResult getInstance(Intent intent) {
			if (intent == null) {
				return null;
			}
			
			Bundle b = intent.getExtras();
			if (b == null) {
				return null;
			}
			
			// nowTime is updated before the key check, so it changes even when the method then
			// returns null.
			sResult.nowTime = System.currentTimeMillis();
			
			CommonKey key = sResult.key;
			if (key == null) {
				return null;
			}
			// All decryption of this reply happens between key.lock() and key.unlock() on the
			// shared key.
			key.lock();
			
			// Each field is decrypted only when its extra is present. Otherwise it keeps its
			// current value, which is null right after setKey.
			byte[] encrypted = b.getByteArray("limit_date");
			if (encrypted != null) {
				sResult.limitDate = key.decryptToString(encrypted);
			}
			encrypted = b.getByteArray("result");
			if (encrypted != null) {
				sResult.result = key.decryptToString(encrypted);
			}
			encrypted = b.getByteArray("cache_limit");
			if (encrypted != null) {
				sResult.localCacheLimit = key.decryptToString(encrypted);
			}
			encrypted = b.getByteArray("server_time");
			if (encrypted != null) {
				sResult.serverTime = key.decryptToString(encrypted);
			}
			encrypted = b.getByteArray("serial_number");
			if (encrypted != null) {
				sResult.serialNumber = key.decryptToString(encrypted);
			}
			
			// 承認されていない場合は、エラーメッセージを取得する
			if (!sResult.isApproval()) {
				encrypted = b.getByteArray("error_message");
				if (encrypted != null) {
					sResult.errorMessage = key.decryptToString(encrypted);
				}
			}
			
			encrypted = b.getByteArray("dialog_title");
			if (encrypted != null) {
				sResult.dialogTitle = key.decryptToString(encrypted);
			}
			encrypted = b.getByteArray("dialog_message");
			if (encrypted != null) {
				sResult.dialogMessage = key.decryptToString(encrypted);
			}
			
			// Bundle.getInt returns 0, which equals RESULT_OK, when result_code is absent.
			sResult.resultCode = b.getInt("result_code");
			
			key.unlock();
			
			return sResult;
		}
		
		/**
		 * 長期利用権が承認されたかどうかを調べます。
		 * 
		 * @return 承認された場合は、true を返します。
		 */
		public boolean isApproval() {
			// The match is case-insensitive, so "ok" also approves. A missing result never counts
			// as approval.
			return result != null ? result.equalsIgnoreCase("OK") : false;
		}
		
		/**
		 * 外部ネットワークからのアクセスのため、長期利用権が承認されなかったかどうか調べる。
		 * @return 外部ネットワークと判定された場合は、true を返します。
		 */
		public boolean isOuter() {
			return result != null ? result.equalsIgnoreCase("OUTER_NETWORK") : false;
		}
		
		/**<PRE>
		 * 利用期限と現在の端末の時刻を比較します。<br>
		 * 現在の時間が利用期限を過ぎている場合は正の値を返します。
		 * 利用期限がない、または解析できない場合は 1 を返します。
		 * </PRE>
		 * @return 現在の時刻と利用期限の比較結果
		 */
		public int compareToLimitDate() {
			// The limit parses to midnight at the start of that day in Tokyo time. Any moment
			// during the limit day therefore compares as 1, meaning past the limit. A missing
			// limit also gives 1.
			if (limitDate == null) {
				return 1; 
			}
			int result = 1;
			try {
				Date limitDate = dateFormat.parse(this.limitDate);
				Date now = new Date(System.currentTimeMillis());
				result = now.compareTo(limitDate);
			} catch (ParseException e) {
				// An unparseable limit is treated like a missing one and reported as past.
				result = 1;
			}
			
			return result;
		}
		
		public long getServerTimeDelta() {
			return getServerTimeDelta(nowTime);
		}
		
		public long getServerTimeDelta(long now) {
			// The delta is positive when the device clock is ahead of the server: for example, now
			// 1000 and server 400 give 600. A missing or unparseable serverTime makes the getter
			// return -1, so the delta is now + 1.
			return now - getLongOfServerTime();
		}
		
		public long getLongOfServerTime() {
			// -1 marks a missing or unparseable value, the same convention used by the next two
			// getters.
			long time = -1;
			if (serverTime != null) {
				try {
					Date serverDate = timeFormat.parse(serverTime);
					time = serverDate.getTime();
				} catch (ParseException e) {
				}
			}
			return time;
		}
		
		public long getLongOfLocalCacheLimit() {
			long time = -1;
			if (localCacheLimit != null) {
				try {
					Date cacheDate = timeFormat.parse(localCacheLimit);
					time = cacheDate.getTime();
				} catch (ParseException e) {
				}
			}
			return time;
		}
		
		public long getLongOfLimitDate() {
			long time = -1;
			if (limitDate != null) {
				try {
					// The date-only format makes this midnight at the start of the limit day,
					// Tokyo time.
					Date cacheDate = dateFormat.parse(limitDate);
					time = cacheDate.getTime();
				} catch (ParseException e) {
				}
			}
			return time;
		}
	}
	
	public LicenseSupporter() {
	}

	/**<PRE>
	 * アプリ内でアプリマネージャーに、ライセンスチェックをリクエストします。<br>
	 * 結果は onActivityResult で受け取る Intent に格納されます。<br>
	 * 共通鍵は keyName で指定した公開鍵で暗号化して渡します。<br>
	 * アプリマネージャーの LicenseActivity へ要求を投げます。
	 * </PRE>
	 * @param parent 結果を受けとる Activity
	 * @param requestCode ライセンスチェックの要求コード
	 * @param serialNumber シリアル番号
	 * @param keyName 公開鍵のファイル名
	 * @return ライセンスチェック要求全体の成否の確認。
	 */
	public static final CallResult startLicenseCheck(Activity parent, int requestCode, String serialNumber, String keyName) {
		try {
			// アプリマネージャーのパッケージ情報を取得
			PackageInfo pkgClass = parent.getPackageManager().getPackageInfo("com.aldatix.android.manager",
					PackageManager.GET_META_DATA);

			// インテント作成
			Intent intent = new Intent();
			// The target class is built from the package name, so the manager must provide
			// LicenseActivity in its .license subpackage.
			intent.setClassName(pkgClass.packageName, pkgClass.packageName + ".license.LicenseActivity");
			intent.putExtra("package_name", parent.getPackageName());
			intent.putExtra("serial_number", serialNumber);
			CommonKey key = new CommonKey(256);
			// The key is stored before it is encrypted and sent, so the reply can be decrypted
			// with the same key. Any new request replaces it and clears earlier results.
			LicenseResult.setKey(key);

			PublicEncoder encoder = new PublicEncoder(parent, keyName);
			intent.putExtra("key", encoder.encrypt(key));

			// アクティビティ起動
			parent.startActivityForResult(intent, requestCode);
		} catch (PackageManager.NameNotFoundException ex) {
			// Only a missing manager package maps to ERROR; other exceptions reach the caller.
			return CallResult.ERROR;
		}
		return CallResult.OK;
	}

	/**<PRE>
	 * 公開鍵 public.key を使って、アプリマネージャーにライセンスチェックをリクエストします。<br>
	 * 結果は onActivityResult で受け取る Intent に格納されます。
	 * </PRE>
	 * @param activity 結果を受けとる Activity
	 * @param requestCode ライセンスチェックの要求コード
	 * @param serialNumber シリアル番号
	 * @return ライセンスチェック要求全体の成否の確認。
	 */
	public static final CallResult startLicenseCheck(Activity activity, int requestCode, String serialNumber) {
		// Uses the key file named public.key.
		return startLicenseCheck(activity, requestCode, serialNumber, "public.key");
	}

	/**<PRE>
	 * アプリ内でアプリマネージャーに、ライセンスチェックをリクエストします。<br>
	 * 共通鍵は keyName で指定した公開鍵で暗号化して渡します。<br>
	 * アプリマネージャーのバージョンが 4.0 未満の場合は VERSION_ERROR を返します。<br>
	 * アプリマネージャーの LicenseService を起動して接続を行います。
	 * </PRE>
	 * @param context ServiceConnection の onServiceConnected で結果を受けとる Context
	 * @param serialNumber シリアル番号
	 * @param keyName 公開鍵のファイル名
	 * @param conn 接続確立したら onServiceConnected で知らせるコールバックです。 LicenseResult.getInstance() から結果を取得します。
	 * @return ライセンスチェック要求全体の成否の確認。
	 */
	public static final CallResult startLicenseCheckByService(Context context, String serialNumber,
			String keyName, ServiceConnection conn) {
		try {
			// アプリマネージャーのパッケージ情報を取得
			PackageInfo pkgClass = context.getPackageManager().getPackageInfo("com.aldatix.android.manager",
					PackageManager.GET_META_DATA);

			if (pkgClass.versionName != null) {
				// versionName is parsed as a number: "3.9" gives 3.9, which is below 4.0 and
				// yields VERSION_ERROR. A null versionName skips this check. A non-numeric name
				// throws NumberFormatException, which is not caught here.
				Double managerVer = Double.parseDouble(pkgClass.versionName);
				if ( managerVer < 4.0 ) {
					return CallResult.VERSION_ERROR;
				}
			}

			// インテント作成
			Intent intent = new Intent();
			intent.setClassName(pkgClass.packageName, pkgClass.packageName + ".license.LicenseService");
			intent.putExtra("package_name", context.getPackageName());
			intent.putExtra("serial_number", serialNumber);
			CommonKey key = new CommonKey(256);
			LicenseResult.setKey(key);

			PublicEncoder encoder = new PublicEncoder(context, keyName);
			intent.putExtra("key", encoder.encrypt(key));

			// サービス起動と接続
			context.startService(intent);
			// startService runs first so the service lives independently of the binding. If
			// binding fails, the started service is stopped again so it is not left running.
			if (!context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
				context.stopService(intent);
				return CallResult.ERROR;
			}
		} catch (PackageManager.NameNotFoundException ex) {
			return CallResult.ERROR;
		}
		return CallResult.OK;
	}

	/**<PRE>
	 * 公開鍵 public.key を使って、アプリマネージャーのサービスにライセンスチェックをリクエストします。
	 * </PRE>
	 * @param context ServiceConnection の onServiceConnected で結果を受けとる Context
	 * @param serialNumber シリアル番号
	 * @param conn 接続確立したら onServiceConnected で知らせるコールバックです。 LicenseResult.getInstance() から結果を取得します。
	 * @return ライセンスチェック要求全体の成否の確認。
	 */
	public static final CallResult startLicenseCheckByService(Context context, String serialNumber,
			ServiceConnection conn) {
		// Uses the key file named public.key.
		return startLicenseCheckByService(context, serialNumber, "public.key", conn);
	}

}
