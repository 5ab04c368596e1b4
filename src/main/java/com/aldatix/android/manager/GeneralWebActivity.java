/*
 * Displays the URL given in the Intent extras in a WebView, with built-in zoom controls switched
 * on or off by a second extra. Links with the market scheme are sent to an external ACTION_VIEW
 * Intent instead of being loaded. The shared client logs the issuer of any certificate that fails
 * SSL checks, and it lets the load go on only for one fixed issuer while isDebug is true. The
 * options menu inflates R.menu.web, hides its help item and reloads the same WebView. When the
 * extras or the URL are missing, the activity finishes before any layout is set.
 */
package com.aldatix.android.manager;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldatix.android.manager.extend.ExtendActivity;

/**
 * GeneralWebActivity.
 */
public final class GeneralWebActivity extends ExtendActivity {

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
    private final WebViewClient client = new WebViewClient() {

        /**
         * {@inheritDoc} このメソッドはWebサーバ側での処理による画面遷移も受け取るので要注意
         */
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            boolean bRet = false;
            Uri uri = Uri.parse(url);
            if ("market".equals(uri.getScheme())) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                bRet = true;
            }
            return bRet;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {

            log("SSL Error");
            SslCertificate cert = error.getCertificate();
            SslCertificate.DName name = cert.getIssuedBy();

            log("Common : " + name.getCName());
            log("Organization : " + name.getOName());

            // DEBUG_MODE is false, so isDebug returns false and handler.proceed is not reached in
            // this build. Matching the issuer names alone is not enough.
            if (GeneralWebActivity.this.isDebug()
                    && "test.vendor.example".equals(name.getCName())
                    && "Vendor".equalsIgnoreCase(name.getOName())) {

                handler.proceed();
            }
        }
    };

    /**
     * 
     * {@inheritDoc}
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Intentのパラメータを取得.
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle == null) {

            this.finish();
            return;
        }

        String url = bundle.getString(EXTRAS_WEB_URL);
        // When the zoom extra is missing, it defaults to false and built-in zoom controls stay
        // off.
        boolean zoom = bundle.getBoolean(EXTRAS_ZOOMABLE, false);

        // A Bundle can exist without EXTRAS_WEB_URL. getString then returns null, and the activity
        // closes instead of loading nothing.
        if (url == null) {

            this.finish();
            return;
        }

        log("load url : " + url);

        // レイアウト設定
        this.setContentView(R.layout.web_viewer);

        // WebView設定
        WebView webView = (WebView) findViewById(R.id.web);
        // Passing true also removes the cached files on disk, so this screen fetches the page
        // again instead of showing a cached copy.
        webView.clearCache(true);
        webView.getSettings().setBuiltInZoomControls(zoom);
        webView.loadUrl(url);
        // Attaching the client routes later link clicks and SSL errors through the callbacks
        // defined above.
        webView.setWebViewClient(client);
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.web, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // menu_help comes from the shared R.menu.web resource. Hiding it on each prepare keeps it
        // out of this screen's menu.
        MenuItem item = menu.findItem(R.id.menu_help);
        item.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Reload looks up the same R.id.web view that onCreate loaded, so it repeats the current
        // page.
        if (id == R.id.menu_reload) {

            WebView webView = (WebView) findViewById(R.id.web);
            webView.reload();

            return true;

        } else {

            // Returning false leaves any other item to default handling.
            return false;
        }
    }

    @Override
    protected boolean hasDefaultMenu() {

        return false;
    }
}
