/*
 * Shows the terms page from Constants.URL_INTRO in a WebView and records whether the user agrees.
 * The WebView client enables the agreement button only after a page finishes loading with no error
 * reported, so onPageStarted, onReceivedError and onPageFinished share the error flag, in that
 * order. onCreate sets the result to RESULT_CANCELED at the start. Only onAgreement stores true
 * under KEY_AGREED_INTRODUCTION and replaces the result with RESULT_AGREED; the disagree button
 * keeps the cancelled result. The menu reloads the page or opens the help URL in an external
 * viewer.
 */
package com.aldatix.android.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldatix.android.manager.extend.ExtendActivity;

/**
 * IntroductActivity.
 */
public class IntroductActivity extends ExtendActivity {

    /**
     * デバッグモード
     */
    private static final boolean DEBUG_MODE = false;

    @Override
    protected boolean isDebug() {
        return DEBUG_MODE;
    }

    /**
     * WebViewClient.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        /**
         * HTTPレスポンスエラーがあったかを保持
         */
        private boolean error = false;

        /**
         * {@inheritDoc}
         */
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Only an error of the current load keeps the agreement button disabled.
            error = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // The button stays disabled while a page loads, so the user cannot agree to a page
            // that is not yet shown. Each load decides for itself.
            error = false;
            View button = findViewById(R.id.button_agreement);
            button.setEnabled(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // For example, a load that reports an error sets error to true between start and
            // finish, so enableFlg is false. The button then stays off until a later load finishes
            // without an error.
            boolean enableFlg = !error;
            View button = findViewById(R.id.button_agreement);
            button.setEnabled(enableFlg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // レイアウト設定.
        this.setContentView(R.layout.introduction);

        // WebView設定
        WebView webView = (WebView) findViewById(R.id.web_intro);
        // The client is attached before loadUrl, so the callbacks for the first page already reach
        // it and the button starts out disabled.
        webView.setWebViewClient(webViewClient);
        webView.clearCache(true);
        // The result set just after this is RESULT_CANCELED. The caller receives it unless
        // onAgreement replaces it.
        webView.loadUrl(Constants.URL_INTRO);

        // 戻り値の設定
        this.setResult(Activity.RESULT_CANCELED);
    }

    /**
     * [同意する]ボタン押下時.<br>
     * SharedPreferencesの[key_agreement]に true を設定してアクティビティを終了する.<br>
     * 戻り値は 7 になる.
     * 
     * @param v 対象のView.
     */
    public void onAgreement(View v) {

        // SharedPreferences を変更
        SharedPreferences pref =
                getSharedPreferences(Constants.Preference.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(Constants.Preference.KEY_AGREED_INTRODUCTION, true);
        // commit writes the preference synchronously before returning, so the flag is stored
        // before finish hands RESULT_AGREED back. LoginActivity reads the same key on its next
        // onCreate.
        editor.commit();

        // result set
        this.setResult(Constants.Result.RESULT_AGREED);

        // 終了
        this.finish();
    }

    /**
     * [同意しない]ボタン押下時.<br>
     * このアクティビティを終了する.<br>
     * 戻り値は Activity.RESULT_CANCELED
     * 
     * @param v 対象のView.
     */
    public void onDisagreement(View v) {

        // No setResult is called here, so the caller gets the RESULT_CANCELED set in onCreate.
        // LoginActivity finishes itself on that result.
        this.finish();
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        this.getMenuInflater().inflate(R.menu.web, menu);

        return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // ret stays true for the two handled items. Only the default case clears it, leaving other
        // items to default handling.
        boolean ret = true;

        switch (item.getItemId()) {

            case R.id.menu_reload:

                WebView webView = (WebView) findViewById(R.id.web_intro);
                webView.reload();
                break;

            case R.id.menu_help:

                // The help page opens through ACTION_VIEW in whatever app handles the URL, not in
                // this WebView.
                String url = Constants.URL_HELP;
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                this.startActivity(intent);
                break;

            default:

                ret = false;
        }

        return ret;
    }

    @Override
    protected boolean hasDefaultMenu() {

        return false;
    }
}
