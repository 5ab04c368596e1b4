/*
 * Simulates a license-check responder for testing. It is started with extras holding a package
 * name, a serial number and an encrypted key. The activity shows the package name and serial
 * number, and its OK button opens a dialog where a tester picks a result code and dates. The
 * chosen values go back to the caller encrypted with a CommonKey that getCommonKey builds from the
 * "key" extra. The result stays RESULT_CANCELED from onCreate until one of the dialog's two
 * returning buttons sets RESULT_OK and finishes.
 */
package com.aldatix.android.manager.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.aldatix.android.manager.R;
import com.aldatix.android.manager.entity.RMSResultCode;
import com.aldatix.android.util.CommonKey;
import com.aldatix.android.util.PrivateDecorder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * テスト用のライセンス認証Activity
 */
public class TestLicenseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_license);
        // Sets cancelled first, so that the back key or the Cancel button leaves the caller with
        // RESULT_CANCELED; only the 返却 and デフォルト dialog buttons replace it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        showExtras();
    }
    public void onClickOKTest(View v) {
        // Id 0 is the only id onCreateDialog builds. The platform keeps a managed dialog after its
        // first creation, so the prefilled times come from the first time the dialog opens.
        showDialog(0);
    }

    public void onClickCancelTest(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Any id other than 0 returns null, so no dialog is shown.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("認証結果OKのパラメータ");
            LayoutInflater inflater = getLayoutInflater();
            final View view = inflater.inflate(R.layout.test, null);
            // These strings are only suggestions for the result field; the tester can type any
            // text, which RMSResultCode.getCode parses when 返却 is pressed.
            String[] autoCompStrings = {RMSResultCode.OK.toString(),
                    RMSResultCode.OUTER_NETWORK.toString(),
                    RMSResultCode.ERR_NO_DATA.toString(),
                    RMSResultCode.ERR_INPUT.toString(), RMSResultCode.ERR_EXPIRED.toString(),
                    RMSResultCode.ERR_NO_PURCHASE.toString(),
                    RMSResultCode.ERR_NO_USER.toString(),
                    RMSResultCode.ERR_NO_MATCH_USER.toString(),
                    RMSResultCode.ERR_INVALID_SERIAL.toString(),
                    RMSResultCode.ERR_OVER_ACTIVATION.toString(),
                    RMSResultCode.ERR_AUTH.toString(), RMSResultCode.ERR_UNKNOWN.toString(),
                    RMSResultCode.NULL.toString()
            };
            AutoCompleteTextView auto = (AutoCompleteTextView) view.findViewById(R.id.test_edit_result);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, autoCompStrings);
            auto.setAdapter(adapter);

            // 利用期限
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd");
            // Both formatters use the same zone, so the dates and times that are shown, and later
            // returned as typed, agree with each other.
            sdf1.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss");
            sdf2.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            // The usage limit is one day ahead: 24*60*60*1000 = 86,400,000 ms, which fits in an
            // int, added to the current time.
            Date testdate = new Date(System.currentTimeMillis() + (24 * 60 * 60 * 1000));
            EditText text = (EditText) view.findViewById(R.id.test_edit_limit_date);
            text.setText(sdf1.format(testdate));

            // キャッシュ期限
            testdate = new Date(System.currentTimeMillis() + (5 * 60 * 1000));
            // The cache limit is five minutes ahead (5*60*1000 = 300,000 ms) and uses the format
            // with a time part, unlike the date-only usage limit.
            text = (EditText) view.findViewById(R.id.test_edit_local_cache);
            text.setText(sdf2.format(testdate));

            // サーバ時刻
            testdate = new Date(System.currentTimeMillis());
            text = (EditText) view.findViewById(R.id.test_edit_server_time);
            text.setText(sdf2.format(testdate));

            // シリアルナンバー
            text = (EditText) view.findViewById(R.id.test_edit_serial_number);
            // Prefills the serial number the caller passed in, so returning it unchanged echoes it
            // back.
            text.setText (getIntent().getExtras().getString("serial_number"));

            builder.setView(view);
            builder.setPositiveButton("返却", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The key is rebuilt on every click. When the activity has no extras it is
                    // null, and the caller still gets RESULT_OK but with an intent that carries no
                    // extras.
                    CommonKey commonKey = getCommonKey();
                    Intent outent = new Intent();
                    if (commonKey != null) {
                        EditText text = (EditText) view.findViewById(R.id.test_edit_result);
                        // Only the text in the field decides which code and fields are returned;
                        // the other fields are read only in the branches below.
                        RMSResultCode res = RMSResultCode.getCode(text.getText().toString());
                        Log.d("res : ", "" + res);
                        outent.putExtra("result", commonKey.encrypt(
                                res.toString()));
                        outent.putExtra("error_message", commonKey
                                .encrypt(res.getErrorMessage(TestLicenseActivity.this.getApplicationContext())));

                        // The dates and serial number are added only for OK, so other codes return
                        // just the result, the error message and possibly the server time.
                        if (res == RMSResultCode.OK) {
                            outent.putExtra("limit_date", commonKey.encrypt(
                                    ((EditText) view.findViewById(R.id.test_edit_limit_date)).getText()
                                            .toString()));
                            outent.putExtra("cache_limit", commonKey.encrypt(
                                    ((EditText) view.findViewById(R.id.test_edit_local_cache)).getText()
                                            .toString()));
                            outent.putExtra("serial_number", commonKey.encrypt(
                                    ((EditText) view.findViewById(R.id.test_edit_serial_number)).getText()
                                            .toString()));
                        }

                        // The server time is left out only for OUTER_NETWORK; every other code, OK
                        // included, carries it.
                        if (res != RMSResultCode.OUTER_NETWORK) {
                            outent.putExtra("server_time", commonKey.encrypt(
                                    ((EditText) view.findViewById(R.id.test_edit_server_time)).getText()
                                            .toString()));
                        }

                    }
                    setResult(Activity.RESULT_OK, outent);
                    finish();
                }
            });
            // Returns an OK result built from fixed literal dates and the caller's own serial
            // number, and ignores whatever was typed in the dialog. Unlike 返却, it adds the error
            // message only when one exists.
            builder.setNeutralButton("デフォルト", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    CommonKey commonKey = getCommonKey();
                    Intent outent = new Intent();
                    if (commonKey != null) {
                        // デフォルト値
                        RMSResultCode res = RMSResultCode.OK;
                        outent.putExtra("limit_date", commonKey.encrypt("2011/08/02"));
                        outent.putExtra("result", commonKey.encrypt(
                                res.toString()));
                        outent.putExtra("cache_limit", commonKey.encrypt("2011/08/02T15:00:00"));
                        outent.putExtra("server_time", commonKey.encrypt("2011/08/02T13:00:00"));
                        outent.putExtra("serial_number", commonKey.encrypt(
                                getIntent().getExtras().getString("serial_number")));

                        String errorMessage = res.getErrorMessage(TestLicenseActivity.this.getApplicationContext());
                        if (errorMessage != null) {
                            outent.putExtra("error_message", commonKey
                                    .encrypt(errorMessage));
                        }
                    }

                    setResult(Activity.RESULT_OK, outent);
                    finish();
                }
            });
            // With no listener this button only closes the dialog; the activity stays open and its
            // result is still cancelled.
            builder.setNegativeButton("キャンセル", null);

            dialog = builder.create();
        }

        return dialog;
    }

    /**
     * Returns null when the launching intent has no extras. Otherwise it decrypts the "key" byte
     * array with PrivateDecorder and wraps the resulting bytes in a new CommonKey used to encrypt
     * every returned value.
     */
    private CommonKey getCommonKey() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        CommonKey commonKey = null;
        if (extras != null) {
            // PKCS#8-encoded RSA private key (placeholder)
            PrivateDecorder decorder = new PrivateDecorder(new byte[] {
                    /* PRIVATE_KEY_PLACEHOLDER */
            });

            // The caller must supply the "key" extra encrypted so that this decoder can recover
            // the shared key; both dialog buttons depend on it.
            byte[] commonkey = decorder.decrypt(extras.getByteArray("key"));
            commonKey = new CommonKey();
            commonKey.setKey(commonkey);

        }
        return commonKey;
    }

    /**
     * Fills the two labels from the extras, and leaves them unchanged when the intent carries no
     * extras.
     */
    private void showExtras() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            TextView tv;
            tv = (TextView) findViewById(R.id.test_package_name);
            tv.setText(extras.getString("package_name"));
            tv = (TextView) findViewById(R.id.test_serial_number);
            tv.setText(extras.getString("serial_number"));
        }
    }
}
