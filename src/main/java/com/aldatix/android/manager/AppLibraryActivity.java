/*
 * Shows the signed-in user's purchased apps and a store catalog in two lists that the user
 * switches between with tab buttons. On creation an UpdateTask checks whether a newer version of
 * this manager exists. Only when that check passes does it enable the add-serial and tab controls
 * and start LoadLibraryTask, which fills the shared appList. Choosing the catalog tab runs
 * LoadCatalogTask, which reads appList to pick a master URL and fills catalogList with campaign
 * items first. Both loaders and the error dialogs share the negative result codes. Icon bitmaps
 * are fetched per row by small image tasks and kept in DuplicatableApplication's image cache, and
 * each image task refreshes its own adapter when it finishes.
 */
package com.aldatix.android.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.aldatix.android.manager.db.DatabaseHelper;
import com.aldatix.android.manager.db.entity.LoginCacheEntity;
import com.aldatix.android.manager.entity.CampaignCatalogInfo;
import com.aldatix.android.manager.entity.CatalogListInfo;
import com.aldatix.android.manager.entity.DuplicatableApplication;
import com.aldatix.android.manager.entity.InstallState;
import com.aldatix.android.manager.entity.ManagerInfo;
import com.aldatix.android.manager.extend.ExtendActivity;
import com.aldatix.android.manager.net.Connection;
import com.aldatix.android.manager.net.NetConstants;
import com.aldatix.android.manager.net.RMSConnection;
import com.aldatix.android.manager.parser.JSONConstants.ProductMasterKey;
import com.aldatix.android.manager.parser.XMLParser;
import com.aldatix.android.manager.util.AppComparators;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLibraryActivity extends ListActivity {

    /**
     * Read only by isDebug(), so while false the log() calls produce no output.
     */
    private static final boolean DEBUG_MODE = false;

    /**
     * Background tasks return these codes, and the same values are passed to showDialog as dialog
     * ids, so onCreateDialog must keep a branch for every non-OK value a task can return.
     */
    private static final int OK = 0;
    private static final int ERROR_CONNECTION = -1;
    private static final int ERROR_FORBIDDEN = -2;
    private static final int ERROR_OUTER_NETWORK = -3;
    private static final int ERROR_UNKNOWN = -99;

    /**
     * Charset used to decode the product master JSON body in LoadCatalogTask.
     */
    private static final String ENCODE_UTF_8 = "UTF-8";

    private AppAdapter mAdapter;
    private AppCatalogAdapter mCatalogAdapter;
    /**
     * True only after UpdateTask finds no newer manager version; it gates the add-apps menu item
     * and decides whether "update list" reloads the library or reruns the version check.
     */
    private boolean isUpdateThrough = false;
    /**
     * Child 0 of the list flipper, holding the purchased apps.
     */
    private ListView mRMS;
    /**
     * Child 1 of the list flipper, holding the catalog.
     */
    private ListView mCatalog;

    /**
     * Latest library loader, kept so that a new load, a tab switch or the menu can cancel it or
     * check whether it is still running.
     */
    private LoadLibraryTask appLoader;
    /**
     * The same list instance is filled by LoadLibraryTask, read by AppAdapter and scanned by
     * AppCatalogAdapter and LoadCatalogTask, so it must never be reassigned.
     */
    private final List<DuplicatableApplication> appList =
            new ArrayList<DuplicatableApplication>();
    /**
     * Latest catalog loader, cancelled when the user switches back to the purchased-apps tab.
     */
    private LoadCatalogTask catalogLoader;
    /**
     * Rebuilt in LoadCatalogTask.onPostExecute, with campaign items first and then the rest, and
     * read by AppCatalogAdapter.
     */
    private final List<CatalogListInfo> catalogList =
            new ArrayList<CatalogListInfo>();

    /**
     * Created on the UI thread, so runnables posted to it touch views on that thread.
     */
    private final Handler mHandler = new Handler();

	/**
	 * Builds the tabbed UI, wires the catalog click handling and adapters, then starts the version
	 * check that drives every later load.
	 */
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_library);

        ViewFlipper viewfli;
        Button myapplibutton;

        // ディスプレイサイズの取得
        Display display = getWindowManager().getDefaultDisplay();
        // The banner width is the display width and its height keeps a 6.4:1 ratio; for example, a
        // 480 px wide display gives a 75 px tall banner.
        int display_width = display.getWidth();

        // WebViewにバナー画像を表示
        WebView webView = (WebView)this.findViewById(R.id.banner);
        ViewGroup.LayoutParams param = webView.getLayoutParams();
        param.width = display_width;
        param.height = (int) (display_width/6.4f);
        webView.setLayoutParams(param);
        webView.loadUrl("http://www.appvendor.example/import/apps/bn.html");
        // The banner is scaled relative to a 320 px wide layout: a 480 px display gives a
        // magnification of 1.5, so the initial scale is 150 percent.
        float magnification = display_width / 320f;
        webView.setInitialScale((int) (magnification*100));

        // The flipper order matters, because the tab handlers use showNext and showPrevious to
        // move between these two children.
        viewfli = (ViewFlipper) this.findViewById(R.id.list_flipper);
        mRMS = (ListView) viewfli.getChildAt(0);
        mCatalog = (ListView) viewfli.getChildAt(1);

        // 選択タブの初期化
        myapplibutton = (Button) findViewById(R.id.button_myappli);
        // A tab's tag holds whether it is selected; the click handlers act only when the tag is
        // Boolean.FALSE, and setUpdateChecked only enables tabs that are not selected.
        myapplibutton.setEnabled(false);
        myapplibutton.setTextColor(Color.WHITE);
        myapplibutton.setTag(true);
        findViewById(R.id.button_catalog).setTag(false);

        // A catalog row opens a page in the browser: purchased items and items without campaign
        // data open the product page built from the item id, and campaign items open the campaign
        // link instead.
        mCatalog.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                CatalogListInfo app = (CatalogListInfo)
                        mCatalog.getAdapter().getItem(position);
                // The purchased flag is set by AppCatalogAdapter.getView when a row's pk or dl
                // code matches a purchased product code.
                if(app.getIsPurchased()) {
                    Intent intent;
                    final String url =
                            "http://www.appvendor.example/app/a/" + app.getId() + "/";
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                }
                else {
                    CampaignCatalogInfo info = app.getCampaignInfo();
                    Intent intent;
                    if(info == null) {
                        final String url = "http://www.appvendor.example/app/a/"
                                + app.getId() + "/";
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent);
                    }
                    else {
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(info.getLink()));
                        startActivity(intent);
                    }
                }
            }

        });

        mAdapter = new AppAdapter();
        setListAdapter(mAdapter);

        mCatalogAdapter = new AppCatalogAdapter();
        mCatalog.setAdapter(mCatalogAdapter);
        if (appLoader != null) {
            appLoader.cancel(true);
        }
        // execute() runs onPreExecute synchronously, so the loading screen appears at once;
        // onPostExecute runs only after this method returns, so it overrides the
        // setUpdateChecked(false) below.
        new UpdateTask().execute();

        // Each time the library list changes, the list takes focus if it is visible; otherwise the
        // options menu is opened, unless the activity is finishing.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                final ListView listView = (ListView)
                        findViewById(android.R.id.list);
                if (listView != null && listView.getVisibility() == View.VISIBLE) {
                    listView.requestFocus();
                } else {
                    if (isFinishing()) {
                        return;
                    }
                    openOptionsMenu();
                }
            }
        });

        // Starts in the not-checked state: the add-serial button and the unselected tab are
        // disabled and the update-failure text is shown until UpdateTask succeeds.
        setUpdateChecked(false);
    }

    /**
     * メニューボタン
     * @param view
     */
    public void onClickMenu(View view) {
        // Bound from the layout's menu button, so it gives the same menu as the hardware key.
        openOptionsMenu();
    }

    /**
    *マイアプリタブ
    * @param view
    */
   public void onClickMyAppli(View view){
       // Ignored when this tab is already selected, which is when its tag is true.
       if(Boolean.FALSE.equals(view.getTag())){
           ViewFlipper viewfli;
           Button myapplibutton, catalogbutton;

           myapplibutton = (Button) view;
           myapplibutton.setEnabled(false);
           myapplibutton.setTextColor(Color.WHITE);
           myapplibutton.setTag(true);
           catalogbutton = (Button) findViewById(R.id.button_catalog);
           catalogbutton.setEnabled(true);
           catalogbutton.setTextColor(Color.BLACK);
           catalogbutton.setTag(false);

           viewfli = (ViewFlipper) findViewById(R.id.list_flipper);
           // The purchased list is the flipper's first child, so stepping back from the catalog
           // lands on it.
           viewfli.showPrevious();
           // The catalog loader is cancelled before the library is reloaded, so a late catalog
           // result does not rebuild catalogList after leaving the tab.
           if (catalogLoader != null) {
               catalogLoader.cancel(true);
           }

           mCatalog.setVisibility(View.GONE);
           ((TextView) findViewById(R.id.text1))
           .setText(R.string.msg_empty_app);
           // A fresh task is created each time because an AsyncTask instance can only be executed
           // once.
           appLoader = new LoadLibraryTask(appList);
           appLoader.execute();
       }
   }

   /**
    * カタログタブ
    * @param view
    */
   public void onClickCatalog(View view) {
       // Mirror of onClickMyAppli: it acts only when the catalog tab is unselected, moves the
       // flipper forward, and clears the empty-list text while the catalog loads.
       if (Boolean.FALSE.equals(view.getTag())) {

           ViewFlipper viewfli;
           Button myapplibutton, catalogbutton;
           catalogbutton = (Button) view;
           catalogbutton.setEnabled(false);
           catalogbutton.setTextColor(Color.WHITE);
           catalogbutton.setTag(true);
           myapplibutton = (Button) findViewById(R.id.button_myappli);
           myapplibutton.setEnabled(true);
           myapplibutton.setTextColor(Color.BLACK);
           myapplibutton.setTag(false);

           viewfli = (ViewFlipper) findViewById(R.id.list_flipper);
           viewfli.showNext();
           // The library loader is cancelled so that it stops before parsing if it has not started
           // yet; appList keeps whatever it already holds, and LoadCatalogTask reads that content.
           if (appLoader != null) {
               appLoader.cancel(true);
           }
           mRMS.setVisibility(View.GONE);
           ((TextView) findViewById(R.id.text1)).setText("");
           catalogLoader = new LoadCatalogTask(catalogList);
           catalogLoader.execute();
       }
   }

   /**
    * シリアル入力状態遷移
    * @param view
    */
   public void onClickAddSerial(final View view) {
       // Uses the class-based overload defined below; its result triggers a library reload in
       // onActivityResult.
       startActivityForResult(AddSerialActivity.class, Constants.Request.REQUEST_ADD_SERIAL);
   }

    /**
     * ListViewがクリックされた
     * @param listView このクラスのListView
     * @param view
     * @param position 現在選択されている要素のindex
     * @param id
     */
    @Override
    protected void onListItemClick(final ListView listView, final View view,
            final int position, final long id) {
        // Builds a per-app action dialog. The menu array is chosen by install state, by whether an
        // FAQ exists and by whether the app is distributed through a market URL; the market
        // variants have no license entry. Each handler's case indices must match the order of
        // entries in its array resource.
        final DuplicatableApplication app =
            (DuplicatableApplication) listView.getAdapter().getItem(position);
        // A null item closes nothing and shows no dialog.
        if (app != null) {
            log("name :" + app.getName());
            log("serial number :" + app.getSerialNumber());
        } else {
            return;
        }

        boolean hasFAQ = app.hasFAQ();
        boolean isMarket = app.isMarketUrl();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // application name
        builder.setTitle(app.getName());
        // setup item
        if (app.getInstallState() == InstallState.UPDATABLE){
            if (hasFAQ) {
                // アップデートあり、FAQあり
            	if(isMarket){
            		// The update and FAQ menu without a license entry: launch, detail, FAQ,
            		// download.
            		builder.setItems(R.array.app_menu_launch_has_update_no_used_license, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case 0:
                                launch(app);
                                break;

                            case 1:
                                showDetail(app);
                                break;

                            case 2:
                                showFAQ(app);
                                break;

                            case 3:
                                download(app);
                                break;

                            default:
                                // nop
                                break;
                            }
                        }
                    });
            	}
            	else{
            		// Same choices with a license entry at index 2, which shifts FAQ to 3 and
            		// download to 4.
            		builder.setItems(R.array.app_menu_launch_has_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case 0:
                                launch(app);
                                break;

                            case 1:
                                showDetail(app);
                                break;

                            case 2:
                                startWebActivity(app.getLicenseUrl());
                                break;

                            case 3:
                                showFAQ(app);
                                break;

                            case 4:
                                download(app);
                                break;

                            default:
                                // nop
                                break;
                            }
                        }
                    });
            	}
            } else {
            	if(isMarket){
            		// Update menu with neither FAQ nor license entry: launch, detail, download.
            		builder.setItems(R.array.app_menu_launch_has_update_no_faq_no_used_license,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    switch (which) {
                                    case 0:
                                        launch(app);
                                        break;

                                    case 1:
                                        showDetail(app);
                                        break;

                                    case 2:
                                        download(app);
                                        break;

                                    default:
                                        // nop
                                        break;
                                    }
                                }
                            });
            	}
            	else{
            		// Update menu without FAQ but with a license page at index 2 and download at
            		// 3.
            		builder.setItems(R.array.app_menu_launch_has_update_no_faq, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case 0:
                                launch(app);
                                break;

                            case 1:
                                showDetail(app);
                                break;

                            case 2:
                                startWebActivity(app.getLicenseUrl());
                                break;

                            case 3:
                                download(app);
                                break;

                            default:
                                // nop
                                break;
                            }
                        }
                    });
            	}
            }
        } else if (app.getInstallState() == InstallState.INSTALLED) {
            if (hasFAQ) {
                // インストール済み、FAQあり
            	if(isMarket){
            		// Installed with FAQ, no license entry: launch, detail, FAQ.
            		builder.setItems(R.array.app_menu_launch_no_used_license, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case 0:
                                launch(app);
                                break;

                            case 1:
                                showDetail(app);
                                break;

                            case 2:
                                showFAQ(app);
                                break;

                            default:
                                // nop
                                break;
                            }
                        }
                    });
            	}
            	else{
            		// Installed with FAQ and license: launch, detail, license page, FAQ.
            		builder.setItems(R.array.app_menu_launch, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case 0:
                                launch(app);
                                break;

                            case 1:
                                showDetail(app);
                                break;

                            case 2:
                                startWebActivity(app.getLicenseUrl());
                                break;

                            case 3:
                                showFAQ(app);
                                break;

                            default:
                                // nop
                                break;
                            }
                        }
                    });
            	}
            } else {
                // インストール済み、FAQなし
            	if(isMarket){
            		// Installed, no FAQ and no license: only launch and detail.
            		builder.setItems(R.array.app_menu_launch_no_faq_no_used_license,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    switch (which) {
                                    case 0:
                                        launch(app);
                                        break;

                                    case 1:
                                        showDetail(app);
                                        break;

                                    default:
                                        // nop
                                        break;
                                    }
                                }
                            });
            	}
            	else{
            		// Installed, no FAQ: launch, detail, license page.
            		builder.setItems(R.array.app_menu_launch_no_faq,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    switch (which) {
                                    case 0:
                                        launch(app);
                                        break;

                                    case 1:
                                        showDetail(app);
                                        break;

                                    case 2:
                                        startWebActivity(app.getLicenseUrl());
                                        break;

                                    default:
                                        // nop
                                        break;
                                    }
                                }
                            });
            	}
            }
        } else if (app.getInstallState() == InstallState.NOT_INSTALLED) {
            // Not installed, so download replaces launch as the first entry in every variant
            // below.
            if (hasFAQ) {
                // 未インストール、FAQあり
            	if(isMarket){
            		// Download, detail, FAQ.
            		builder.setItems(R.array.app_menu_download_no_used_license, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case 0:
                                download(app);
                                break;

                            case 1:
                                showDetail(app);
                                break;

                            case 2:
                                showFAQ(app);
                                break;

                            default:
                                // nop
                                break;
                            }
                        }
                    });
            	}
            	else{
            		// Download, detail, license page, FAQ.
            		builder.setItems(R.array.app_menu_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case 0:
                                download(app);
                                break;

                            case 1:
                                showDetail(app);
                                break;

                            case 2:
                                startWebActivity(app.getLicenseUrl());
                                break;

                            case 3:
                                showFAQ(app);
                                break;

                            default:
                                // nop
                                break;
                            }
                        }
                    });
            	}
            } else {
                // 未インストール、FAQなしの場合
            	if(isMarket){
            		// Only download and detail.
            		builder.setItems(R.array.app_menu_download_no_faq_no_used_license,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    switch (which) {
                                    case 0:
                                        download(app);
                                        break;

                                    case 1:
                                        showDetail(app);
                                        break;


                                    default:
                                        // nop
                                        break;
                                    }
                                }
                            });
            	}
            	else{
            		// Download, detail, license page.
            		builder.setItems(R.array.app_menu_download_no_faq,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    switch (which) {
                                    case 0:
                                        download(app);
                                        break;

                                    case 1:
                                        showDetail(app);
                                        break;

                                    case 2:
                                        startWebActivity(app.getLicenseUrl());
                                        break;

                                    default:
                                        // nop
                                        break;
                                    }
                                }
                            });
            	}
            }
        }

        // If the install state is none of the three checked values, no items were set and the
        // dialog shows just the title; showing nothing while the activity is finishing avoids
        // attaching a dialog to a closing window.
        if (isFinishing()) {
            return;
        }
        builder.create().show();
    }

    /**
     * Returns the installed versionCode of the package, or null when the package address is null
     * or the package is not installed on the device.
     */
    private Integer hasApplicationInDevice(final String packageAddress) {
        Integer applicationVersion = null;
        if (packageAddress != null) {
            PackageManager packageManager = getPackageManager();
            try {
                PackageInfo info = packageManager.getPackageInfo(packageAddress,
                        PackageManager.GET_META_DATA);
                applicationVersion = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // 未インストールの場合
            }
        }
        return applicationVersion;
    }

    /**
     * Records whether the version check passed. The add-serial button and any unselected tab
     * follow that flag, while a selected tab stays disabled so it cannot be clicked again. The
     * failure text is shown whenever the flag is false.
     */
    private void setUpdateChecked(boolean isUpdate) {
        isUpdateThrough = isUpdate;
        findViewById(R.id.button_add_serial).setEnabled(isUpdate);

        if(Boolean.FALSE.equals(findViewById(R.id.button_myappli).getTag())) {
            findViewById(R.id.button_myappli).setEnabled(isUpdate);
        }
        if(Boolean.FALSE.equals(findViewById(R.id.button_catalog).getTag())) {
            findViewById(R.id.button_catalog).setEnabled(isUpdate);
        }
        if (isUpdate) {
            findViewById(R.id.text_update_failure).setVisibility(View.GONE);
        } else {
            findViewById(R.id.text_update_failure).setVisibility(View.VISIBLE);
        }
    }

    /**
     * ダウンロード
     * @param app アプリ情報
     */
    private void download(final DuplicatableApplication app) {
        // Both paths use REQUEST_DOWNLOAD, so returning from either one reloads the library in
        // onActivityResult.
        if (app.isMarketUrl()) {
            startWebActivityForResult(app.getDownloadUrl(), Constants.Request.REQUEST_DOWNLOAD);
        } else {
            final Intent intent = new Intent(AppLibraryActivity.this,
                    DownloadActivity.class);
            // The app is passed under the key "application", the same key showDetail and the
            // manager update use.
            intent.putExtra("application", app);
            startActivityForResult(intent, Constants.Request.REQUEST_DOWNLOAD);
        }
    }

    /**
     * アプリ起動
     * @param app アプリ情報
     */
    private void launch(final DuplicatableApplication app) {
        // getLaunchIntentForPackage returns null for a package with no launchable activity, and in
        // that case nothing happens.
        Intent intent = getPackageManager().getLaunchIntentForPackage
                (app.getPackageAddress());
        if (intent != null) {
            try {
                // Started for a result so that returning from the launched app reloads the library
                // and refreshes install states.
                startActivityForResult(intent, Constants.Request.REQUEST_LAUNCH);
            } catch (SecurityException e) {
                Log.w(getClass().getSimpleName(), e);
                showToast(getString(R.string.err_launched_app));
            }
        }
    }

    /**
     * アプリ詳細
     * @param app アプリ情報
     */
    private void showDetail(final DuplicatableApplication app) {
        // Opens the detail screen without expecting a result, so returning does not reload the
        // list.
        final Intent intent = new Intent(AppLibraryActivity.this,
                DetailActivity.class);
        intent.putExtra("application", app);
        startActivity(intent);
    }

    private void showFAQ(final DuplicatableApplication app) {
        // The FAQ address is handed to whatever app handles ACTION_VIEW for it, normally the
        // browser.
        final String url = app.getFAQUrl();
        Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * ダイアログ作成
     * @param id 表示したいダイアログのID
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // The id values are the negative result codes; any other id returns null.
        Dialog dialog = null;

        // Connection failures and outer-network failures both offer Retry, which reruns the
        // version check; that check starts the library load again if it passes.
        if (id == ERROR_CONNECTION) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.err_title_connection).setMessage(
                    R.string.err_connection).setNeutralButton(R.string.retry,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                final DialogInterface dialog, final int which) {
                            new UpdateTask().execute();
                        }
                    }).setNegativeButton(android.R.string.cancel, null);
            dialog = builder.create();

        } else if (id == ERROR_FORBIDDEN) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.err_title_connection).setMessage(
                    R.string.err_forbidden).setNeutralButton(R.string.close, null);
            dialog = builder.create();

        } else if (id == ERROR_OUTER_NETWORK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.err_title_connection).setMessage(
                    R.string.err_outer_network).setNeutralButton(R.string.retry,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                final DialogInterface dialog, final int which) {
                            new UpdateTask().execute();
                        }
                    }).setNegativeButton(android.R.string.cancel, null);
            dialog = builder.create();

        } else if (id == ERROR_UNKNOWN) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error).setMessage(
                    R.string.err_unknown).setNeutralButton(R.string.close, null);
            dialog = builder.create();
        }

        return dialog;
    }

    /**
     * オプションメニュー作成時
     * @param menu メニューオブジェクト
     * @return 作成に成功したか true:成功
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.app_lib, menu);

        return true;
    }

    /**
     * オプションメニュー表示前
     * @param menu メニューオブジェクト
     * @return 作成に成功したか true:成功
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Adding apps stays disabled until the version check has passed.
        menu.findItem(R.id.menu_add_apps).setEnabled(isUpdateThrough);
        return true;
    }

    /**
     * オプションメニューのアイテムが選択された
     * @param item 状態を変更するアイテムインスタンス
     * @return 常に true
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every item, including unknown ids, reports handled as true.
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.menu_add_apps:
            startActivityForResult(AddSerialActivity.class , Constants.Request.REQUEST_ADD_SERIAL);
            break;

        case R.id.menu_update_list:
            // An update request while a library load is still running is ignored instead of
            // starting a second load.
            if (appLoader != null &&
            appLoader.getStatus() == AsyncTask.Status.RUNNING) {
                handled = true;
                break;
            }

            ViewFlipper viewfli;
            Button myapplibutton, catalogbutton;

            // Refreshing always returns the user to the purchased-apps tab and resets both tab
            // buttons to match.
            viewfli = (ViewFlipper) findViewById(R.id.list_flipper);
            myapplibutton = (Button) findViewById(R.id.button_myappli);
            myapplibutton.setEnabled(false);
            myapplibutton.setTextColor(Color.WHITE);
            myapplibutton.setTag(true);

            catalogbutton = (Button) findViewById(R.id.button_catalog);
            catalogbutton.setEnabled(true);
            catalogbutton.setTextColor(Color.BLACK);
            catalogbutton.setTag(false);

            // The flipper is stepped back only when the catalog is the current child; calling
            // showPrevious on the first child would wrap around to the catalog.
            if (viewfli.getCurrentView().getId() == mCatalog.getId()) {
                viewfli.showPrevious();
                ((TextView) findViewById(R.id.text1))
                .setText(R.string.msg_empty_app);
            }

            // After a passed version check only the library is reloaded; otherwise the whole
            // version check reruns and loads the library if it passes.
            if (isUpdateThrough) {
                if (appLoader != null) {
                    // cancel(false) does not interrupt a running task; it only makes isCancelled()
                    // true, which skips parsing if parsing has not started.
                    appLoader.cancel(false);
                }
                appLoader = new LoadLibraryTask(appList);
                appLoader.execute();
            } else {
                new UpdateTask().execute();
            }
            break;

        case R.id.menu_settings:
            startActivityForResult(SettingsActivity.class, Constants.Request.REQUEST_SETTING);
            break;

        case R.id.menu_help:
            final String url = "http://www.appvendor.example/app_manual/apps/";
            Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            break;

        default:
            break;
        }

        return handled;
    }

    /**
     * startActivityForResult後の処理
     * @param requestCode リクエストコード
     * @param resultCode レスポンスコード
     * @param data
     */
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        // Logout and finish results are checked first for every request code, so a child screen
        // can close this screen from any flow by returning them.
        if (resultCode == Constants.Result.RESULT_LOGOUT) {
            logout();
        } else if (resultCode == Constants.Result.RESULT_FINISH) {
            shutdown();

        } else if (requestCode == Constants.Request.REQUEST_ADD_SERIAL
                || requestCode == Constants.Request.REQUEST_DOWNLOAD
                // アプリ起動時
                || requestCode == Constants.Request.REQUEST_LAUNCH) {
            // Add serial, download and launch can all change which apps are owned or installed, so
            // the library is fetched again; other requests, such as settings, trigger nothing
            // here.
            if (appLoader != null) {
                appLoader.cancel(false);
            }
            appLoader = new LoadLibraryTask(appList);
            appLoader.execute();
        }
    }

    /**
     * Posts both adapter refreshes to the UI-thread handler so they can be requested from any
     * thread; each posted runnable also hides the loading screen.
     */
    private void postUpdateList() {
        if (mAdapter != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                    loading(false);
                }
            });
        }

        if (mCatalogAdapter != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCatalogAdapter.notifyDataSetChanged();
                    loading(false);
                }
            });
        }
    }

    /**
     * Showing the loader hides the list layout, and hiding it shows the list again. A null or
     * empty message leaves the previous loading text in place.
     */
    private void loading(final boolean flag, final String message) {
        if (flag) {
            findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.app_list_layout).setVisibility(View.GONE);

            if (message != null && !message.equals("")) {
                final TextView text = (TextView) findViewById(R.id.load_message);
                text.setText(message);
            }
        } else {
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
            findViewById(R.id.app_list_layout).setVisibility(View.VISIBLE);
        }
    }

    private void loading(final boolean flag) {
        loading(flag, null);
    }

    /** アプリアイコン、名前リスト */
    private class AppAdapter extends BaseAdapter {
        /**
         * Both adapters read the activity's shared lists directly, so notifyDataSetChanged must be
         * called after those lists change.
         */
        @Override
        public int getCount() {
            return appList != null ? appList.size() : 0;
        }

        @Override
        public Object getItem(final int position) {
            return appList != null ? appList.get(position) : null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Row views are inflated once and reused; the holder stored in the tag saves repeated
            // findViewById calls on recycled rows.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.app_library_row, null);
                AppHolder holder = new AppHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.name = (TextView) convertView.findViewById(R.id.app_name);
                holder.state = (TextView) convertView.findViewById(R.id.app_state);
                holder.flipper = (ViewFlipper)
                        convertView.findViewById(R.id.app_icon_flipper);
                holder.packageName= (TextView) convertView.findViewById(R.id.app_package);
                convertView.setTag(holder);
            }

            AppHolder holder = (AppHolder) convertView.getTag();
            DuplicatableApplication app =
                    appList.get(position);
            Bitmap icon = app.getIcon();

            // 画像があればProgressBar→アプリアイコンへ遷移。
            if (icon == null) {
                new LoadImageTask().execute(app.getIconUrl());
                if (holder.flipper.getCurrentView().getId() == R.id.app_icon) {
                    holder.flipper.showPrevious();
                }
            } else {
                holder.icon.setImageBitmap(icon);
                if (holder.flipper.getCurrentView().getId() != R.id.app_icon) {
                    holder.flipper.showNext();
                }
            }

            // アプリ名
            holder.name.setText(app.getName());

            // インストール状態
            String appState;
            // Install state is worked out lazily and stored on the app: no installed version gives
            // NOT_INSTALLED, a lower device versionCode gives UPDATABLE, and anything else gives
            // INSTALLED. For example, device 3 against catalog 5 is UPDATABLE, and 5 against 5 is
            // INSTALLED.
            if (app.getInstallState() == InstallState.NULL) {
                final Integer versionCode = hasApplicationInDevice(app.getPackageAddress());
                if (versionCode == null) {
                    // インストールなし
                    app.setInstallState(InstallState.NOT_INSTALLED);
                } else if (versionCode < app.getVersionCode()) {
                    // アップデート必要
                    app.setInstallState(InstallState.UPDATABLE);
                } else {
                    // 最新バージョン
                    app.setInstallState(InstallState.INSTALLED);
                }
            }
            appState = app.getInstallState().toString();
            holder.state.setText(appState);

            // パッケージ名
            holder.packageName.setText(app.getPackageName());

            return convertView;
        }
    }

    /**
     * Catalog rows show the icon, the name, the regular price and an optional sale or campaign
     * price, and items the user already owns are greyed out.
     */
    private class AppCatalogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return catalogList != null ? catalogList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return catalogList != null ? catalogList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CatalogListInfo app = catalogList.get(position);

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.app_library_catalog_row, null);
                AppCatalogHolder holder = new AppCatalogHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.app_catalog_icon);
                holder.name = (TextView) convertView.findViewById(R.id.app_catalog_name);
                holder.flipper = (ViewFlipper) convertView.findViewById(R.id.app_catalog_icon_flipper);
                holder.price = (TextView) convertView.findViewById(R.id.app_catalog_price);
                holder.campaign_price = (TextView) convertView.findViewById(R.id.app_catalog_campaign_price);                convertView.setTag(holder);
            }

            AppCatalogHolder holder = (AppCatalogHolder) convertView.getTag();

            // Each purchased product code goes through an int and back, which drops leading zeros:
            // "00123" becomes "123" and is then compared with the catalog's pk and dl codes. A
            // product code that is not numeric throws NumberFormatException here.
            for (DuplicatableApplication rms : appList) {
                int i = Integer.parseInt(rms.getProductCode());
                String code = String.valueOf(i);

                String pk = app.getPk();
                String dl = app.getDl();
                if (pk.equals(code) || dl.equals(code)) {
                    convertView.setBackgroundColor(Color.GRAY);
                    // The purchased flag is only ever set to true in this class, so once an item
                    // is marked it stays purchased until catalogList is rebuilt.
                    app.setIsPurchased(true);
                    break;
                }
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            // Same progress-to-icon switch as AppAdapter, using the catalog image task so that the
            // catalog adapter is the one refreshed.
            Bitmap icon = app.getIcon();
            // 画像があればProgressBar→アプリアイコンへ遷移。
            if(icon == null) {
                new LoadCatalogImageTask().execute(app.getIconUrl());
                if(holder.flipper.getCurrentView().getId() == R.id.app_catalog_icon) {
                    holder.flipper.showPrevious();
                }
            }
            else {
                holder.icon.setImageBitmap(icon);
                if(holder.flipper.getCurrentView().getId() != R.id.app_catalog_icon) {
                    holder.flipper.showNext();
                }
            }

            // アプリ名
            holder.name.setText(app.getName());

            // アプリ価格
            NumberFormat nf = NumberFormat.getNumberInstance();
            // i holds the regular price and j the sale or campaign price; both stay 0 when the
            // matching string is null, and a non-numeric string throws NumberFormatException.
            int i = 0 ;
            int j = 0 ;
            CampaignCatalogInfo info = app.getCampaignInfo();

            String price ;

            if( app.getPrice() != null ) {
            	i = Integer.parseInt(app.getPrice()) ;
            }

            // Owned items show only the regular price, formatted with the locale's grouping (for
            // example, 1200 becomes "1,200" where commas are used), and the secondary price is
            // hidden.
            if(app.getIsPurchased()) {
                price = String.format(getText(R.string.catalog_price).toString(),
                        nf.format( i ) ) ;
                holder.price.setText(price);
                holder.campaign_price.setVisibility(View.GONE);
            }
            else {
                price = String.format(getText(R.string.catalog_price).toString(),
                        nf.format( i ) ) ;
                holder.price.setText(price);
                // Without campaign data the secondary line shows the sell price, when there is
                // one, as HTML-formatted text.
                if(info == null) {
                    if( app.getSellPrice() != null ) {
                        j = Integer.parseInt(app.getSellPrice()) ;
                        price = String.format(getText(R.string.catalog_sell_price).toString(),
                                nf.format( j ));
                        holder.campaign_price.setText(Html.fromHtml(price));
                        holder.campaign_price.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.campaign_price.setVisibility(View.GONE);
                    }
                }
                else {
                    // A campaign item shows its campaign price together with its limit from the
                    // campaign entry.
                    if(info.getPrice() != null) {
                        j = Integer.parseInt(info.getPrice()) ;
                    }
                    price = String.format(getText(R.string.catalog_price).toString(),
                            nf.format( i ));
                    holder.price.setText(price);
                    price = String.format(getText(R.string.catalog_campaign_price).toString(),
                            nf.format( j ), info.getLimit());
                    holder.campaign_price.setText(Html.fromHtml(price));
                    holder.campaign_price.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false tells ListView that items may differ in whether they are enabled;
            // each item's enabled state still comes from BaseAdapter's isEnabled.
            return false;
        }

    }

    /**
     * Same download-and-cache flow as LoadImageTask, but its result refreshes the catalog adapter
     * instead of the library adapter.
     */
    private class LoadCatalogImageTask extends AsyncTask<String, Void, Void>{

        @Override
        protected Void doInBackground(String... params) {
            if (params == null) {
                return null;
            }

            final String url = params[0];
            if (url == null) {
                return null;
            }

            // A cached image means another task already fetched it, so no network request is made.
            Bitmap image = DuplicatableApplication.getImageCache(url);
            if (image != null) {
                return null;
            }

            final Connection conn = new Connection();
            try {
                try {
                    // Timeouts are treated the same as a missing image, and the URL is then
                    // recorded through putNoImage.
                    image = conn.loadImage(url);
                } catch (SocketTimeoutException ex) {
                    // 想定内
                    image = null;
                } catch (ConnectTimeoutException ex) {
                    // 想定内
                    image = null;
                }

                if (image != null) {
                    DuplicatableApplication.putImage(url, image);
                } else {
                    DuplicatableApplication.putNoImage(getApplicationContext(), url);
                }
            } finally {
                // The connection is shut down even when loadImage throws something other than a
                // timeout.
                conn.shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, which redraws the catalog rows so they pick up the newly
            // cached icon.
            mCatalogAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes the logout code to whichever screen started this one, then closes.
     */
    protected void logout() {
        setResult(Constants.Result.RESULT_LOGOUT);
        finish();
    }
    /**
     * Passes the finish code to the screen that started this one so it can close as well.
     */
    protected void shutdown() {
        setResult(Constants.Result.RESULT_FINISH);
        // 終了
        finish();
    }

    /**
     * @return default:falseをOverRideして真偽変更が可能
     */
    protected boolean isDebug() {
        // Subclasses can override isDebug to turn on log().
        return DEBUG_MODE;
    }

    /**
     * ログ出力
     * @param msg 出力内容
     */
    protected void log(final String msg) {
        // Messages are written to the debug log under the simple class name, and only when
        // isDebug() returns true.
        if (isDebug()) {
            Log.d(getClass().getSimpleName(), msg);
        }
    }

    /**
     * アクティビティ遷移
     * @param cls アクティビティクラス
     */
    protected void startActivity(final Class<? extends Activity> cls) {
        // Convenience overload that starts an activity from its class without extras.
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    /**
     * アクティビティからの結果を受け取る形でアクティビティ遷移
     * @param cls アクティビティクラス
     * @param requestCode 識別用コード
     */
    protected void startActivityForResult(final Class<? extends Activity> cls,
            final int requestCode) {
        // Class-based overload used by the add-serial and settings entries; the request code comes
        // back in onActivityResult.
        final Intent intent = new Intent(this, cls);
        startActivityForResult(intent, requestCode);
    }

    /**
     * WebViewによるページ遷移(ズーム無し)
     * @param url URL
     */
    protected void startWebActivity(final String url) {
        // License pages open with zoom turned off.
        startWebActivity(url, false);
    }

    /**
     * WebViewによるページ遷移
     * @param url URL
     * @param zoom ズーム 有:true 無:false
     */
    protected void startWebActivity(final String url, final boolean zoom) {
        // The URL and the zoom flag travel as ExtendActivity extras, which GeneralWebActivity
        // reads.
        final Intent intent = new Intent(this, GeneralWebActivity.class);
        intent.putExtra(ExtendActivity.EXTRAS_WEB_URL, url);
        intent.putExtra(ExtendActivity.EXTRAS_ZOOMABLE, zoom);
        startActivity(intent);
    }

    /**
     * Used for market downloads; no zoom extra is added, and the result arrives in
     * onActivityResult under the given request code.
     */
    protected void startWebActivityForResult(final String url, final int requestCode) {
        final Intent intent = new Intent(this, GeneralWebActivity.class);
        intent.putExtra(ExtendActivity.EXTRAS_WEB_URL, url);
        startActivityForResult(intent, requestCode);
    }

    /**
     * トースト
     * @param name 表示文字列
     */
    protected void showToast(final String name) {
        // Defaults to a long-duration toast; launch() uses it to report a SecurityException.
        showToast(name, Toast.LENGTH_LONG);
    }

    /**
     * トースト
     * @param name 表示文字列
     */
    protected void showToast(final String name, final int duration) {
        final Context context = AppLibraryActivity.this;
        Toast.makeText(context, name, duration).show();
    }

    /**
     * ListView中アイテムバインド用
     */
    private static class AppHolder {
        /** アイコン画像 */
        ImageView icon;
        /** アプリ名 */
        TextView name;
        /** アプリ状態 インストール済み/アップデート必要/未インストール */
        TextView state;
        /** ローディング<->アイコン */
        ViewFlipper flipper;
        /**アプリパッケージ名*/
        TextView packageName;
    }

    /**
     * ListView中アイテムバインド用
     */
    private static class AppCatalogHolder {
        /** アイコン画像 */
        ImageView icon;
        /** アプリ名 */
        TextView name;
        /** ローディング<->アイコン */
        ViewFlipper flipper;
        /**アプリ価格*/
        TextView price;
        /**キャンペーンアプリ情報*/
        TextView campaign_price;
    }

    /**
     * The check itself comes from ExtendActivity.AbstractUpdateTask, which fills the inherited
     * mManagerInfo field; this subclass shows loading before the check and decides afterwards
     * whether to prompt for a manager update or load the library.
     */
    private class UpdateTask extends ExtendActivity.AbstractUpdateTask {
        @Override
        protected void onPreExecute() {
            loading(true, getString(R.string.msg_confirm_manager_update));
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // Success needs both an OK result and manager info describing this package; anything
            // else goes to the error branch below.
            if (result == OK
                    && getPackageName().equals(mManagerInfo.getPackageAddress())) {
                final ManagerInfo managerInfo = mManagerInfo;
                final Integer myVersionCode =
                        hasApplicationInDevice(getPackageName());
                int newVersionCode = managerInfo.getVersionCode();
                // This package is running, so its own versionCode is expected to be found; a null
                // here is raised as a RuntimeException.
                if (myVersionCode == null) {
                    // 自身のパッケージ情報が見つからないのは異常
                    throw new RuntimeException(
                            "package info was not found. this error is illegal.");
                } else if (newVersionCode > myVersionCode) {
                    setUpdateChecked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppLibraryActivity.this);
                    builder.setTitle(R.string.new_version);

                    String message;
                    // Null and empty update details both give just the base message; otherwise the
                    // detail text is appended under a heading.
                    if (managerInfo.getUpdateDetail() == null) {
                        message = getString(R.string.msg_new_version_manager);
                    } else if (managerInfo.getUpdateDetail().equals("")) {
                        message = getString(R.string.msg_new_version_manager);
                    } else {
                        message = getString(R.string.msg_new_version_manager) + "\n"
                                + getString(R.string.update_detail) + "\n"
                                + managerInfo.getUpdateDetail();
                    }
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The manager info goes to DownloadActivity under the same
                            // "application" key as app downloads. This activity then finishes, so
                            // it does not handle that request's result itself.
                            Intent intent = new Intent(getApplicationContext(), DownloadActivity.class);
                            intent.putExtra("application", managerInfo);
                            startActivityForResult(intent, Constants.Request.REQUEST_UPDATE);
                            finish();
                        }
                    });

                    // The dialog is not shown if the activity is already finishing, to avoid
                    // attaching it to a closing window.
                    if (!AppLibraryActivity.this.isFinishing()) {
                        builder.create().show();
                    }
                    loading(false);
                } else {
                    // No newer version: the library is loaded and the controls are enabled.
                    appLoader = new LoadLibraryTask(appList);
                    appLoader.execute();
                    setUpdateChecked(true);
                }
            } else {
                try {
                    // The superclass's result codes are mapped to this activity's dialog ids, and
                    // any code that matches none of them gets the unknown-error dialog.
                    if (result == OUTER_NETWORK) {
                        showDialog(ERROR_OUTER_NETWORK);

                    } else if (result == ERR_CONNECTION) {
                        showDialog(ERROR_CONNECTION);

                    } else if (result == ERR_FORBIDDEN) {
                        showDialog(ERROR_FORBIDDEN);

                    } else {
                        // その他のエラー
                        showDialog(ERROR_UNKNOWN);
                    }
                } catch (final WindowManager.BadTokenException ex) {
                    removeDialog(result);
                } catch (final IllegalArgumentException ex) {
                    removeDialog(result);
                }
                // Every failure leaves the controls disabled and the failure text visible.
                loading(false);
                setUpdateChecked(false);
            }

        }
    }

    /**
     * RMSデータ取得/引き直し
     */
    private class LoadLibraryTask extends AsyncTask<Void, Void, Integer> {


        /** リストリファレンス */
        private List<DuplicatableApplication> mList;

        /**
         * Keeps a reference to the caller's list rather than a copy, so parsing fills appList
         * directly; a null list is rejected at construction.
         */
        public LoadLibraryTask(final List<DuplicatableApplication> list) {
            if (list == null) {
                throw new IllegalArgumentException("list is must non null.");
            }
            mList = list;
        }

        @Override
        protected void onPreExecute() {
            loading(true, getString(R.string.msg_loading_data));
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            // The stored login cache supplies the credentials for the purchase request; without
            // one the load fails with ERROR_UNKNOWN before any network call.
            final DatabaseHelper dbHelper =
                    DatabaseHelper.getInstance(getApplicationContext());
            final LoginCacheEntity login = dbHelper.getLoginCache();
            if (login == null) {
                // ログイン状態が不正
                return ERROR_UNKNOWN;
            }

            // Locks on the activity so that this network-and-parse section and LoadCatalogTask's
            // never run at the same time.
            synchronized (AppLibraryActivity.this) {
                RMSConnection rms = new RMSConnection();
                Connection conn = new Connection();
                try {
                    HttpResponse resRms = rms.getPurchaseResponse(login.getMail(), login.getPassword());
                    // The purchase list and the catalog XML are both fetched before either is
                    // checked, so a failure in one still waits for the other.
                    HttpResponse resCat = conn.getFile("http://www.appvendor.example/produce/app/data/Android.XML");

                    final HttpEntity rmsEntity = (resRms != null) ? resRms.getEntity() : null;
                    final HttpEntity catEntity = (resCat != null) ? resCat.getEntity() : null;
                    // A missing response from either request counts as an outer-network failure.
                    if (resRms == null || resCat == null) {
                        // 通信異常発生
                        return ERROR_OUTER_NETWORK;
                    }
                    try {
                        final int statRms =  resRms.getStatusLine().getStatusCode();
                        final int statCat =  resCat.getStatusLine().getStatusCode();
                        log("HTTP status code is RMS: " + statRms
                                + " and Catalog: " + statCat);
                        // Forbidden or not-found on either response wins over server errors. For
                        // example, purchase 200 with catalog 503 gives 503 / 100 = 5, so
                        // ERROR_CONNECTION; 403 with 503 gives ERROR_FORBIDDEN.
                        if (statRms != HttpStatus.SC_OK || statCat != HttpStatus.SC_OK) {
                            // NG
                            if (statRms == HttpStatus.SC_FORBIDDEN
                             || statRms == HttpStatus.SC_NOT_FOUND
                             || statCat == HttpStatus.SC_FORBIDDEN
                             || statCat == HttpStatus.SC_NOT_FOUND) {
                                return ERROR_FORBIDDEN;
                            }

                            if (statRms / 100 == 5 || statCat / 100 == 5) {
                                // サーバ異常発生
                                return ERROR_CONNECTION;
                            }

                            return ERROR_UNKNOWN;
                        }

                        try {
                            // A cancelled task skips parsing but still sorts and returns OK, so
                            // appList keeps its earlier contents.
                            if (!isCancelled()) {
                                // Purchases are parsed into the shared list, while the catalog
                                // parser receives only the stream.
                                XMLParser.parsePurchaseXml(rmsEntity.getContent(), mList);
                                XMLParser.parseCatalogXml(catEntity.getContent());
                            }
                        } catch (final IllegalStateException ex) {
                            return ERROR_UNKNOWN;
                        } catch (final IOException ex) {
                            // サービス接続エラー発生
                            return ERROR_CONNECTION;
                        }

                        // ソート
                        AppComparators.compareByDateDesc(mList);
                        // OK
                        return OK;
                    } finally {
                        // Consuming both entities releases their content streams, whether the
                        // parse succeeded or failed; an IOException here is ignored so it cannot
                        // replace the result already chosen.
                        try {
                            if (rmsEntity != null) {
                                rmsEntity.consumeContent();
                            }
                            if (catEntity != null) {
                                catEntity.consumeContent();
                            }
                        } catch (final IOException ex) {
                            // ignore;
                        }
                    }
                } catch (final SocketTimeoutException ex) {
                    // 想定内
                    return ERROR_CONNECTION;
                } catch (final ConnectTimeoutException ex) {
                    // 想定内
                    return ERROR_CONNECTION;
                } finally {
                    // Both connections are shut down on every exit path, including early returns.
                    rms.shutdown();
                    conn.shutdown();
                }
            }
        }

        /**
         * 一覧を更新し、失敗時はエラーダイアログを表示する
         * @param result 実行結果
         */
        @Override
        protected void onPostExecute(final Integer result) {
            // Runs on the UI thread: the list is refreshed even after a failure, and any non-OK
            // code is used directly as the dialog id.
            loading(false, null);
            mAdapter.notifyDataSetChanged();

            if (result != OK) {
                try {
                    showDialog(result);
                } catch (final WindowManager.BadTokenException ex) {
                    removeDialog(result);
                } catch (final IllegalArgumentException ex) {
                    removeDialog(result);
                }
            }
        }
    }

    /**
     * Fetches one icon URL into DuplicatableApplication's cache, then refreshes the library list
     * so getView can display it.
     */
    private class LoadImageTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(final String... params) {
            // A missing parameter array or a null URL ends the task without any network request.
            if (params == null) {
                return null;
            }

            final String url = params[0];
            if (url == null) {
                return null;
            }
            // An already-cached bitmap means nothing more needs to be fetched.
            Bitmap image = DuplicatableApplication.getImageCache(url);
            if (image != null) {
                return null;
            }

            final Connection conn = new Connection();
            try {
                try {
                    image = conn.loadImage(url);
                } catch (final SocketTimeoutException ex) {
                    // 想定内
                    image = null;
                } catch (final ConnectTimeoutException ex) {
                    image = null;
                }

                // A failed or timed-out download is recorded through putNoImage instead of caching
                // a bitmap.
                if (image != null) {
                    DuplicatableApplication.putImage(url, image);
                } else {
                    DuplicatableApplication.putNoImage(getApplicationContext(), url);
                }
            } finally {
                conn.shutdown();
            }


            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Runs on the UI thread even when nothing was fetched, so every finished task triggers
            // one redraw of the library list.
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Builds the catalog from the product master JSON and the campaign catalog XML. Results go
     * into temporary lists first, and only onPostExecute rebuilds the shared catalogList on the UI
     * thread.
     */
    private class LoadCatalogTask extends AsyncTask<Void, Void, Integer> {
        /** リストリファレンス */
        private List<CatalogListInfo> mList ;
        private List<CatalogListInfo> mTemp;
        private List<CampaignCatalogInfo> mCatalogInfo ;

        public LoadCatalogTask(final List<CatalogListInfo> list) {
            // Both working lists start empty for each task instance.
            mTemp = new ArrayList<CatalogListInfo>();
            mCatalogInfo = new ArrayList<CampaignCatalogInfo>();
            if (list == null) {
                throw new IllegalArgumentException("list is must non null.");
            }
            mList = list;
        }

        @Override
        protected void onPreExecute() {
            loading(true, getString(R.string.msg_loading_data));
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            final DatabaseHelper dbHelper =
                    DatabaseHelper.getInstance(getApplicationContext());
            final LoginCacheEntity login = dbHelper.getLoginCache();
            if (login == null) {
                // ログイン状態が不正
                return ERROR_UNKNOWN;
            }

            // Shares the activity lock with LoadLibraryTask, so the catalog cannot be built while
            // appList is being parsed.
            synchronized (AppLibraryActivity.this) {
                Connection conn1 = new Connection();
                Connection conn2 = new Connection();
                try {
                    boolean url_flg = false ;
                    HttpResponse resCamCat = conn1.getFile("http://www.appvendor.example/produce/app/data/CampaignCatalog.XML");

                    // 購入済みアプリがすべてURL_FLG=1かどうかでurlを変える
                    for (DuplicatableApplication app : appList) {
                        if(app.getURL_FLG().equals("1")) {
                            url_flg = true ;
                        }
                        else {
                            url_flg = false ;
                            break ;
                        }
                    }

                    HttpResponse resJson = conn2.getFile(NetConstants.getMaster(url_flg));
                    HttpEntity camcatEntity = (resCamCat != null) ? resCamCat.getEntity() : null;
                    HttpEntity jsonEntity = (resJson != null) ? resJson.getEntity() : null;
                    // A missing response from either request counts as an outer-network failure.
                    if (resJson == null || resCamCat == null) {
                        // 通信異常発生
                        return ERROR_OUTER_NETWORK;
                    }
                    final int statCamCat =  resCamCat.getStatusLine().getStatusCode();
                    final int statJson =  resJson.getStatusLine().getStatusCode();
                    // Only the JSON status chooses between forbidden and server errors. For
                    // example, JSON 200 with campaign 404 gives ERROR_UNKNOWN, while JSON 404
                    // gives ERROR_FORBIDDEN.
                    if (statJson == HttpStatus.SC_OK && statCamCat == HttpStatus.SC_OK) {
                        // success
                    } else {
                        // NG
                        if (statJson == HttpStatus.SC_FORBIDDEN
                         || statJson == HttpStatus.SC_NOT_FOUND) {
                            return ERROR_FORBIDDEN;
                        }

                        if (statJson / 100 == 5) {
                            // サーバ異常発生
                            return ERROR_CONNECTION;
                        }

                        return ERROR_UNKNOWN;
                    }

                    try {
                        // Cancellation skips parsing, so onPostExecute then clears the catalog and
                        // adds no items.
                        if (!isCancelled()) {

                            // The master is a JSON object whose values are product rows; each
                            // row's value is taken in the order returned by names().
                            JSONObject responseJSONObject = new JSONObject(EntityUtils.toString(jsonEntity, ENCODE_UTF_8));
                            JSONArray jsonName = responseJSONObject.names();
                            JSONArray jsonArry = responseJSONObject.toJSONArray(jsonName);

                            for (int i=0; i<jsonArry.length(); i++) {
                                // Every listed key is read with getString, so a row without one of
                                // them throws JSONException and the task returns ERROR_UNKNOWN;
                                // rows already parsed stay in mTemp.
                                JSONObject row = jsonArry.getJSONObject(i);
                                CatalogListInfo catalog = new CatalogListInfo();
                                catalog.setId(row.getString(ProductMasterKey.ID));
                                catalog.setName(row.getString(ProductMasterKey.NAME));
                                catalog.setWord(row.getString(ProductMasterKey.WORD));
                                catalog.setPk(row.getString(ProductMasterKey.PK));
                                catalog.setDl(row.getString(ProductMasterKey.DL));
                                catalog.setPk_Price(row.getString(ProductMasterKey.PK_PRICE));
                                catalog.setDl_Price(row.getString(ProductMasterKey.DL_PRICE));
                                catalog.setPk_SellPrice(row.getString(ProductMasterKey.PK_SELLPRICE));
                                catalog.setDl_SellPrice(row.getString(ProductMasterKey.DL_SELLPRICE));
                                mTemp.add(catalog);
                            }
                            // Campaign entries are parsed into this task's own list and merged
                            // with the products on the UI thread.
                            XMLParser.parseCampaignCatalogXml(camcatEntity.getContent(), mCatalogInfo);
                        }
                    } catch (final IllegalStateException ex) {
                        return ERROR_UNKNOWN;
                    } catch (final IOException ex) {
                        // サービス接続エラー発生
                        return ERROR_CONNECTION;
                    }  catch (JSONException e) {
						return ERROR_UNKNOWN;
					} finally {
                    	// Both entities are consumed whether parsing succeeded or failed, and an
                    	// IOException here is ignored.
                    	try {
                    		if (jsonEntity != null) {
                    				jsonEntity.consumeContent();
                    		}
                    		if(camcatEntity != null) {
                    			camcatEntity.consumeContent();
                    		}
                    	} catch (final IOException ex) {
                    		// ignore;
                    	}
                    }
                } catch (final SocketTimeoutException ex) {
                    // 想定内
                    return ERROR_CONNECTION;
                } catch (final ConnectTimeoutException ex) {
                    // 想定内
                    return ERROR_CONNECTION;
                } finally {
                    // Both connections are shut down on every exit path, including the early
                    // returns.
                    conn1.shutdown();
                    conn2.shutdown();
                }

            }
            // OK
            return OK;
        }

        /**
         * キャンペーン対象を先頭に並べて一覧を更新し、失敗時はエラーダイアログを表示する
         * @param result 実行結果
         */
        @Override
        protected void onPostExecute(final Integer result) {
            // The shared list is cleared even after a failure, so a failed load still shows
            // whatever products were parsed before the error.
            loading(false, null);
            mList.clear();

            if(mCatalogInfo == null || mCatalogInfo.size() == 0) {
            }
            else {
                // Campaigns are sorted by numeric rank in ascending order: ranks "3" and "1" give
                // 3 - 1 = 2, so rank 1 comes first. A rank that cannot be parsed compares as
                // equal.
                Collections.sort(mCatalogInfo, new Comparator<CampaignCatalogInfo>() {
                    @Override
                    public int compare(CampaignCatalogInfo object1, CampaignCatalogInfo object2) {
                        int rank = 0;
                        try {
                            rank = Integer.valueOf(object1.getRank()) - Integer.valueOf(object2.getRank());
                        }
                        catch (Exception e) {
                            // 数値変換できない場合は同順位とする
                        }
                        return rank;
                    }
                });

                for(CampaignCatalogInfo catalog:mCatalogInfo) {
                    // mTemp is scanned backwards so that removing a match does not skip the next
                    // element. A product claimed by one campaign leaves mTemp, so campaigns later
                    // in rank order cannot match it again.
                    for(int i= mTemp.size()-1;i>=0; i--) {

                        String pk = mTemp.get(i).getPk();
                        String dl = mTemp.get(i).getDl();

                        if(pk.equals(catalog.getCode()) || dl.equals(catalog.getCode())) {
                            mTemp.get(i).setCampaignInfo(catalog);
                            mList.add(mTemp.get(i));
                            mTemp.remove(mTemp.get(i));
                        }
                    }
                }
            }

            // Products without a campaign follow the campaign items, in the order the JSON gave
            // them.
            for(CatalogListInfo info:mTemp) {
                mList.add(info);
            }

            // Both adapters share catalogList by reference, so this refresh shows the rebuilt
            // list. Any non-OK result is then shown as a dialog through the same ids as the
            // library loader.
            mCatalogAdapter.notifyDataSetChanged();

            if (result != OK) {
                try {
                    showDialog(result);
                } catch (final WindowManager.BadTokenException ex) {
                    removeDialog(result);
                } catch (final IllegalArgumentException ex) {
                    removeDialog(result);
                }
            }
        }
    }
}
