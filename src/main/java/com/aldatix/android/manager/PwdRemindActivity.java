/*
 * Sends a password reminder request for the entered login ID and reports the outcome in a dialog.
 * onClickSend checks the field and starts a RemindTask. The task shows a progress dialog the user
 * cannot cancel, posts the ID through LoginConnection in the background and parses a 200 response
 * body with XMLParser. It returns null after a timeout, a non-200 status or a parse failure.
 * onPostExecute dismisses the progress dialog and picks one of three dialog ids for onCreateDialog
 * to build. The success dialog closes the activity when dismissed, while the refusal and
 * connection-error dialogs only close themselves.
 */
package com.aldatix.android.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldatix.android.manager.entity.PwdReminderResult;
import com.aldatix.android.manager.extend.ExtendActivity;
import com.aldatix.android.manager.net.LoginConnection;
import com.aldatix.android.manager.parser.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * PwdRemindActivity.
 */
public class PwdRemindActivity extends ExtendActivity {

    /**
     * デバッグモード
     */
    private static final boolean DEBUG_MODE = false;

    @Override
    protected boolean isDebug() {

        return DEBUG_MODE;
    }

    /**
     * 受付完了ダイアログ
     */
    private static final int DIALOG_SUCCESS = 55;

    /**
     * 受付未完了ダイアログ
     */
    private static final int DIALOG_ERROR_RECEPT = 56;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // レイアウト設定
        this.setContentView(R.layout.pwd_reminder);
    }

    /**
     * [パスワードを再送信する]ボタン押下処理
     * 
     * @param v View
     */
    public void onClickSend(View v) {

        TextView text = (TextView) findViewById(R.id.input_remind_id);

        String loginId = text.getText().toString();

        // An empty field shows a toast and returns, so no request is sent.
        if (loginId == null || "".equals(loginId)) {

            // IDが入力されていない
            this.showToast(
                    this.getString(
                            R.string.err_non_input_id));
            return;
        }

        // Each tap creates a new task, because an AsyncTask instance can be executed only once.
        RemindTask task = new RemindTask();
        task.execute(loginId);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog dialog = null;

        if (id == DIALOG_SUCCESS) {

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            builder.setTitle(R.string.confirm);
            builder.setMessage(R.string.msg_remind_reception);
            builder.setNeutralButton(R.string.close,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {

                            PwdRemindActivity.this.finish();
                        }
                    });
            // Cancelling with the back key also finishes, so the activity closes whichever way the
            // success dialog is dismissed.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    PwdRemindActivity.this.finish();
                }
            });
            dialog = builder.create();

        } else if (id == EX_ERROR_CONNECTION) {

            // The connection-error dialog comes from the base class's createErrorDialog, with the
            // same id.
            dialog = this.createErrorDialog(EX_ERROR_CONNECTION).create();

        } else if (id == DIALOG_ERROR_RECEPT) {

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.err_bad_remind_reception);
            builder.setNeutralButton(R.string.close, null);
            dialog = builder.create();
        }

        // Any other id returns null.
        return dialog;
    }

    /**
     * リマインドを送信するタスク
     */
    private class RemindTask
            extends AsyncTask<String, Void, PwdReminderResult> {

        /**
         * ダイアログ
         */
        private ProgressDialog dialog;

        /**
         * コンストラクタ
         */
        public RemindTask() {
            // On a new instance the dialog field is still null here, so the constructor creates
            // the ProgressDialog on the activity.
            if (this.dialog == null) {

                // ProgressDialog の生成
                this.dialog = new ProgressDialog(
                        PwdRemindActivity.this);

            } else {

                if (this.dialog.isShowing()) {

                    try {

                        this.dialog.dismiss();

                    } catch (WindowManager.BadTokenException e) {

                        // ignored

                    } catch (IllegalArgumentException e) {

                        // ignored
                    }
                }
            }

            this.dialog.setMessage(
                    PwdRemindActivity.this.getString(
                            R.string.msg_contact_server));
            // A progress dialog that cannot be cancelled keeps the user on this screen until
            // onPostExecute dismisses it.
            this.dialog.setCancelable(false);
        }

        /**
         * @see android.os.AsyncTask#onPreExecute
         */
        @Override
        protected void onPreExecute() {

            if (this.dialog != null) {

                try {

                    // If the window is gone, show throws. The error is ignored, and the request
                    // still runs without a visible progress dialog.
                    this.dialog.show();

                } catch (WindowManager.BadTokenException e) {

                    // ignored

                } catch (IllegalArgumentException e) {

                    // ignored
                }
            }
        }

        /**
         * @see android.os.AsyncTask#doInBackground
         */
        @Override
        protected PwdReminderResult doInBackground(String... param) {

            PwdReminderResult result = null;

            // A null or missing ID returns null, which onPostExecute reports as a connection
            // error.
            if (param == null || param[0] == null) {

                return result;
            }

            // HTTP接続を生成.
            LoginConnection connection = new LoginConnection();

            // The outer try/finally shuts the connection down after the request on every path,
            // including exceptions the inner blocks do not catch.
            try {

                HttpResponse lastResponse = null;

                // A socket or connect timeout leaves lastResponse null, so the method returns null
                // and the connection-error dialog follows.
                try {

                    // ユーザID引数にして送信.
                    lastResponse = connection.postRemindRequest(param[0]);

                } catch (SocketTimeoutException e) {

                    // ignored

                } catch (ConnectTimeoutException e) {

                    // ignored
                }

                if (lastResponse != null) {

                    HttpEntity entity = lastResponse.getEntity();

                    try {

                        // Only status 200 is parsed. For example, a 500 response is logged and
                        // leaves result null.
                        int code = lastResponse.getStatusLine()
                                .getStatusCode();
                        log("HTTP status code : " + code);

                        // ステータス状態を元に処理
                        if (code == HttpStatus.SC_OK) {

                            // XMLパース
                            try {

                                InputStream in = entity.getContent();
                                result = XMLParser.parsePwdReminderXml(in);

                            } catch (IllegalStateException e) {

                                // ignored

                            } catch (IOException e) {

                                // ignored
                            }
                        }

                    } finally {

                        // 必ず HttpEntity を破棄.
                        if (entity != null) {

                            try {

                                // consumeContent finishes the body, whether it was parsed or
                                // skipped, before shutdown. A failure here is ignored.
                                entity.consumeContent();

                            } catch (IOException e) {
                            }
                        }
                    }
                }

            } finally {

                // HTTP接続を終了.
                connection.shutdown();
            }

            return result;
        }

        /**
         * @see android.os.AsyncTask#onPostExecute
         */
        @Override
        protected void onPostExecute(PwdReminderResult result) {

            // The progress dialog is dismissed before any result dialog opens, so the two never
            // show together.
            if (this.dialog != null) {

                try {

                    this.dialog.dismiss();

                } catch (WindowManager.BadTokenException e) {

                    // ignored

                } catch (IllegalArgumentException e) {

                    // ignored
                }
            }

            if (result != null) {

                // A non-null result with isResultSuccess false means the server answered but
                // refused the request, which gets its own dialog rather than the connection error.
                if (result.isResultSuccess()) {

                    try {

                        // If showing fails because the window is gone, removeDialog discards the
                        // managed dialog so a later attempt rebuilds it.
                        PwdRemindActivity.this.showDialog(DIALOG_SUCCESS);

                    } catch (WindowManager.BadTokenException e) {

                        PwdRemindActivity.this.removeDialog(DIALOG_SUCCESS);

                    } catch (IllegalArgumentException e) {

                        PwdRemindActivity.this.removeDialog(DIALOG_SUCCESS);
                    }

                } else {

                    try {

                        PwdRemindActivity.this.showDialog(DIALOG_ERROR_RECEPT);

                    } catch (WindowManager.BadTokenException e) {

                        PwdRemindActivity.this.removeDialog(DIALOG_ERROR_RECEPT);

                    } catch (IllegalArgumentException e) {

                        PwdRemindActivity.this.removeDialog(DIALOG_ERROR_RECEPT);
                    }
                }

            } else {

                // 通信エラー
                try {

                    // A null result covers every failure in doInBackground: a missing ID, a
                    // timeout, a non-200 status or a parse error.
                    PwdRemindActivity.this.showDialog(EX_ERROR_CONNECTION);

                } catch (WindowManager.BadTokenException e) {

                    PwdRemindActivity.this.removeDialog(EX_ERROR_CONNECTION);

                } catch (IllegalArgumentException e) {

                    PwdRemindActivity.this.removeDialog(EX_ERROR_CONNECTION);
                }
            }
        }

    } // end of private class
}
