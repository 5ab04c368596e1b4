/*
 * Registers a serial key that the user types against their account, after first confirming that
 * they are logged in, and can also subscribe them to mail news. Pressing register disables the
 * form and starts an AutoLoginTask. When that login succeeds, onPostLoginTaskBefore starts
 * RegisterTask with the normalized key; when it fails, onPostLoginTaskAfter shows one of the
 * dialogs built in onCreateDialog. RegisterTask talks to the server on a background thread and
 * maps the HTTP status and XML error codes to result ints, which its onPostExecute turns into a
 * toast or an error dialog before re-enabling the form. Separately, onCreate fetches the account
 * record into mInfo; if the subscribe box then shown is ticked, a successful registration makes
 * PostChgAccountTask post the changed record back.
 */
package com.aldatix.android.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.aldatix.android.manager.db.DatabaseHelper;
import com.aldatix.android.manager.db.entity.LoginCacheEntity;
import com.aldatix.android.manager.db.util.Encryptor;
import com.aldatix.android.manager.entity.AccountInfo;
import com.aldatix.android.manager.entity.AddSerialInfo;
import com.aldatix.android.manager.entity.DontocomEntity;
import com.aldatix.android.manager.extend.ExtendActivity;
import com.aldatix.android.manager.extend.LoginWrapper;
import com.aldatix.android.manager.net.LoginConnection;
import com.aldatix.android.manager.parser.XMLParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * マネージャー 正規ユーザ登録画面表示クラス
 *
 */
public class AddSerialActivity extends ExtendActivity {
    /** シリアル文字列 */
    private static final int SERIAL_LENGTH = 21;

    /** シリアル先頭バイト */
    private static final int HEAD_LENGTH = 5;

    /** シリアルボディバイト */
    private static final int BODY_LENGTH = 4;

    /** シリアルボディグループ */
    private static final int BODY_GROUP_LENGTH = 16;

    /**
     * The current login check. It is replaced on each register press or login-dialog submit, and
     * the previous one is cancelled first; onPostLoginTaskBefore reads it to drop a result from a
     * task that was cancelled in the meantime.
     */
    private AutoLoginTask loginTask;
    /**
     * Set only after a successful login. finish and onPause cancel it, so its loop returns
     * EX_CANCEL and AsyncTask runs onCancelled instead of onPostExecute.
     */
    private RegisterTask registTask;

    /**
     * Result codes that RegisterTask hands to onPostExecute. ERR_ILLEGAL_SERIAL also serves as a
     * dialog id in onCreateDialog, while ERR_ADDED_SERIAL builds its own dialog because its
     * message embeds the typed serial.
     */
    private static final int OK = 0;
    private static final int ERR_INPUT = 10;
    private static final int ERR_ADDED_SERIAL = 11;
    private static final int ERR_ILLEGAL_SERIAL = 12;

    /**
     * Values of the account's mail news field read by getMailKind1: "0" reveals the subscribe
     * checkbox, and "1" is written back when the user ticks it.
     */
    private static final String MAIL_NEWS_OFF = "0";
    private static final String MAIL_NEWS_ON = "1";

    /**
     * The account record fetched by getMailNews on a background thread. The subscribe step edits
     * it and posts it, and PostChgAccountTask replaces it with the parsed reply.
     */
    private AccountInfo mInfo;
    /**
     * Both views stay null unless the mail-news check finds the option off; a successful
     * PostChgAccountTask hides them again.
     */
    private TextView mText;
    private CheckBox mCheck;

    private static final boolean DEBUG_MODE = Constants.DEBUG_MODE;

    // ----------
    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_serial);
        // The checkbox and its explanation are shown only when the server reports mail news as
        // "0". On "1" or any failure, mCheck and mText stay null and the subscribe step after
        // registration is skipped. The account service is asked off the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return getMailNews();
            }

            @Override
            protected void onPostExecute(String mailNews) {
                if (MAIL_NEWS_OFF.equals(mailNews)){
                    mCheck=(CheckBox)findViewById(R.id.input_entry_mailnews);
                    mCheck.setVisibility(View.VISIBLE);
                    mText=(TextView)findViewById(R.id.input_entry_explain);
                    mText.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    // TODO 不必要
    private void appendSerialViewer(boolean isHead, String ch) {
        // Keeps the other half of the dash-separated viewer text: with isHead the new text becomes
        // the part before the dash, otherwise the part after it. For example, "12345-ABCD" with
        // isHead false and ch "WXYZ" gives "12345-WXYZ"; if there is no dash yet, ch replaces the
        // whole text.
        TextView viewer = (TextView) findViewById(R.id.serial_viewer);
        String s = viewer.getText().toString();
        String[] strs = s.split("-");

        if (isHead) {
            if (strs.length >= 2) {
                ch = ch + "-" + strs[1];
            }
        } else {
            if (strs.length >= 2) {
                ch = strs[0] + "-" + ch;
            }
        }
        viewer.setText(ch);
    }

    // ----------
    /**
     * 登録ボタン押下時にシリアルキーを登録します。
     *
     * @param view
     *            対象のビュー
     */
    public void onClickRegister(View view) {
        EditText serialView = (EditText) findViewById(R.id.input_serial_key_body);
        String serialStr = serialView.getText().toString();
        // Only an empty field is refused here; bad formats are reported by the server as codes
        // that RegisterTask maps to ERR_ILLEGAL_SERIAL.
        if ((serialStr == null) || ("".equals(serialStr))) {
            showToast(getString(R.string.err_serial_empty));
            return;
        }

        // ボタンなどの操作を無効にする
        switchRegister(false);

        // 自動ログイン処理を実施
        if (loginTask != null) {
            // cancel(false) does not interrupt a running request; it makes AsyncTask deliver
            // onCancelled instead of onPostExecute, so only the newest login drives registration.
            loginTask.cancel(false);
        }
        // Without this override a cancelled login would leave the button and field disabled.
        loginTask = new AutoLoginTask(true, getString(R.string.confirm_login_state)){
            @Override
            protected void onCancelled() {
                super.onCancelled();
                // 再度ボタンなどの操作を有効にする
                switchRegister(true);
            }
        };
        // A null LoginWrapper carries no typed credentials; the login dialog passes the entered id
        // and password instead.
        loginTask.execute((LoginWrapper) null);
    }

    // ----------
    /*
     * (非 Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        super.finish();
        // Cancelling here means a late result from either task reaches onCancelled rather than
        // showing a toast or dialog on a closing screen.
        if (loginTask != null) {
            loginTask.cancel(false);
        }
        if (registTask != null) {
            registTask.cancel(false);
        }
    }

    // ----------
    /*
     * (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen abandons the login and the registration; the onCancelled overrides
        // re-enable the form, so the user presses register again on return.
        if (loginTask != null) {
            loginTask.cancel(false);
        }
        if (registTask != null) {
            registTask.cancel(false);
        }
    }

    // ----------
    /**
     * 画面に配置しているボタンなどの操作を無効・有効にします。
     *
     * @param enabled
     *            ボタンなどを無効にするときはfalse
     */
    private void switchRegister(boolean enabled) {
        log("switch:" + enabled);
        // Only the button and the serial field are toggled; the mail-news checkbox stays usable
        // while a request runs.
        findViewById(R.id.button_serial_register).setEnabled(enabled);
        findViewById(R.id.input_serial_key_body).setEnabled(enabled);
    }

    // ----------
    /**
     * シリアルキー入力値を送信する用の文字列に変換します。
     *
     * @param serialText
     *            入力されたシリアルキー
     * @return 変換したシリアルキー
     */
    private String parseSendSerialFormat(String serialText) {
        log("before format: " + serialText);

        // A null input becomes an empty string, which skips the split and is returned unchanged.
        String beforeStr = "";
        if (serialText != null) {
            beforeStr = serialText.replace("-", "").toUpperCase();
        }

        String afterStr = beforeStr;
        // Keys of five characters or fewer are sent as they are. Longer ones become the head, a
        // dash and at most 16 body characters: "12345-abcd-efgh-ijkl-mnop" is stripped to
        // "12345ABCDEFGHIJKLMNOP" and sent as "12345-ABCDEFGHIJKLMNOP". Anything past the 21st
        // character is dropped.
        if (beforeStr.length() > HEAD_LENGTH) {
            StringBuilder sb = new StringBuilder();
            sb.append(beforeStr.substring(0, HEAD_LENGTH));
            sb.append("-");
            sb.append(beforeStr.substring(HEAD_LENGTH, Math.min((SERIAL_LENGTH), beforeStr.length())));
            afterStr = sb.toString();
        }
        log("after format : " + afterStr);
        return afterStr;
    }

    // ----------
    /**
     * シリアルキーの文字列を指定したフォーマットに変換します。
     * 例: 12345ABCDEFGHIJKLMNOP --> 12345-ABCD-EFGH-IJKL-MNOP
     *
     * @param serialText
     *            入力されたシリアルキー
     * @return 変換したシリアルキー
     */
    private String parseSerialFormat(String serialText) {
        log("before format: " + serialText);

        String beforeStr = "";
        if (serialText != null) {
            beforeStr = serialText.replace("-", "").toUpperCase();
        }

        String afterStr = beforeStr;
        if (beforeStr.length() > HEAD_LENGTH) {
            StringBuilder sb = new StringBuilder();
            sb.append(beforeStr.substring(0, HEAD_LENGTH));
            // ボディ部の4文字単位のグループ数(端数は切り上げ)
            int loop = Math.min((beforeStr.length() - HEAD_LENGTH + BODY_LENGTH - 1) / BODY_LENGTH,
                    BODY_LENGTH);
            // loop is the group count rounded up and capped at four. For "12345abcdefg" (12
            // characters) it is (12 - 5 + 3) / 4 = 2, giving "12345-ABCD-EFG"; the last group may
            // be shorter than four, and text past four groups is dropped.
            for (int i = 0; i < loop; i++) {
                sb.append("-");
                int startIndex = i * BODY_LENGTH + HEAD_LENGTH;
                sb.append(beforeStr.substring(startIndex,
                        Math.min((startIndex + BODY_LENGTH), beforeStr.length())));
            }
            afterStr = sb.toString();
        }
        log("after format : " + afterStr);
        return afterStr;
    }

    // ----------
    /*
     * (非 Javadoc)
     * @see com.aldatix.android.manager.extend.ExtendActivity#onPreShowProgress(android.app.ProgressDialog)
     */
    @Override
    protected boolean onPreShowProgress(ProgressDialog dialog) {
        // Makes the progress dialog passed in by the base class non-cancelable, so the back key
        // cannot dismiss it mid-request; only onPause or finish cancels the work.
        dialog.setCancelable(false);

        return true;
    }

    // ----------
    /*
     * (非 Javadoc)
     * @see com.aldatix.android.manager.extend.ExtendActivity#onPostLoginTaskBefore(java.lang.Integer)
     */
    @Override
    protected void onPostLoginTaskBefore(Integer result) {
        // Registration starts only after a successful login whose task was not cancelled in the
        // meantime, so a login that was superseded or abandoned sends no serial.
        if (result == OK) {
            if (loginTask != null && !loginTask.isCancelled()) {
                EditText serialBody = (EditText) findViewById(R.id.input_serial_key_body);
                // 入力されたシリアルキーの文字列から不要な文字を削除してリクエストを発行する
                registTask = new RegisterTask();
                // The field is read now rather than at the press; switchRegister(false) has
                // disabled it, so it still holds the pressed value.
                registTask.execute(parseSendSerialFormat(serialBody.getText().toString()));
            }
        }
    }

    // ----------
    /*
     * (非 Javadoc)
     * @see com.aldatix.android.manager.extend.ExtendActivity#onPostLoginTaskAfter(java.lang.Integer)
     */
    @Override
    protected void onPostLoginTaskAfter(Integer result) {
        switch (result) {
            // ログイン失敗の場合はエラーダイアログを表示
            case EX_ERROR_LOGIN:
            case EX_ERROR_CONNECTION:
            case EX_ERROR_FORBIDDEN:
            case EX_ERROR_OUTER_NETWORK:
            case EX_ERROR_UNKNOWN:
                try {
                    // Only login failure codes show a dialog here. showDialog can throw when the
                    // window is no longer valid, and removing the cached dialog lets it be rebuilt
                    // next time.
                    showDialog(result);
                } catch (WindowManager.BadTokenException e) {
                    removeDialog(result);
                } catch (IllegalArgumentException e) {
                    removeDialog(result);
                }
                break;
            default:
                break;
        }
        // OK goes on to RegisterTask and EX_ERROR_LOGIN's login dialog enables the form; every
        // other result enables it here.
        if (result != OK && result != EX_ERROR_LOGIN) {
            switchRegister(true);
        }
    }

    // ----------
    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this for an id with no cached dialog. The dialog is then kept per id
        // until removeDialog, so the login form keeps its typed values between displays.
        Dialog dialog = null;
        if (id == EX_ERROR_LOGIN) {
            // ログイン失敗のエラーダイアログ(未ログイン状態)
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.err_title_login);
            LayoutInflater factory = getLayoutInflater();
            
            // ダイアログにログイン画面を設定
            View view = factory.inflate(R.layout.login_dialog, null);
            builder.setView(view);
            
            // OKが押されたら自動ログインを実施
            builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The fields come from the view inflated for this dialog and captured by the
                    // listener, not from the activity layout.
                    EditText inputId = (EditText) view.findViewById(R.id.input_login_id);
                    EditText inputPassword = (EditText) view.findViewById(R.id.input_password);
                    String id = inputId.getText().toString();
                    String password = inputPassword.getText().toString();
                    if (loginTask != null) {
                        loginTask.cancel(false);
                    }
                    // This login carries the typed credentials; on success the chain continues
                    // through onPostLoginTaskBefore into RegisterTask, just as after the register
                    // button.
                    loginTask = new AutoLoginTask(true, getString(R.string.do_login)) {
                        @Override
                        protected void onCancelled() {
                            super.onCancelled();
                            // シリアルキー登録ボタンなどを有効にする
                            switchRegister(true);
                        }
                    };
                    // 自動ログインを実施
                    loginTask.execute(new LoginWrapper(id, password));
                }
            });

            // キャンセルが押されたらシリアルキー登録ボタンなどを有効にする
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switchRegister(true);
                }
            });

            // ダイアログがキャンセルされたらシリアルキー登録ボタンなどを有効にする
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    switchRegister(true);
                }
            });
            dialog = builder.create();
        } else if (id == EX_ERROR_UNKNOWN) {
            // ログイン失敗のエラーダイアログ(他の状態)
            dialog = createErrorDialog(EX_ERROR_UNKNOWN).create();
        } else if (id == EX_ERROR_FORBIDDEN) {
            // ログイン失敗のエラーダイアログ(認証エラー)
            dialog = createErrorDialog(EX_ERROR_FORBIDDEN).create();
        } else if (id == EX_ERROR_CONNECTION) {
            // ログイン失敗のエラーダイアログ(システムエラー)
            dialog = createErrorDialog(EX_ERROR_CONNECTION).create();
        } else if (id == EX_ERROR_OUTER_NETWORK) {
            // ログイン失敗のエラーダイアログ(サーバ接続エラー)
            dialog = createErrorDialog(EX_ERROR_OUTER_NETWORK).create();
        } else if (id == ERR_ILLEGAL_SERIAL) {
            // 正しくないシリアル登録時のエラーダイアログ
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.err_serial_illegal);
            builder.setNeutralButton(R.string.close, null);
            dialog = builder.create();
        }
        // Any id without a branch above, such as ERR_ADDED_SERIAL or ERR_INPUT, yields null.
        return dialog;
    }

    /**
     * Sends one normalized serial for the cached account and returns a result code. Its
     * onPreExecute shows a blocking progress dialog, which onPostExecute or onCancelled dismisses.
     */
    private class RegisterTask extends AsyncTask<String, Void, Integer> {
        /** プログレスダイアログ */
    	private ProgressDialog dialog = null;

        // ----------
    	/*
    	 * (非 Javadoc)
    	 * @see android.os.AsyncTask#onPreExecute()
    	 */
    	@Override
        protected void onPreExecute() {
    		dialog = new ProgressDialog(AddSerialActivity.this);
    		dialog.setMessage(getString(R.string.do_register_serial));
    		dialog.setCancelable(false);
    		dialog.setOwnerActivity(AddSerialActivity.this);
    		// The dialog is shown only while the activity is not finishing, and a window error on
    		// show is ignored, so registration still proceeds without it.
    		if (!isFinishing()) {
                try {
            		dialog.show();
                } catch (WindowManager.BadTokenException e) {
                } catch (IllegalArgumentException e) {
                }
    		}
    	}

    	// ----------
        @Override
        protected Integer doInBackground(String... params) {
        	// params[0] is the formatted serial; an empty one returns ERR_INPUT without contacting
        	// the server.
        	if ((params == null) || (params[0] == null) || ("".equals(params[0]))) {
        		return ERR_INPUT;
        	}

        	DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
		   	LoginCacheEntity cache = helper.getLoginCache();
            String serialKey = params[0];
		   	// The account is named by the cached user id first; if that id is empty, the loop
		   	// switches to the cached mail address before the first request.
		   	String mailAdr = cache.getUserId();
            boolean useMailAdr = false;

            LoginConnection conn = new LoginConnection();
            try {
                // Runs at most twice. If the user-id attempt gets ERR_INPUT_ID or ERR_MAIL_FORMAT,
                // mailAdr is cleared and the loop repeats once with the mail address. Once
                // useMailAdr is true, the same codes fall through to the result mapping.
                while (true) {
		            if ((mailAdr == null) || ("".equals(mailAdr))) {
                        mailAdr = cache.getMail();
                        useMailAdr = true;
                    }
                    // Checked before each request, so a cancel from onPause or finish also stops
                    // the retry.
                    if (isCancelled()) {
                       	return EX_CANCEL;
                    }

                    HttpResponse response = null;
                    try {
                        // A timeout becomes EX_ERROR_CONNECTION and a null response becomes
                        // EX_ERROR_OUTER_NETWORK.
                        response = conn.getAddSerialResponse(mailAdr, serialKey);
                    } catch (SocketTimeoutException e) {
                       	return EX_ERROR_CONNECTION;
                    } catch (ConnectTimeoutException e) {
                   	    return EX_ERROR_CONNECTION;
                    }

                    // レスポンスが取得できなかった場合
                    if (response == null) {
                       	return EX_ERROR_OUTER_NETWORK;
                    }

                    int statusCode = response.getStatusLine().getStatusCode();
                    log("HTTP status code : " + statusCode);
        			// ステータスコード別に処理を変える
        			if (statusCode == HttpStatus.SC_OK) {
                        // ステータスOKの場合は結果XMLの解析を実施
                        AddSerialInfo info = null;
                        try {
                            // A body that cannot be read maps to EX_ERROR_CONNECTION, and so does
                            // a null parse result, through the else branch below.
                            info = XMLParser.parseAddSerialInfoXml(response.getEntity().getContent());
                        } catch (IllegalStateException e) {
                            return EX_ERROR_CONNECTION;
                        } catch (IOException e) {
                            return EX_ERROR_CONNECTION;
                        }

                        if (info != null) {
                            if ((info.getErrorCode() == DontocomEntity.ERR_INPUT_ID) || (info.getErrorCode() == DontocomEntity.ERR_MAIL_FORMAT)) {
                                // ログインエラーの場合はメールアドレスで再試行する
                                mailAdr = null;
                                if ((!useMailAdr) && ((info.getErrorCode() == DontocomEntity.ERR_INPUT_ID) || 
                                		(info.getErrorCode() == DontocomEntity.ERR_MAIL_FORMAT))) {
				                    continue;
			                    }
                            }

                            // 成功・失敗の結果を返す
                            if (info.isResultSuccess()) {
                                return OK;
                            } else {
                                // ERR_INPUT_ID leads to the login dialog, a registered serial to
                                // ERR_ADDED_SERIAL, and the two format codes and ERR_UNKNOWN to
                                // ERR_ILLEGAL_SERIAL. The six sale and card codes pass through
                                // unchanged for a numbered message. Anything else, including
                                // ERR_MAIL_FORMAT after the mail retry, becomes EX_ERROR_UNKNOWN.
                                switch (info.getErrorCode()) {
                                    case DontocomEntity.ERR_INPUT_ID:
                                        return EX_ERROR_LOGIN;
                                    case DontocomEntity.ERR_REGISTERED_SERIAL:
                                        return ERR_ADDED_SERIAL;
                                    case DontocomEntity.ERR_SERIAL_KEY_FORMAT:
                                    case DontocomEntity.ERR_SERIAL_HEAD_FORMAT:
                                    case DontocomEntity.ERR_UNKNOWN:
                                        return ERR_ILLEGAL_SERIAL;
                                    case AddSerialInfo.ERR_NOT_FOR_SALE:
                                        return AddSerialInfo.ERR_NOT_FOR_SALE;
                                    case AddSerialInfo.ERR_ADDED_SALE:
                                        return AddSerialInfo.ERR_ADDED_SALE;
                                    case AddSerialInfo.ERR_INVALID_CARD:
                                        return AddSerialInfo.ERR_INVALID_CARD;
                                    case AddSerialInfo.ERR_ALREADY_CARD:
                                        return AddSerialInfo.ERR_ALREADY_CARD;
                                    case AddSerialInfo.ERR_EXPIRED_CARD:
                                        return AddSerialInfo.ERR_EXPIRED_CARD;
                                    case AddSerialInfo.ERR_CANCEL_CARD:
                                        return AddSerialInfo.ERR_CANCEL_CARD;
                                    default:
                                        return EX_ERROR_UNKNOWN;
                                }
                            }
			            } else {
                            return EX_ERROR_CONNECTION;
			            }
        			} else {
        				switch (statusCode) {
        					case HttpStatus.SC_NOT_FOUND:
        						// 存在しない場合の処理
        						return EX_ERROR_FORBIDDEN;
        					case HttpStatus.SC_FORBIDDEN:
        						// 存在しない場合の処理
        						return EX_ERROR_FORBIDDEN;
        					default:
        						// Integer division picks the status class: 503 / 100 = 5 gives
        						// EX_ERROR_CONNECTION, while 400 / 100 = 4 gives EX_ERROR_UNKNOWN.
        						if ((statusCode / 100) != 5) {
        							// システムエラー以外
        							return EX_ERROR_UNKNOWN;
        						}
        						// システムエラーの場合
        						return EX_ERROR_CONNECTION;
        				}
        			}
                }
            } finally {
                // The continue stays inside the try, so one connection serves both attempts and is
                // shut down only when a result is returned.
                conn.shutdown();
            }
		}

		@Override
		protected void onPostExecute(Integer result) {
            // Dismiss errors are ignored because the window may already be gone.
            if (dialog != null) {
        		try {
        			dialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                } catch (IllegalArgumentException e) {
                }
            }
			// The field is cleared only on success; on ERR_ADDED_SERIAL it still holds the key
			// that the message quotes.
			if (result == OK) {
				// 成功のトーストを表示
				EditText serialView = (EditText) findViewById(R.id.input_serial_key_body);
                serialView.setText("");
				showToast(getString(R.string.msg_add_serial_success));
                // mCheck is non-null only when the mail-news option was shown. Ticking it sets
                // mail news on in mInfo and posts the whole record back; the only visible outcome
                // is the checkbox disappearing on success.
                if ( ( mCheck != null ) && ( mCheck.isChecked() ) ){
                    mInfo.setMailKind1(MAIL_NEWS_ON);
                    new PostChgAccountTask().execute("");
                }

			} else if (result == ERR_ADDED_SERIAL) {
				// 同一シリアルが使用されている場合のエラーダイアログ
				AlertDialog.Builder builder = new AlertDialog.Builder(AddSerialActivity.this);
				builder.setTitle(R.string.error);
                EditText text = (EditText) findViewById(R.id.input_serial_key_body);
				// The message shows the key in dashed display form, such as
				// "12345-ABCD-EFGH-IJKL-MNOP".
				builder.setMessage(getString(R.string.err_serial_added, parseSerialFormat(text.getText().toString())));
				builder.setNeutralButton(R.string.close, null);
                if (!isFinishing()) {
            		AlertDialog dialog = builder.create();
                    dialog.setOwnerActivity(AddSerialActivity.this);
                    try {
                		dialog.show();
                    } catch (WindowManager.BadTokenException e) {
                    } catch (IllegalArgumentException e) {
                    }
                }
            } else if ( ( result == AddSerialInfo.ERR_NOT_FOR_SALE ) ||
                        ( result == AddSerialInfo.ERR_ADDED_SALE ) ||
                        ( result == AddSerialInfo.ERR_INVALID_CARD ) ||
                        ( result == AddSerialInfo.ERR_ALREADY_CARD ) ||
                        ( result == AddSerialInfo.ERR_EXPIRED_CARD ) ||
                        ( result == AddSerialInfo.ERR_CANCEL_CARD ) ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddSerialActivity.this);
                builder.setTitle(R.string.error);
                // The numeric result is formatted into the message, so each sale or card error can
                // be told apart by its code.
                builder.setMessage(String.format(getString(R.string.err_add_serial),result));
                builder.setNeutralButton(R.string.close, null);
                if (!isFinishing()) {
                    AlertDialog dialog = builder.create();
                    dialog.setOwnerActivity(AddSerialActivity.this);
                    try {
                        dialog.show();
                    } catch (WindowManager.BadTokenException e) {
                    } catch (IllegalArgumentException e) {
                    }
                }
			} else {
				if (!isFinishing()) {
		            // 失敗の場合はエラーダイアログを表示
					try {
			            // EX_ERROR_LOGIN, the other login-failure codes and ERR_ILLEGAL_SERIAL
			            // reach their dialogs in onCreateDialog through this id.
			            showDialog(result);
                    } catch (WindowManager.BadTokenException e) {
                        removeDialog(result);
                    } catch (IllegalArgumentException e) {
						removeDialog(result);
					}
				}
			}
			// ボタンなどの操作を有効に戻す
			switchRegister(true);
			log("register result :" + result);
		}

		// ----------
		/*
		 * (非 Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
            if (dialog != null) {
               	try {
               		dialog.dismiss();
                } catch (WindowManager.BadTokenException e) {
                } catch (IllegalArgumentException e){
                }
            }
			// キャンセルされる場合はボタンなどが無効状態となっていることがあるので有効にする
			switchRegister(true);
		}
    }

    /**
     * Posts the edited mInfo with the decrypted certificate key. After a successful reply it hides
     * the subscribe option; no other result is shown.
     */
    private class PostChgAccountTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {

            DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
			LoginCacheEntity cache = helper.getLoginCache();

            LoginConnection conn = new LoginConnection();
            try {
                if (isCancelled()) {
                    return EX_CANCEL;
                }

                HttpResponse response = null;
                try {
                    // The cached certificate key is decrypted and decoded as UTF-8 before use, and
                    // an encoding failure counts as a connection error.
                    response = conn.postAccountResponse(new String(Encryptor.decrypt(cache.getCertkey()),"UTF-8"),mInfo);
                } catch (SocketTimeoutException e) {
                    return EX_ERROR_CONNECTION;
                } catch (ConnectTimeoutException e) {
                    return EX_ERROR_CONNECTION;
                } catch (UnsupportedEncodingException e) {
                    return EX_ERROR_CONNECTION;
                }

                if (response != null) {
        			int statusCode = response.getStatusLine().getStatusCode();

        			if (statusCode == HttpStatus.SC_OK) {
                        try {
                            // The reply replaces mInfo, so any later edit starts from the server's
                            // version of the record.
                            mInfo = XMLParser.parseAccountInfoXml(response.getEntity().getContent(), AccountInfo.AccountKbn.CHG_ACCOUNT);
                        } catch (IllegalStateException e) {
                            return EX_ERROR_CONNECTION;
                        } catch (IOException e) {
                            return EX_ERROR_CONNECTION;
                        }

                        if (mInfo.isResultSuccess()) {
                            return OK;
                        } else {
                            switch (mInfo.getErrorCode()) {
                                default:
                                        return EX_ERROR_UNKNOWN;
                            }
                        }
			        } else {
                        if (mInfo == null) {
                            return EX_ERROR_CONNECTION;
                        }
                        switch (statusCode) {
                            case HttpStatus.SC_NOT_FOUND:
                                // 存在しない場合の処理
                                return EX_ERROR_FORBIDDEN;
                            case HttpStatus.SC_FORBIDDEN:
                                // 存在しない場合の処理
                                return EX_ERROR_FORBIDDEN;
                            default:
                                if ((statusCode / 100) != 5) {
                                    // システムエラー以外
                                    return EX_ERROR_UNKNOWN;
                                }
                                // システムエラーの場合
                                return EX_ERROR_CONNECTION;
                        }
			        }
                } else {
                    return EX_ERROR_OUTER_NETWORK;
		        }
			} finally {
                conn.shutdown();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            // A non-OK result leaves the checkbox visible, so the next successful registration
            // tries the subscription again.
            if ((OK == result) && (mCheck != null) ) {
                mCheck.setVisibility(View.GONE);
                mText.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Called on the AsyncTask thread started in onCreate. It returns the mail news value from a
     * successful account reply, and null for any timeout, missing response, read error, error code
     * or non-200 status, which keeps the option hidden.
     */
    private String getMailNews() {
        DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
        LoginCacheEntity cache = helper.getLoginCache();
        String mailNews = null;
        LoginConnection conn = new LoginConnection();
        try {
            HttpResponse response = null;
            try {
                // Uses the same decrypted certificate key as PostChgAccountTask; the fetched
                // record is kept in mInfo for that task to modify.
                response = conn.getAccountResponse(new String(Encryptor.decrypt(cache.getCertkey()),"UTF-8"));
            } catch (SocketTimeoutException e) {
                return mailNews;
            } catch (ConnectTimeoutException e) {
                return mailNews;
            } catch (UnsupportedEncodingException e) {
                return mailNews;
            }
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    try {
                        mInfo = XMLParser.parseAccountInfoXml(response.getEntity().getContent(),AccountInfo.AccountKbn.GET_ACCOUNT);
                    } catch (IllegalStateException e) {
                        return mailNews;
                    } catch (IOException e) {
                        return mailNews;
                    }
                    if (mInfo.isResultSuccess()) {
                        mailNews = mInfo.getMailKind1();
                        return mailNews;
                    } else {
                        switch (mInfo.getErrorCode()) {
                            default:
                                return mailNews;
                        }
                    }
                } else {
                    if (mInfo == null) {
			            return mailNews;
					}
                    switch (statusCode) {
                        case HttpStatus.SC_NOT_FOUND:
	                        // 存在しない場合の処理
        					return mailNews;
        				case HttpStatus.SC_FORBIDDEN:
        					// 存在しない場合の処理
        					return mailNews;
        				default:
        					if ((statusCode / 100) != 5) {
        						// システムエラー以外
        						return mailNews;
        					}
        					// システムエラーの場合
        					return mailNews;
        			}
                }
            } else {
                return mailNews;
            }
        } finally {
            conn.shutdown();
        }
    }


    // ----------
    @Override
    protected boolean isDebug() {
        // Feeds the base class's debug switch from the app-wide constant.
        return DEBUG_MODE;
    }
}
