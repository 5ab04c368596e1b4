/*
 * Checks a remote catalog for newer versions of installed packages and posts a notification when
 * any are found. onReceive handles boot, clock-change and alarm broadcasts. confirmUpdate runs the
 * check on a background thread: getUpdateInfo downloads and parses the catalog into mlist,
 * checkVersionCode compares it with installed version codes to fill mUpdateList, and
 * showNotification reports how many entries that list holds. The time of the last successful check
 * and the OLD_TIME flag live in shared preferences. setUpdateAlarm schedules the next run one hour
 * ahead after a failure or a clock rollback, and 24 hours ahead after a success.
 */
package com.aldatix.android.manager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.aldatix.android.manager.entity.SimpleApplication;
import com.aldatix.android.manager.net.Connection;
import com.aldatix.android.manager.net.NetConstants;
import com.aldatix.android.manager.parser.XMLParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

/*
 * 更新アラーム
 */
public class UpdateAlarmReceiver extends BroadcastReceiver {

	// データリスト
	private List<SimpleApplication> mlist = null;
	// アップデートのあるパッケージ名の一覧
	private List<String> mUpdateList = new ArrayList<String>();

	/**
	 * These are hour counts added to the alarm time: addHour for retries and clock rollbacks,
	 * addDay for the regular interval.
	 */
	private final int addHour = 1;
	private final int addDay = 24;


	/**
	 * Broadcastで起動したきた時に呼び出される.
	 * データ取得に成功したらパッケージマネージャと連携する.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// Every broadcast first clears all of this app's notifications, including an earlier
		// update notice.
		NotificationManager nm = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);
    	nm.cancelAll();

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

			// ブート完了時のみ実行されるステートメント
			final Long lastUpdate = (Long) getPreference(context, Constants.Preference.LAST_UPDATE);
            boolean isOldTime = (Boolean) getPreference(context, Constants.Preference.OLD_TIME);
            Long addTime;

            // Constants.HOUR * 1 = 3,600,000 ms and Constants.HOUR * 24 = 86,400,000 ms.
            if(isOldTime)
    			addTime = Constants.HOUR * addHour;
            else
            	addTime = Constants.HOUR * addDay;

			// Example: with lastUpdate 1,000,000 and isOldTime false the threshold is 87,400,000
			// ms, and any later current time runs the check immediately. Otherwise an alarm is set
			// 24 hours after lastUpdate.
			if(lastUpdate != 0 && (lastUpdate + addTime) < System.currentTimeMillis())
				confirmUpdate(context);
			else if(isOldTime) {
				setUpdateAlarm(context,addHour,lastUpdate);
			}
			else
				setUpdateAlarm(context,addDay,lastUpdate);

		} else if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {

			final Long lastUpdate = (Long) getPreference(context, Constants.Preference.LAST_UPDATE);

			// A stored time later than now means the clock was set back.
			if (lastUpdate != 0 && System.currentTimeMillis() < lastUpdate) {

				// 時刻が戻された場合、1時間後に再確認し最終更新時刻を現在時刻にする
				setUpdateAlarm(context,addHour);
				// Resetting LAST_UPDATE to now and setting OLD_TIME makes the next boot use the
				// one-hour window instead of 24 hours.
				setPreference(context, Constants.Preference.LAST_UPDATE, System.currentTimeMillis());
				setPreference(context, Constants.Preference.OLD_TIME, true);
			}

		} else {
			// アラームの呼び出し時に実行されるステートメント
			confirmUpdate(context);
		}
    }


    private void confirmUpdate(final Context context) {

    	// The check runs off the main thread, and the broadcast stays pending until it ends.
    	final PendingResult pending = goAsync();
    	new Thread(new Runnable() {
    		public void run() {
    			try {
    				// 通信確認
    				if (getUpdateInfo(context)) {
    					if (checkVersionCode(context)) {
    						// アップデートがある場合、通知する
    						showNotification(context);
    					}

    					// 最終更新時刻を保存
    					setPreference(context, Constants.Preference.LAST_UPDATE, System.currentTimeMillis());
    					// After a successful fetch the next check is 24 hours from now, whether or
    					// not updates were found.
    					setUpdateAlarm(context,addDay);
    				}
    				else {
    					// After a failed fetch the check is retried in one hour and LAST_UPDATE is
    					// left unchanged.
    					setUpdateAlarm(context,addHour);
    				}

    				// OLD_TIME is cleared after every completed attempt, so a later boot uses the
    				// 24-hour window again.
    				setPreference(context, Constants.Preference.OLD_TIME, false);
    			} finally {
    				pending.finish();
    			}
    		}
    	}).start();
    }


	/*
	 * カタログ取得
	 */
	private Boolean getUpdateInfo(Context context) {

			Connection conn = new Connection();
			// mlist is replaced on each call, so entries from an earlier check are never compared
			// again.
			mlist = new ArrayList<SimpleApplication>();

			try {
	    		HttpResponse resCat = null;
	    		try {
	    			resCat = conn.getFile(NetConstants.URL_CATALOG);

	    		} catch (SocketTimeoutException e) {
	    			return false;
	    		} catch (ConnectTimeoutException e) {
	    			return false;
	    		}

	    		HttpEntity catEntity = null;
	    		try {
	        		if (resCat != null) {
	            		catEntity = resCat.getEntity();
	    			} else {
	    				return false;
	    			}

	        		// HTTPステータスコード
	                int stat = resCat.getStatusLine().getStatusCode();
	                // Only HTTP 200 leads to parsing and a true result; every other status returns
	                // false.
	                switch (stat) {
	                    // OK
	                	case HttpStatus.SC_OK:
	                		// カタログXMLを解析
	                        try {
	                    		XMLParser.parseCatalogXml(catEntity.getContent(), mlist);

	                        } catch (IllegalStateException e) {
	                            return false;
	                        } catch (IOException e) {
	                            return false;
	                        }
	                        break;

	                	case HttpStatus.SC_FORBIDDEN:
	                		return false;

	                	case HttpStatus.SC_NOT_FOUND:
	                		return false;

	                    default:
	                		if(stat/100 == 5) {
	                    		return false;
	                    	} else {
	                    		return false;
	                    	}
	                }

	    		} finally {
	    			try {
	    				if (catEntity != null) {
	    					// The finally block releases the response content on every path,
	    					// including the early returns in the switch.
	    					catEntity.consumeContent();
	    				}
	    			} catch (IOException e) {
	    				// do nothing
	    			}
	    		}
			} finally {
	    		// The connection is shut down on every path out of the method.
	    		conn.shutdown();
			}
		return true;
	}


	private Boolean checkVersionCode(Context context) {

		if (mlist != null) {

			PackageManager pm = context.getPackageManager();
			// The list is cleared so that counts do not accumulate across checks.
			mUpdateList.clear();

			for (SimpleApplication simpleApp : mlist) {
				try {

					// パッケージ情報取得
					PackageInfo info = pm.getPackageInfo(simpleApp.getPackageAddress(),PackageManager.GET_META_DATA);

					// Example: installed versionCode 5 against catalog 7 adds the package, while 7
					// against 7 does not. Packages that are not installed raise
					// NameNotFoundException and are skipped.
					if (info.versionCode < simpleApp.getVersionCode()) {
						// Duplicate catalog entries for one package are counted once.
						if (mUpdateList.contains(simpleApp.getPackageAddress()) == false) {
							// アップデートリストに追加
							mUpdateList.add(simpleApp.getPackageAddress());
						}
					}

				} catch (PackageManager.NameNotFoundException e) {
				}
			}

			// The result is true only when at least one package has a newer version.
			if(mUpdateList.size() == 0) {
				return false;
			}
			else {
				return true;
			}
		}

		return false;
	}

	//ノーティフィケーションを表示する
	private void showNotification(Context context){

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification n = new Notification();
		n.icon = R.drawable.notification_icon;
		n.tickerText = context.getString(R.string.msg_notify_update);

		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence contentText = getNotificationText(context);
		Intent notificationIntent = new Intent(context, LoginActivity.class);

		//通知のイベントをIntentに設定
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		nm.cancelAll();
		// Push the notification
		nm.notify(1,n);
	}

	//表示するメッセージを設定
	private String getNotificationText(Context context) {

		String text;
		// Example: three updates produce the count message with 3; one update produces the plain
		// message.
		if (mUpdateList.size() > 1) {
			// アップデートが複数ある場合
			text = context.getString(R.string.msg_notify_updatecount,mUpdateList.size());
		}
		else {
			text = context.getString(R.string.msg_notify_update);
		}
		return text;
	}


	private Object getPreference(Context context, String key) {

		//プライベート領域
		SharedPreferences pref =
			context.getSharedPreferences(Constants.Preference.NAME, Context.MODE_PRIVATE);

		if(Constants.Preference.LAST_UPDATE.equals(key)){
			//long型を返す
			return pref.getLong(key, 0);
		}
		else if(Constants.Preference.OLD_TIME.equals(key)){
			//boolean型を返す
			return pref.getBoolean(key, false);
		}

		// Any other key returns Integer 0; this class only passes LAST_UPDATE and OLD_TIME.
		return 0;
	}

	private void setPreference(Context context, String key, Object value) {

		//プライベート領域
		SharedPreferences pref =
			context.getSharedPreferences(Constants.Preference.NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		if(Constants.Preference.LAST_UPDATE.equals(key)){
			// The value's runtime type must match the key: a Long for LAST_UPDATE and a Boolean
			// for OLD_TIME.
			editor.putLong(key, (Long)value);
		}
		else if(Constants.Preference.OLD_TIME.equals(key)){
			editor.putBoolean(key, (Boolean)value);
		}

		editor.commit();
	}

	private void setUpdateAlarm(Context context, int value){
		setUpdateAlarm(context, value, System.currentTimeMillis());
	}

	private void setUpdateAlarm(Context context, int value, Long time){

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent alarmIntent = new Intent(context, UpdateAlarmReceiver.class);
		// The same request code and intent yield an equal PendingIntent, so each call replaces the
		// pending alarm instead of adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

		//更新のチェックをvalue時間後に設定
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// Example: a base time of 10:30 plus 24 hours gives 10:30 the next day. With a base of 0
		// the target is already in the past.
		cal.add(Calendar.HOUR, value);

		// RTC_WAKEUP fires at wall-clock time and wakes the device.
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
	} 
}
