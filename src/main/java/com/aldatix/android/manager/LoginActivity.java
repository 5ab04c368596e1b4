/*
 * Login screen that prepares the app on each creation and then either sends the user to the terms
 * screen or starts an automatic login. onCreate deletes old temp files, schedules a first-run
 * update alarm, clears notifications and checks the agreement flag. Without the flag, it refreshes
 * the login cache for the device id and starts IntroductActivity for a result. Each login start in
 * onCreate, onNewIntent and the login button first cancels the task held in mLoginTask, then
 * replaces it with a new AutoLoginTask. The outcome reaches onPostLoginTaskAfter, and results from
 * both child screens decide in onActivityResult whether this screen finishes.
 */
package com.aldatix.android.manager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.aldatix.android.manager.db.DatabaseHelper;
import com.aldatix.android.manager.extend.ExtendActivity;
import com.aldatix.android.manager.extend.LoginWrapper;
import com.aldatix.android.manager.util.FileManager;
import com.aldatix.android.manager.util.Root;

import java.util.Calendar;

/**
 * ログイン画面.<br>
 */
public class LoginActivity extends ExtendActivity {

    /**
     * デバッグモード
     */
    private static final boolean DEBUG_MODE = false;

    /**
     * Activity 呼び出し時の request code
     */
    private static final int REQUEST_INTRO = 101;

    @Override
    protected boolean isDebug() {
        return DEBUG_MODE;
    }

    /**
     * ログインタスク
     */
    private AutoLoginTask mLoginTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The root check only writes a log line. Execution continues the same way on rooted
        // devices.
        if (Root.isRooted()) {

            log("this device is rooted !");
        }

        // キャッシュファイルの削除
        int versionCode = this.hasApplicationInDevice(this.getPackageName());
        // Temp files are cleaned on every start. The first call is keyed to this package and its
        // installed version code, the second to TEMP_DELETE_TIME (five minutes).
        FileManager.deleteOldTempFile(this, this.getPackageName(),
                versionCode);
        FileManager.deleteOldTempFile(this,
                Constants.TEMP_DELETE_TIME);

        // Keeps the soft keyboard hidden when the screen opens, even though the layout has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // アップデート通知アラーム開始処理
        setUpdateAlarm();

        // Notificationのキャンセル
        NotificationManager nm =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, including any from earlier
        // runs.
        nm.cancelAll();

        // ログイン画面のレイアウト設定
        this.setContentView(R.layout.login);

        // 利用規約確認を行ったかを SharedPreferences から取得
        SharedPreferences settings = getSharedPreferences(Constants.Preference.NAME, Context.MODE_PRIVATE);
        boolean agreement = settings.getBoolean(Constants.Preference.KEY_AGREED_INTRODUCTION, false);

        // getBoolean returns false when the key was never written, so a first start always goes to
        // the terms screen.
        if (!agreement) {

            // ログインキャッシュをクリア
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this);
            TelephonyManager manager =
                    (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            String deviceId = manager.getDeviceId();
            // The login cache is refreshed with the device id, only on this path where the terms
            // have not been accepted yet.
            databaseHelper.updateLoginCache(deviceId);
            log("device id : " + deviceId);

            // 未確認の時、IntroductActivity　起動
            this.startActivityForResult(IntroductActivity.class,
                    REQUEST_INTRO);

        } else {

            // ライブラリ自動ログイン
            if (mLoginTask != null) {
                // cancel(false) asks the previous task to stop without interrupting a thread that
                // is already running.
                mLoginTask.cancel(false);
            }
            mLoginTask = new AutoLoginTask(true, null);
            mLoginTask.execute((LoginWrapper) null);
        }
    }

    /**
     * OS の終了処理からの復帰時.<br>
     * LoginActivity が表示されている場合はログイン処理を実行する.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        // Without window focus, the Intent is started again with FLAG_ACTIVITY_CLEAR_TOP, which
        // removes any activities above an existing instance of this activity. With focus, the
        // login runs again in place.
        if (!this.hasWindowFocus()) {

            // 復帰時以外はActivityを再生成.
            log("start new activity");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);

        } else {

            // LoginActivity がアクティビティの場合はログイン処理実行
            log("start login task");
            if (mLoginTask != null) {
                mLoginTask.cancel(false);
            }
 
            // This uses the same cancel-then-replace step as onCreate, so only the newest task is
            // one that has not been asked to cancel.
            mLoginTask = new AutoLoginTask(true, null);
            mLoginTask.execute((LoginWrapper) null);
        }
    }

    @Override
    protected void onUserLeaveHint() {

        // ボタン押下等の操作で他アプリに遷移する際
        // ログインタスクをキャンセル.

        super.onUserLeaveHint();

        log("onUserLeaveHint");

        // Leaving for another app asks the running login to stop, so its result is not acted on in
        // the background.
        if (mLoginTask != null) {
            mLoginTask.cancel(false);
        }
    }

    //==================================================
    // Button events
    //==================================================

    /**
     * [新規アカウント作成]タップ時.
     * 
     * @param view 該当のView.
     */
    public void onClickNewAccount(View view) {

        // 新しいアクティビティを起動
        this.startWebActivity(Constants.URL_MAKE_ACCOUNT);
    }

    /**
     * [ログイン]タップ時.
     * 
     * @param view 該当のView.
     */
    public void onClickLogin(View view) {

        EditText inLoginId =
                (EditText) this.findViewById(R.id.input_mail_address);
        EditText inPassword = (EditText) this.findViewById(R.id.input_password);

        // 入力内容からログイン情報オブジェクトを生成.
        LoginWrapper login =
                new LoginWrapper(inLoginId.getText().toString(),
                        inPassword.getText().toString());

        // showInputToast shows a toast and returns false when either field is empty, so no task
        // starts for incomplete input.
        if (this.showInputToast(login)) {

            // ログイン処理実行
            if (mLoginTask != null) {
                mLoginTask.cancel(false);
            }
 
            mLoginTask = new AutoLoginTask(true, null);
            // Here the task gets the entered credentials, while onCreate and onNewIntent pass
            // null.
            mLoginTask.execute(login);
        }
    }

    /**
     * [アカウントについて]タップ時.
     * 
     * @param view 該当のView.
     */
    public void onClickAboutAccount(View view) {

        // URLを設定して Web起動
        this.startWebActivity(
                Constants.URL_ABOUT_SN_ACCOUNT);
    }

    /**
     * [個人情報の取り扱いについて]タップ時.<br>
     * 個人情報についてのページを開く.
     * 
     * @param view 該当のView.
     */
    public void onClickPrivacy(View view) {

        // プライバシーポリシーの画面を開く
        this.startWebActivity(
                Constants.URL_PRIVACY);
    }

    /**
     * [パスワードを忘れた方]タップ時.<br>
     * PwdRemindActivity を起動する.
     * 
     * @param view 該当のView
     */
    public void onClickPwdReminder(View view) {

        // Opens the reminder screen as a plain start, with no result expected back.
        this.startActivity(PwdRemindActivity.class);
    }

    //==================================================
    // Private methods
    //==================================================

    /**
     * 入力内容のエラーチェック
     * 
     * @param login ログインオブジェクト
     * @return 正常に入力されている場合は true.
     */
    private boolean showInputToast(LoginWrapper login) {

        // ログインIDのチェック
        boolean enableId = (login != null) ?
                !login.getLoginId().equals("") : false;

        // パスワードのチェック
        boolean enablePWD = (login != null) ?
                !login.getPassword().equals("") : false;

        // For example, an empty ID with the password "abc" gives enableId false and enablePWD
        // true, so only the ID message shows and the method returns false. Two empty fields, or a
        // null login, show the combined message, and two filled fields show nothing and return
        // true.
        if (!enableId) {

            if (!enablePWD) {

                // 両方とも未入力
                showToast(
                        this.getString(R.string.err_input_id_and_password));

            } else {

                // ID未入力
                showToast(
                        this.getString(
                                R.string.err_input_id));
            }

        } else {

            if (!enablePWD) {

                // パスワード未入力
                showToast(
                        this.getString(
                                // CHECKSTYLE.OFF: LineLength
                                R.string.err_input_password));
                // CHECKSTYLE.ON: LineLength
            }
        }

        return enableId && enablePWD;
    }

    //==================================================
    // Methods for ExtendActivity
    //==================================================

    @Override
    protected void onPostLoginTaskAfter(Integer resultCode) {

        // 0 opens the library screen with request code 1, and 400 shows nothing. Any other code is
        // used directly as a dialog id, and onCreateDialog maps 1 to 4 and 999.
        if (resultCode == EX_OK) {

            // AppLibraryActivity を起動.
            this.startActivityForResult(AppLibraryActivity.class,
                    REQUEST_LOGIN);

        } else if (resultCode != EX_CANCEL) {

            // showDialog can throw these when the window is no longer usable. removeDialog then
            // drops the managed dialog for that id, so a later showDialog builds it again.
            try {

                this.showDialog(resultCode);

            } catch (WindowManager.BadTokenException e) {

                this.removeDialog(resultCode);

            } catch (IllegalArgumentException e) {

                this.removeDialog(resultCode);
            }
        }
    }

    //--------------------------------------------------
    // for displaying error dialog
    //--------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {

        // Ids 1 to 4 and 999 all use createErrorDialog with the same id. Every other id gives null.
        return
        			//----------------------------------------------------------
        			// ログインエラー系のエラーダイアログ
        			//----------------------------------------------------------
                id == EX_ERROR_CONNECTION ?
                createErrorDialog(EX_ERROR_CONNECTION).create() :
                id == EX_ERROR_FORBIDDEN ?
                createErrorDialog(EX_ERROR_FORBIDDEN).create() :
                id == EX_ERROR_LOGIN ?
                createErrorDialog(EX_ERROR_LOGIN).create() :
                id == EX_ERROR_OUTER_NETWORK ?
                createErrorDialog(EX_ERROR_OUTER_NETWORK).create() :
                id == EX_ERROR_UNKNOWN ?
                createErrorDialog(EX_ERROR_UNKNOWN).create() : null;
    }

    /**
     * エラーダイアログ生成用のBuilder（派生クラス側でタイトルやメッセージは設定する）.
     * 
     * @return クライアント共通のビルダー
     */
    @Override
    protected AlertDialog.Builder getConnectErrorDialogBuilder() {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle(R.string.err_title_connection);
        // A null listener on the neutral button means a tap only dismisses the dialog.
        builder.setNeutralButton(R.string.close, null);

        return builder;
    }

    @Override
    public void finish() {

        // The task is cancelled after super.finish on every finish path, including the ones
        // started from onActivityResult.
        super.finish();

        // 非同期処理を終了
        if (mLoginTask != null) {
            mLoginTask.cancel(false);
        }
    }

    //--------------------------------------------------
    // 画面遷移関係メソッド
    //--------------------------------------------------

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {

        // RESULT_CANCELED from the terms screen ends this screen too. Any other result, such as
        // RESULT_AGREED, leaves the login screen open.
        if (requestCode == LoginActivity.REQUEST_INTRO) {

            if (resultCode == Activity.RESULT_CANCELED) {

                // 戻り値がキャンセルだった場合は終了
                this.finish();
            }

        } else if (requestCode == REQUEST_LOGIN) {

            // Closing the library with any result other than EX_CANCEL also ends this screen,
            // while EX_CANCEL returns to the login form.
            if (resultCode != EX_CANCEL) {

                // ライブラリ画面を閉じた際は終了
                this.finish();
            }
        }
    }

    //--------------------------------------------------
    // アップデートチェック用タイマー系メソッド
    //--------------------------------------------------

    /**
     * アップデートチェックのタイマーを設定.<br>
     * 最終アップデートチェック日時を SharedPreferences から参照.<br>
     * 未設定の場合は24時間後にアラームを設定し、現在日時を記録する.
     */
    private void setUpdateAlarm() {

        // SharedPreferences から最終アップデートチェック日時を取得.
        SharedPreferences pref =
                getSharedPreferences(Constants.Preference.NAME, Context.MODE_PRIVATE);
        // A default of 0 stands for a value that was never recorded, and that is the only case in
        // which the alarm is set below.
        Long lastupdate = pref.getLong(Constants.Preference.LAST_UPDATE, 0);
        Context context = getApplicationContext();

        // After the first run, the stored time is non-zero, so later starts set no alarm here.
        if (lastupdate == 0) {

            AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, UpdateAlarmReceiver.class);
            // Request code 0 with no flags ties this PendingIntent to a broadcast to
            // UpdateAlarmReceiver.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // HOUR plus 24 moves the time one day ahead. For example, a call at 09:30 sets the
            // alarm for 09:30 the next day.
            calendar.add(Calendar.HOUR, 24);
            alm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            SharedPreferences.Editor editor = pref.edit();
            // Storing the current time makes lastupdate non-zero, which stops this method from
            // setting the alarm again.
            editor.putLong(Constants.Preference.LAST_UPDATE, System.currentTimeMillis());
            editor.commit();
        }
    }
}
