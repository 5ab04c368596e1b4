/*
 * Base activity that shares behaviour across the app's screens: result-code chaining, a help and
 * debug options menu, launch and toast helpers, error dialogs and two background network tasks.
 * When a child activity returns the logout code or the finish code, this activity sets the same
 * result and finishes, so the code passes up through every activity built on this class.
 * AutoLoginTask takes credentials from a LoginWrapper or from the login cache in DatabaseHelper
 * and sends them through LoginConnection. It maps the HTTP status and the parsed XML to the EX_
 * codes, caches a successful login, and reports the code through the login hooks around an
 * optional progress dialog. AbstractUpdateTask downloads and parses manager info into mManagerInfo
 * and leaves the pre- and post-execution steps to subclasses.
 */
package com.aldatix.android.manager.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.aldatix.android.manager.Constants;
import com.aldatix.android.manager.GeneralWebActivity;
import com.aldatix.android.manager.R;
import com.aldatix.android.manager.db.DatabaseHelper;
import com.aldatix.android.manager.db.entity.LoginCacheEntity;
import com.aldatix.android.manager.entity.LoginInfo;
import com.aldatix.android.manager.entity.ManagerInfo;
import com.aldatix.android.manager.net.Connection;
import com.aldatix.android.manager.net.LoginConnection;
import com.aldatix.android.manager.parser.XMLParser;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

/**
 *
 * アプリマネージャで共通した処理を行う為の抽象activity。<br>
 * <li>デバッグモードの作成
 * <li>イントレントなどの作成
 * <li>共通項目などの設定
 *
 */
public class ExtendActivity extends Activity {

    /** デバック用のフラグ */
    private static final boolean DEBUG_MODE = false;

    /** webからエラー処理 ログイン失敗 */
    protected static final int EX_ERROR_LOGIN = 1;
    /** サーバの不具合 */
    protected static final int EX_ERROR_CONNECTION = 2;
    /** 権限外 */
    protected static final int EX_ERROR_FORBIDDEN = 3;
    /** 通信圏外 */
    protected static final int EX_ERROR_OUTER_NETWORK = 4;
    /** 不明なエラー */
    protected static final int EX_ERROR_UNKNOWN = 999;
    /** webからエラー処理 正常処理 */
    protected static final int EX_OK = 0;
    /** webからのエラー処理 ログアウト */
    protected static final int EX_CANCEL = 400;

    /** リクエストコード：ログイン画面 */
    protected static final int REQUEST_LOGIN = 1;
    /** リクエストコード：連携シリアル追加画面 */
    protected static final int REQUEST_ADD_SERIAL = 2;
    /** リクエストコード：ダウンロード画面 */
    protected static final int REQUEST_DOWNLOAD = 3;
    /** リクエストコード：FAQ画面 */
    protected static final int REQUEST_FAQ = 4;
    /** リクエストコード：ヘルプ画面 */
    protected static final int REQUEST_HELP = 5;
    /** リクエストコード：アップデート画面 */
    protected static final int REQUEST_UPDATE = 6;
    /** リクエストコード：設定画面 */
    protected static final int REQUEST_SETTING = 7;
    /** リクエストコード：リマインダー画面 */
    protected static final int REQUEST_REMINDER = 8;
    /** リクエストコード：ライブラリ画面 */
    protected static final int REQUEST_LIBRARY = 9;
    /** リクエストコード：インストール画面 */
    protected static final int REQUEST_INSTALL = 16;

    /** 起動するアクティビティに渡すURL */
    public static final String EXTRAS_WEB_URL = "url";
    /** 起動するアクティビティに渡すズーム可否 */
    public static final String EXTRAS_ZOOMABLE = "zoom";

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is read, not the request code or the data. Any child that returns
        // EX_CANCEL (400) or RESULT_FINISH triggers the matching teardown, whichever screen it
        // was.
        switch (resultCode) {
            case EX_CANCEL:
                logout();
                break;
            case Constants.Result.RESULT_FINISH:
                shutdown();
                break;
            default:
                break;
        }
    }

    /**
     * ログアウトした時に呼び出されます。<br>
     * onActivityResultではログアウトキャンセルの場合にこのメソッドが呼び出されます。
     */
    protected void logout() {
        // Setting EX_CANCEL before finishing makes the parent's onActivityResult call logout in
        // turn. A logout therefore unwinds every activity in the chain that extends this class.
        setResult(EX_CANCEL);
        finish();
    }

    /**
     * アプリケーション終了時に呼び出されます。<br>
     * onActivityResultではアプリ終了の場合にこのメソッドが呼び出されます。
     */
    protected void shutdown() {
        // Works the same way as logout but with RESULT_FINISH, so each parent calls shutdown and
        // the whole chain closes.
        setResult(Constants.Result.RESULT_FINISH);
        finish();
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu. A subclass that overrides hasDefaultMenu to
        // return false therefore gets no menu at all from this class.
        boolean result = false;
        if (hasDefaultMenu()) {
            MenuInflater inflater = getMenuInflater();
            // The debug_group that onPrepareOptionsMenu toggles is looked up in the menu filled
            // here.
            inflater.inflate(R.menu.help, menu);
            result = true;
        }
        return result;
    }

    /*
     * （非 Javadoc）
     * 
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the debug items are visible only while isDebug
        // returns true. With DEBUG_MODE false they stay hidden unless a subclass overrides
        // isDebug.
        menu.setGroupVisible(R.id.debug_group, isDebug());

        return true;
    }

    /**
     * デフォルトメニューを持つかどうか判定します。<br/>
     * デフォルトメニューはヘルプです。
     *
     * @return デフォルトメニューを持つ場合、trueを返す。
     */
    protected boolean hasDefaultMenu() {
        // Subclasses override this to return false when they want no help menu.
        return true;
    }

    /**
     * デバイス側にパッケージ指定したアプリが存在しているか調べます。
     *
     * @param packageName パッケージ名を渡します。
     * @return 存在する場合、対象のパッケージのバージョンコードを返す。存在しない場合、nullが返ります。
     */
    protected Integer hasApplicationInDevice(String packageName) {
        // Null means either that packageName was null or that the package is not installed.
        // Callers must check for null before unboxing, because unboxing a null Integer throws
        // NullPointerException.
        Integer versionCode = null;
        if (packageName != null) {
            PackageManager pm = getPackageManager();
            try {
                // PackageManager reports a missing package by throwing NameNotFoundException, so
                // catching it leaves versionCode null. Only versionCode is read from the result.
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing.
            }
        }
        return versionCode;
    }

    /*
     * （非 Javadoc）
     * 
     * オプションメニューが選択された時の処理 R.menu.help で設定したメニューに関して処理してください。
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not handled here, so the framework treats
        // each selection as consumed. Subclasses with their own items override this and decide
        // whether to call through.
        switch (item.getItemId()) {
            case R.id.menu_help:
                String url = Constants.URL_HELP;
                // Help opens in whatever external handler takes ACTION_VIEW for the URL, not in
                // GeneralWebActivity as startWebActivity would.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                break;

            case R.id.debug_introduction:
                // The debug items are hidden when debug is off, but isDebug is checked again here
                // as well, so a selection has no effect outside debug mode.
                if (isDebug()) {
                    resetIntroduction();
                }
                break;
            case R.id.debug_test_license_on:
            case R.id.debug_test_license_off:
                if (isDebug()) {
                    // Both debug items share one branch, and the item id decides whether
                    // test_license is written as true or false.
                    SharedPreferences pref = getSharedPreferences("prefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    if (item.getItemId() == R.id.debug_test_license_on) {
                        editor.putBoolean("test_license", true);
                    } else if (item.getItemId() == R.id.debug_test_license_off) {
                        editor.putBoolean("test_license", false);
                    }
                    // commit writes synchronously on the calling thread, and its boolean success
                    // result is not checked.
                    editor.commit();
                }
                break;
        }

        return true;
    }

    /**
     * イントロをリセットして表示可能にします。
     */
    protected void resetIntroduction() {
        // Clearing KEY_AGREED_INTRODUCTION in Constants.Preference.NAME lets the introduction be
        // shown again wherever that flag is read.
        SharedPreferences pref = getSharedPreferences(Constants.Preference.NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(Constants.Preference.KEY_AGREED_INTRODUCTION, false);
        editor.commit();
    }

    /**
     * デバック状態であるか調べます。
     *
     * @return デバックモードなら、true、そうでもない場合、falseを返します。
     */
    protected boolean isDebug() {
        // This one switch controls the debug menu items, the log output and the debug login
        // shortcut in AutoLoginTask. Subclasses may override it.
        return DEBUG_MODE;
    }

    /**
     * モードがデバッグモード時のみにログ出力をします。
     *
     * @param log 出力する文字列
     */
    protected void log(String log) {
        if (isDebug()) {
            // A null message is replaced with an empty string, so Log.d always receives a non-null
            // message.
            if (log == null) {
                log = "";
            }
            // The tag is the runtime subclass's simple name, so each line shows which concrete
            // screen logged it.
            Log.d(getClass().getSimpleName(), log);
        }
    }

    /**
     * 指定したアクティティを開始します。
     *
     * @param klass 開始するアクティビティクラス
     */
    protected void startActivity(Class<? extends Activity> klass) {
        // This overload is named like Activity.startActivity but takes a class, and builds an
        // explicit intent with no extras.
        Intent intent = new Intent(this, klass);
        startActivity(intent);
    }

    /**
     * 指定したアクティティをサブアクティビティとして開始します。
     *
     * @param klass 開始するアクティビティクラス
     * @param requestCode リクエストコード
     */
    protected void startActivityForResult(Class<? extends Activity> klass, int requestCode) {
        // Results come back through onActivityResult, where EX_CANCEL and RESULT_FINISH are
        // handled before any subclass logic that calls super.
        Intent intent = new Intent(this, klass);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 汎用webviewアクティビティを起動します。
     *
     * @param url 起動するURL
     */
    protected void startWebActivity(String url) {
        // Only the URL is passed, under EXTRAS_WEB_URL; EXTRAS_ZOOMABLE is not set here.
        Intent intent = new Intent(this, GeneralWebActivity.class);
        intent.putExtra(EXTRAS_WEB_URL, url);
        startActivity(intent);
    }

    /**
     * メッセージを表示します。
     *
     * @param msg メッセージ
     */
    protected void showToast(String msg) {
        // Uses Toast.LENGTH_LONG as the default duration.
        showToast(msg, Toast.LENGTH_LONG);
    }

    /**
     * メッセージを表示します。
     *
     * @param msg メッセージ
     * @param duration 表示する時間
     */
    protected void showToast(String msg, int duration) {
        Toast toast = Toast.makeText(this, msg, duration);
        toast.show();
    }

    /**
     * エラー内容に伴って AlertDialog用Builder を生成します。
     * </p>
     * 現在はエラー内容をAlertDialog用Builderにセットしたものを生成できます。
     * </p>
     * 
     * @param errorCode エラーコード
     * @return エラー内容をセットした {@link AlertDialog.Builder}
     */
    protected AlertDialog.Builder createErrorDialog(int errorCode) {
        // For example, EX_ERROR_FORBIDDEN yields the connection-error title, the err_forbidden
        // message and a close button. Codes not listed, such as EX_OK or EX_CANCEL, get a bare
        // builder with no title, message or button.
        AlertDialog.Builder builder = null;
        if (errorCode == EX_ERROR_CONNECTION) {
            builder = getConnectErrorDialogBuilder();
            builder.setMessage(R.string.err_connection);
        } else if (errorCode == EX_ERROR_FORBIDDEN) {
            builder = getConnectErrorDialogBuilder();
            builder.setMessage(R.string.err_forbidden);
        } else if (errorCode == EX_ERROR_LOGIN) {
            builder = getConnectErrorDialogBuilder();
            builder.setMessage(R.string.err_login);
        } else if (errorCode == EX_ERROR_OUTER_NETWORK) {
            builder = getConnectErrorDialogBuilder();
            builder.setMessage(R.string.err_outer_network);
        } else if (errorCode == EX_ERROR_UNKNOWN) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.err_unknown);
            // A null listener on the neutral button means pressing it only dismisses the dialog.
            builder.setNeutralButton(R.string.close, null);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        return builder;
    }

    /**
     * 接続系エラー用のデフォルトAlertDialog用Builderを返す。
     * 
     * @return {@link AlertDialog.Builder}
     */
    protected AlertDialog.Builder getConnectErrorDialogBuilder() {
        // A new builder is made on each call, so the message that createErrorDialog sets never
        // carries over to another dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.err_title_connection);
        builder.setNeutralButton(R.string.close, null);
        return builder;
    }

    /**
     * プログレスダイアログを表示する直前に呼ばれます。
     * 
     * @param dialog ダイアログ
     * @return 実行する場合はtrue、実行しない場合はfalse
     */
    protected boolean onPreShowProgress(ProgressDialog dialog) {
        // Returning false skips showing the dialog, but onPreLoginTask still runs and
        // onPostExecute still tries to dismiss the dialog.
        return true;
    }

    /**
     * ログイン処理をする前の処理です。
     * 
     */
    protected void onPreLoginTask() {
    }

    /**
     * ログイン処理をした後の処理です。<br>
     * ProgressBarが表示されているときに、呼ばれます。
     * 
     * @param result ログイン結果のステータスコード
     */
    protected void onPostLoginTaskBefore(Integer result) {
    }

    /**
     * ログイン処理をした後の処理です。<br>
     * ProgressBarが表示されていないときに、呼ばれます。
     * 
     * @param result ログイン結果のステータスコード
     */
    protected void onPostLoginTaskAfter(Integer result) {
    }

    /**
     * 自動ログインをするタスク
     * 
     */
    protected class AutoLoginTask extends AsyncTask<LoginWrapper, Void, Integer> {

        /**
         * Stays null when isShow is false; it is only created in the constructor.
         */
        protected ProgressDialog dialog = null;
        protected boolean isShow = true;

        /**
         * コンストラクタ
         * 
         * @param isShow 時間のかかる場合のみ、trueにする。trueにした場合は、dialogが表示されます。
         * @param msg ダイアログに表示するメッセージ
         */
        public AutoLoginTask(boolean isShow, String msg) {
            this.isShow = isShow;

            // The dialog is built in the constructor, so onPreShowProgress in onPreExecute
            // receives a dialog whose message and listener are already set.
            if (this.isShow) {
                dialog = new ProgressDialog(ExtendActivity.this);
                if (msg != null) {
                    dialog.setMessage(msg);
                } else {
                    // Without a caller message, the default do_login text is shown.
                    dialog.setMessage(getString(R.string.do_login));
                }
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog, for example with the back key, finishes the
                        // activity but does not cancel this task, which keeps running in the
                        // background.
                        ExtendActivity.this.finish();
                    }
                });
                dialog.setOwnerActivity(ExtendActivity.this);
            }
        }

        /*
         * (非 Javadoc)
         * 
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            if (isShow) {
                // The isFinishing check avoids showing a dialog on an activity that is closing.
                // Exceptions from show are swallowed, so the login goes on without a visible
                // dialog.
                if (onPreShowProgress(dialog) && !isFinishing()) {
                    try {
                        dialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        // ダイアログを表示すると失敗する事をたまに受けて、例外発生
                    } catch (IllegalArgumentException e) {
                        // ダイアログを表示すると失敗する事をたまに受けて、例外発生
                    }
                }
            }
            // Runs whether or not the dialog was shown.
            onPreLoginTask();
        }

        @Override
        protected void onCancelled() {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute. This is the only
            // place the dialog closes in that case, and neither post-login hook runs.
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        /*
         * (非 Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Integer doInBackground(LoginWrapper... params) {
            long modifyTime = System.currentTimeMillis();
            Integer result = null;

            // Only the first argument is used. A null wrapper is replaced by an empty one, which
            // isNull reports as having no credentials.
            LoginWrapper loginWrapper = params[0];
            if (loginWrapper == null) {
                loginWrapper = new LoginWrapper();
            }
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());

            // ----------------------------------------------------
            // 画面から渡されてきていない場合、ログイン情報を取得する
            // ----------------------------------------------------
            if (loginWrapper.isNull()) {
                // When either the id or the password is empty, both are replaced from the cache.
                // If there is no cache, the wrapper stays empty and the task ends with EX_CANCEL
                // below.
                LoginCacheEntity cacheEntity = dbHelper.getLoginCache();
                if (cacheEntity != null) {
                    loginWrapper.setLoginId(cacheEntity.getUserId());
                    loginWrapper.setPassword(cacheEntity.getPassword());
                }
            }

            // ----------------------------------------------------
            // デバッグ用のログイン処理
            // ----------------------------------------------------
            if (isDebug() && (loginWrapper.getLoginId().equals("test") || loginWrapper.getLoginId().equals("test@mail.example"))
                    && loginWrapper.getPassword().equals("test")) {
                // This debug shortcut matches fixed test credentials, writes them to the login
                // cache and returns EX_OK without any network call. It can only be reached when
                // isDebug is true; the getters never return null because the setters turn null
                // into an empty string.
                dbHelper.updateLoginCache(null, loginWrapper.getLoginId(), "test@mail.example", loginWrapper.getPassword(), null);
                return Integer.valueOf(EX_OK);
            }

            // Checks for cancellation before the network request starts.
            if (isCancelled()) {
                return EX_CANCEL;
            }

            if (!loginWrapper.isNull()) {
                // ----------------------------------------------------
                // 通信してログインする
                // ----------------------------------------------------
                LoginConnection protocol = new LoginConnection();
                try {
                    HttpResponse response = null;
                    try {
                        long start = System.currentTimeMillis();
                        log("request throw");
                        // Only the two timeout exceptions are caught here, and both are mapped to
                        // EX_ERROR_CONNECTION.
                        response = protocol.getLoginResponse(loginWrapper.getLoginId(), loginWrapper.getPassword());
                        log("response time :" + (System.currentTimeMillis() - start) + "ms");
                    } catch (SocketTimeoutException e) {
                        return EX_ERROR_CONNECTION;
                    } catch (ConnectTimeoutException e) {
                        return EX_ERROR_CONNECTION;
                    }

                    // A null response is treated as being out of network range. A cancellation at
                    // this point is also reported as EX_ERROR_OUTER_NETWORK, not EX_CANCEL.
                    if (response == null || isCancelled()) {
                        return EX_ERROR_OUTER_NETWORK;
                    }

                    // The entity is taken before the status checks, so the finally block can
                    // consume it on every early return below.
                    HttpEntity entity = response.getEntity();

                    try {
                        // ----------------------------------------------------
                        // HTTPからエラーをここでハンドリング
                        // ----------------------------------------------------
                        int status = response.getStatusLine().getStatusCode();
                        log("HTTP status code: " + status);

                        log("use ID: " + loginWrapper.getLoginId());

                        // Status mapping: 200 goes on to parsing; 403 or 404 gives
                        // EX_ERROR_FORBIDDEN; 503 gives 503/100 == 5 and so EX_ERROR_CONNECTION;
                        // anything else, such as 302 or 401, gives EX_ERROR_UNKNOWN.
                        if (status == HttpStatus.SC_OK) {
                            if (isCancelled()) {
                                return EX_CANCEL;
                            }
                        } else if (status == HttpStatus.SC_FORBIDDEN || status == HttpStatus.SC_NOT_FOUND) {
                            return EX_ERROR_FORBIDDEN;
                        } else if (status / 100 == 5) {
                            return EX_ERROR_CONNECTION;
                        } else {
                            return EX_ERROR_UNKNOWN;
                        }

                        // ----------------------------------------------------
                        // 解析して結果をキャッシュ
                        // ----------------------------------------------------
                        try {
                            // A null parse result, a login result not marked successful, or an
                            // IllegalStateException or IOException from reading the content each
                            // end as EX_ERROR_LOGIN.
                            LoginInfo loginInfo = XMLParser.parseLoginInfoXml(entity.getContent());
                            if (loginInfo == null) {
                                return EX_ERROR_LOGIN;
                            }
                            if (!loginInfo.isResultSuccess()) {
                                return EX_ERROR_LOGIN;
                            }

                            // ステータスが正常な場合、DBに格納する。
                            log("return SNID: " + loginInfo.getUserId());
                            // The parsed info is cached together with the password that was used.
                            // A later run with an empty wrapper can then log in again from the
                            // cache.
                            dbHelper.updateLoginCache(loginInfo, loginWrapper.getPassword());

                            result = Integer.valueOf(EX_OK);
                        } catch (IllegalStateException e) {
                            result = Integer.valueOf(EX_ERROR_LOGIN);
                        } catch (IOException e) {
                            result = Integer.valueOf(EX_ERROR_LOGIN);
                        }
                    } finally {
                        if (entity != null) {
                            try {
                                // consumeContent drains the response stream so the connection can
                                // be released. A failure here is ignored because the result is
                                // already decided.
                                entity.consumeContent();
                            } catch (IOException e) {
                                // Do nothing.
                            }
                        }
                    }
                } finally {
                    // Runs on every path after the LoginConnection is created, including the early
                    // timeout and status returns.
                    protocol.shutdown();
                }

            } else {
                // With no credentials from the caller or the cache, the result is EX_CANCEL, so
                // the hooks cannot tell this case apart from a cancellation.
                result = Integer.valueOf(EX_CANCEL);
            }

            return result;
        }

        /*
         * (非 Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Integer result) {
            // Order matters: the Before hook runs while the dialog is still up, then the dialog is
            // dismissed, then the After hook runs. Dismiss failures are swallowed just as show
            // failures are.
            onPostLoginTaskBefore(result);
            if (isShow && dialog != null) {
                try {
                    dialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                    // ダイアログを表示すると失敗する事をたまに受けて、例外発生
                } catch (IllegalArgumentException e) {
                    // ダイアログを表示すると失敗する事をたまに受けて、例外発生
                }
            }
            onPostLoginTaskAfter(result);
        }

    }

    /**
     * アプリマネージャ本体情報をダウンロードする為の抽象クラス
     * 
     */
    public static abstract class AbstractUpdateTask extends AsyncTask<Void, Void, Integer> {

        /** リクエストが正常の値 */
        protected static final int OK = 0;

        /** 通信圏外 */
        protected static final int OUTER_NETWORK = 1;

        /** サーバの不具合である値 */
        protected static final int ERR_CONNECTION = -1;

        /** 権限外である値 */
        protected static final int ERR_FORBIDDEN = -2;

        /** 不明なエラーである値 */
        protected static final int ERR_UNKNOWN = -3;

        /** マネージャ情報 */
        protected ManagerInfo mManagerInfo;

        /*
         * (非 Javadoc)
         * 
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected abstract void onPreExecute();

        /*
         * (非 Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Integer doInBackground(Void... params) {
            // Uses its own result scale: OK is 0, OUTER_NETWORK is 1, and the errors are negative.
            // The only exception is cancellation, which returns the outer class's EX_CANCEL.
            Integer result = null;
            Connection conn = new Connection();
            try {
                HttpResponse res = null;
                try {
                    // Fetches a fixed manager XML file. Either timeout maps to ERR_CONNECTION.
                    res = conn.getFile("https://www.vendor.example/produce/app/data/AppManager.XML");
                } catch (SocketTimeoutException e) {
                    // タイムアウト
                    return Integer.valueOf(ERR_CONNECTION);
                } catch (ConnectTimeoutException e) {
                    // タイムアウト
                    return Integer.valueOf(ERR_CONNECTION);
                }

                // A null response means out of network range and is reported as OUTER_NETWORK.
                if (res == null) {
                    return Integer.valueOf(OUTER_NETWORK);
                }

                HttpEntity entity = res.getEntity();
                try {
                    int sc = res.getStatusLine().getStatusCode();

                    // Cancellation is checked after the status is read but before any parsing.
                    if (isCancelled()) {
                        return Integer.valueOf(EX_CANCEL);
                    }

                    if (sc == HttpStatus.SC_OK) {
                        try {
                            // The parsed result is stored in mManagerInfo, where the subclass's
                            // onPostExecute can read it. It is set only when the status is 200,
                            // and stays null whenever parsing returns null.
                            mManagerInfo = XMLParser.parseAppManagerXml(res.getEntity().getContent());
                        } catch (IllegalStateException e) {
                            return Integer.valueOf(ERR_UNKNOWN);
                        } catch (IOException e) {
                            // XMLを受信しきる前に要求がタイムアウトした場合など
                            return Integer.valueOf(ERR_CONNECTION);
                        }

                        // A null parse result means the XML could not be interpreted, so
                        // ERR_UNKNOWN is returned.
                        if (mManagerInfo == null) {
                            // XMLの解釈に失敗した場合
                            return Integer.valueOf(ERR_UNKNOWN);
                        }

                        // 正常な動作終了
                        result = Integer.valueOf(OK);

                    } else if (sc == HttpStatus.SC_FORBIDDEN || sc == HttpStatus.SC_NOT_FOUND) {
                        // 権限外
                        return Integer.valueOf(ERR_FORBIDDEN);
                    } else if (sc / 100 == 5) {
                        // サーバのダウン
                        return Integer.valueOf(ERR_CONNECTION);
                    } else {
                        // その他のエラー
                        return Integer.valueOf(ERR_UNKNOWN);
                    }
                } finally {
                    // Consuming the entity releases the connection on every return inside the try,
                    // including the error branches.
                    if (entity != null) {
                        try {
                            entity.consumeContent();
                        } catch (IOException e) {
                            // do nothing
                        }
                    }
                }
            } finally {
                // Shuts the connection down on every path after it was created, including the
                // timeout returns.
                conn.shutdown();
            }
            // This line is only reached through the OK branch, because every other branch returns
            // early.
            return result;
        }

        /*
         * (非 Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected abstract void onPostExecute(Integer result);

    }
}
