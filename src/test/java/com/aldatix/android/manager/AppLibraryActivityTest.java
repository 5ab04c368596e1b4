/*
 * Exercises the app library screen under Robolectric: the manager self-update check, the
 * purchased-apps list with its icons and install states, the per-app action menu, results from
 * screens it launched, the catalog with campaign order and prices, and the dialog for each failed
 * load. Purchases are recorded in VendorStub, installed apps are faked in the shadow package
 * manager, and served files are replaced or made to fail before the screen loads. launch signs in
 * and builds the activity; open also waits for loaded, which the tests treat as the end of every
 * reload. HEADS, PACKAGES and CODES are parallel arrays indexed by k: the purchase for HEADS[k]
 * installs as PACKAGES[k], and CODES[k] is the version that counts as current.
 */
package com.aldatix.android.manager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.aldatix.android.manager.entity.DuplicatableApplication;
import com.aldatix.android.manager.entity.ManagerInfo;
import com.aldatix.android.manager.entity.SimpleApplication;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.VendorStub;

public class AppLibraryActivityTest extends StubbedApp {

    private static final String[] HEADS = {"SMCAL", "SMDIC", "SMMAP", "SMPAK"};
    private static final String[] PACKAGES = {"com.example.sample.calc", "com.example.sample.dict",
            "com.example.sample.map", "com.example.sample.pack"};
    private static final int[] CODES = {3, 7, 1, 2};
    private static final String WEB = "http://www.appvendor.example/";

    @Test
    public void newerManagerVersionOffersUpdateThatStartsItsDownload() throws Exception {
        // Serves a manager descriptor with version code 31, which the test expects to count as
        // newer, so the screen must offer the update before listing anything.
        VendorStub.putFile("/produce/app/data/AppManager.XML", ("<appmanager><code>31</code><name>3.1</name>"
                + "<packageaddress>com.aldatix.android.manager</packageaddress><dlurl>" + WEB
                + "produce/app/apk/AppManager.apk</dlurl><update_detail>fixes</update_detail></appmanager>").getBytes(UTF_8));
        AppLibraryActivity a = launch();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the new-version text, the update-detail heading and the served
        // update_detail, joined by newlines.
        assertEquals(a.getString(R.string.msg_new_version_manager) + "\n" + a.getString(R.string.update_detail)
                + "\nfixes", shadowOf(dialog).getMessage().toString());
        // While the update dialog is up, the add-serial button stays disabled, showing that the
        // library has not loaded.
        assertFalse(a.findViewById(R.id.button_add_serial).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        // The download screen is started for result with code 6. It receives the ManagerInfo as
        // the "application" extra, which travels through its Parcelable, and the library then
        // finishes.
        assertEquals(6, next.requestCode);
        assertEquals(DownloadActivity.class.getName(), next.intent.getComponent().getClassName());
        ManagerInfo info = next.intent.getParcelableExtra("application");
        assertEquals(31, info.getVersionCode());
        assertEquals(WEB + "produce/app/apk/AppManager.apk", info.getDownloadUrl());
        assertTrue(a.isFinishing());
    }

    @Test
    public void failedManagerCheckWarnsAndItsRetryLoadsTheLibrary() throws Exception {
        // A 500 on the manager descriptor must bring the connection error and the update-failure
        // note, and the list must stay unloaded.
        VendorStub.failWith("/produce/app/data/AppManager.XML", 500);
        buy("SMCAL");
        AppLibraryActivity a = launch();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(a.getString(R.string.err_connection), message());
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_update_failure).getVisibility());
        assertFalse(a.findViewById(R.id.button_add_serial).isEnabled());
        VendorStub.failWith("/produce/app/data/AppManager.XML", 0);
        // The neutral button retries. Afterwards the single purchase must be listed and the
        // failure note hidden.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> loaded(a));
        assertEquals(1, a.getListView().getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.text_update_failure).getVisibility());
    }

    @Test
    public void myAppsListsPurchasesNewestFirstWithCatalogNamesIconsAndStatesAndReloads() throws Exception {
        install(0, 3);
        install(1, 6);
        // Each purchase waits for the next wall-clock second, so the purchase times differ and the
        // newest-first order is fixed: map, then dictionary, then calculator.
        for (int k = 0; k < 3; k++) {
            buyInNextSecond(HEADS[k]);
        }
        AppLibraryActivity a = open();
        ListView list = a.getListView();
        // Expected rows: the map is not installed; the dictionary is at 6 against 7, so it is
        // updatable; the calculator is at 3, so it is installed.
        String[][] shown = {{"サンプル地図", "未インストール"}, {"サンプル辞書", "アップデート可能"}, {"サンプル電卓", "インストール済み"}};
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertArrayEquals(shown[i], new String[] {text(row, R.id.app_name), text(row, R.id.app_state)});
            // Row i shows PACKAGES[2 - i] because the newest purchase, k = 2, comes first.
            assertEquals(PACKAGES[2 - i], text(row, R.id.app_package));
        }
        for (int i = 0; i < 3; i++) {
            int n = i;
            // Each row's flipper turns to child 1 once its icon is in, and the bitmap must be a
            // real icon, not the shared noImage placeholder.
            until(() -> ((ViewFlipper) row(list, n).findViewById(R.id.app_icon_flipper)).getDisplayedChild() == 1);
            ImageView icon = row(list, n).findViewById(R.id.app_icon);
            assertNotSame(SimpleApplication.noImage, ((BitmapDrawable) icon.getDrawable()).getBitmap());
        }
        // A fourth purchase followed by the reload menu item must appear at the top, which shows
        // that the list is fetched again.
        buyInNextSecond("SMPAK");
        shadowOf(a).clickMenuItem(R.id.menu_update_list);
        until(() -> loaded(a) && list.getAdapter().getCount() == 4);
        assertEquals("サンプルパック", text(row(list, 0), R.id.app_name));
    }

    @Test
    public void appMenuOffersTheItemsOfItsStateAndEachItemOpensItsTarget() throws Exception {
        // Rewrites the served catalog so that the entry whose download URL ends in 104.apk gets a
        // market link and an FAQ page instead.
        VendorStub.putFile("/produce/app/data/Android.XML", new String(Files.readAllBytes(Paths.get(
                System.getProperty("stubs.data"), "www/produce/app/data/Android.XML")), UTF_8).replace(
                "https://www.appvendor.example/produce/app/apk/104.apk</dlurl>",
                "market://details?id=com.example.sample.pack</dlurl><faqurl>" + WEB + "produce/app/faq/102.html</faqurl>")
                .getBytes(UTF_8));
        for (String head : HEADS) {
            buy(head);
        }
        AppLibraryActivity a = open();
        ListView list = a.getListView();
        for (int round = 0; round < 3; round++) {
            int[] states = new int[4];
            for (int k = 0; k < 4; k++) {
                // Each round rotates the states so that every app meets all three: 0 is
                // uninstalled, 1 is installed at CODES[k], and 2 is installed one version below,
                // so updatable. In round 1, k = 0 gets state 1 and installs version 3.
                states[k] = (k + round) % 3;
                if (states[k] == 0) {
                    shadowOf(a.getPackageManager()).removePackage(PACKAGES[k]);
                } else {
                    // CODES[k] + 1 - state gives CODES[k] for state 1 and CODES[k] - 1 for state
                    // 2, for example 6 for the dictionary.
                    install(k, CODES[k] + 1 - states[k]);
                }
            }
            shadowOf(a).clickMenuItem(R.id.menu_update_list);
            until(() -> loaded(a));
            for (int i = 0; i < 4; i++) {
                // Rows are matched back to k by package name, because their order follows purchase
                // times, not k.
                int k = Arrays.asList(PACKAGES).indexOf(text(row(list, i), R.id.app_package));
                List<String> expected = new ArrayList<>();
                // Expected menu, in order: download or launch, then detail, the used-license page
                // for k 0 and 1, the FAQ for odd k, and update only when the app is updatable.
                expected.add(a.getString(states[k] == 0 ? R.string.do_download : R.string.launch));
                expected.add(a.getString(R.string.show_detail));
                if (k < 2) {
                    expected.add(a.getString(R.string.show_used_license));
                }
                if (k % 2 == 1) {
                    expected.add(a.getString(R.string.show_faq));
                }
                if (states[k] == 2) {
                    expected.add(a.getString(R.string.do_update));
                }
                list.performItemClick(null, i, i);
                ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
                assertEquals(expected.toString(), Arrays.toString(dialog.getItems()));
                for (int j = 0; j < expected.size(); j++) {
                    // Each item is clicked in turn, and the activity it starts, described by
                    // where, must equal what target predicts, including the request code.
                    dialog.clickOnItem(j);
                    assertEquals(expected.get(j) + " of " + HEADS[k], target(a, expected.get(j), k),
                            where(shadowOf(a).getNextStartedActivityForResult()));
                }
            }
        }
    }

    @Test
    public void returnFromALaunchedAppReloadsTheListAndLogoutInSettingsClosesTheLibrary() throws Exception {
        install(0, 3);
        buy("SMCAL");
        AppLibraryActivity a = open();
        // Row 0's first item launches the installed calculator. Its result, even a cancel, must
        // bring a reload that picks up the purchase made in the meantime.
        a.getListView().performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent launched = shadowOf(a).getNextStartedActivity();
        buy("SMDIC");
        shadowOf(a).receiveResult(launched, Activity.RESULT_CANCELED, null);
        until(() -> loaded(a) && a.getListView().getAdapter().getCount() == 2);
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        // Result code 400 from settings must make the library finish and pass 400 on as its own
        // result.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 400, null);
        assertTrue(a.isFinishing());
        assertEquals(400, shadowOf(a).getResultCode());
    }

    @Test
    public void catalogPutsCampaignsFirstByRankMarksPurchasesShowsPricesAndTapsOpenPages() throws Exception {
        // Ranks 3, 2 and 1 belong to products 101, 103 and 102, so the rows run 102, 103, 101,
        // followed by the pack, which has no campaign.
        VendorStub.putFile("/produce/app/data/CampaignCatalog.XML", ("<campaign>" + campaign(101, 3, 100)
                + campaign(103, 2, 200) + campaign(102, 1, 800) + "</campaign>").getBytes(UTF_8));
        buy("SMCAL");
        AppLibraryActivity a = open();
        ListView catalog = catalog(a);
        String[][] shown = {{"サンプル辞書", "価格 1,200円", "キャンペーン価格 800円（2030/12/31まで）"},
                {"サンプル地図", "価格 300円", "キャンペーン価格 200円（2030/12/31まで）"},
                {"サンプル電卓", "価格 500円", null}, {"サンプルパック", "価格 2,000円", "販売価格 1,800円"}};
        for (int i = 0; i < 4; i++) {
            View row = row(catalog, i);
            View campaign = row.findViewById(R.id.app_catalog_campaign_price);
            assertArrayEquals(shown[i], new String[] {text(row, R.id.app_catalog_name), text(row, R.id.app_catalog_price),
                    campaign.getVisibility() == View.VISIBLE ? text(row, R.id.app_catalog_campaign_price) : null});
            // Only the purchased calculator, row 2, gets the 0xff888888 background, and its
            // campaign price is hidden even though it is in the campaign.
            assertEquals(i == 2 ? 0xff888888 : 0, ((ColorDrawable) row.getBackground()).getColor());
        }
        // Campaign rows open their campaign link, and the others open their product page under
        // WEB.
        String[] pages = {WEB + "campaign/102/", WEB + "campaign/103/", WEB + "app/a/1/", WEB + "app/a/4/"};
        for (int i = 0; i < 4; i++) {
            catalog.performItemClick(null, i, i);
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(pages[i], view.getDataString());
        }
    }

    @Test
    public void catalogOfOnlyUrlFlaggedPurchasesComesFromTheirOwnList() throws Exception {
        // With only the pack bought, the catalog holds just two rows, the pack and then the
        // calculator, not the four of the full catalog.
        buy("SMPAK");
        ListView catalog = catalog(open());
        assertEquals(2, catalog.getAdapter().getCount());
        assertEquals("サンプルパック", text(row(catalog, 0), R.id.app_catalog_name));
        assertEquals("サンプル電卓", text(row(catalog, 1), R.id.app_catalog_name));
    }

    @Test
    public void loadErrorsOfPurchasesCatalogAndMasterListShowTheirDialogs() throws Exception {
        // Each source is failed in turn: purchases with 500 give the connection error, Android.XML
        // with 404 gives the forbidden message, and the JSON list with 500 gives the connection
        // error again.
        VendorStub.failWith("/snrmcapi/ca/android/purchase", 500);
        AppLibraryActivity a = open();
        assertEquals(a.getString(R.string.err_connection), message());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        VendorStub.failWith("/snrmcapi/ca/android/purchase", 0);
        VendorStub.failWith("/produce/app/data/Android.XML", 404);
        shadowOf(a).clickMenuItem(R.id.menu_update_list);
        until(() -> loaded(a) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(a.getString(R.string.err_forbidden), message());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        VendorStub.failWith("/import/AndroidList.json", 500);
        catalog(a);
        until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(a.getString(R.string.err_connection), message());
    }

    private AppLibraryActivity launch() throws Exception {
        signIn();
        return Robolectric.buildActivity(AppLibraryActivity.class).setup().get();
    }

    private AppLibraryActivity open() throws Exception {
        AppLibraryActivity a = launch();
        until(() -> loaded(a));
        return a;
    }

    private static boolean loaded(AppLibraryActivity a) {
        // Both checks are needed, because during the manager check the progress can be gone while
        // the button is still disabled.
        return a.findViewById(R.id.button_add_serial).isEnabled()
                && a.findViewById(R.id.progress_layout).getVisibility() == View.GONE;
    }

    private static ListView catalog(AppLibraryActivity a) throws Exception {
        // The catalog list is the flipper's second child. It is taken before onClickCatalog, and
        // it is filled once the progress hides.
        ListView catalog = (ListView) ((ViewFlipper) a.findViewById(R.id.list_flipper)).getChildAt(1);
        a.onClickCatalog(a.findViewById(R.id.button_catalog));
        until(() -> a.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        return catalog;
    }

    private static void buy(String head) throws Exception {
        // Records a purchase for MAIL whose serial is the head followed by 0000111122223333, the
        // serial that target expects for the detail and download items.
        VendorStub.recordPurchase(MAIL, head, head, head + "0000111122223333");
    }

    private static void buyInNextSecond(String head) throws Exception {
        long second = System.currentTimeMillis() / 1000;
        // Busy-waits on the clock until the second changes.
        until(() -> System.currentTimeMillis() / 1000 > second);
        buy(head);
    }

    private void install(int k, int version) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGES[k];
        info.versionCode = version;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // Installs the package with a launcher activity named Main, so the screen can find the app
        // and launch it.
        pm.installPackage(info);
        ComponentName main = new ComponentName(PACKAGES[k], PACKAGES[k] + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private static View row(ListView list, int i) {
        // Builds a fresh row view from the adapter, so rows can be read without the list being
        // laid out.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String campaign(int code, int rank, int price) {
        // Builds one pro element with the cod, rank, link, price and limite tags. The link is WEB
        // plus campaign/code/.
        return "<pro><cod>" + code + "</cod><rank>" + rank + "</rank><link>" + WEB + "campaign/" + code
                + "/</link><price>" + price + "</price><limite>2030/12/31</limite></pro>";
    }

    /**
     * Maps a menu label to the text where should produce. Launch gives the package's Main activity
     * with code 17, detail the serial, the license page is numbered 101 + k, and FAQ is a view
     * intent.
     */
    private static String target(AppLibraryActivity a, String item, int k) {
        String serial = HEADS[k] + "0000111122223333";
        if (item.equals(a.getString(R.string.launch))) {
            return PACKAGES[k] + ".Main 17";
        } else if (item.equals(a.getString(R.string.show_detail))) {
            return "DetailActivity " + serial;
        } else if (item.equals(a.getString(R.string.show_used_license))) {
            return "web https://www.appvendor.example/produce/app/license/" + (101 + k) + ".html";
        } else if (item.equals(a.getString(R.string.show_faq))) {
            return Intent.ACTION_VIEW + " " + WEB + "produce/app/faq/102.html";
        }
        // The last case serves both download and update: a market link for k 2 and 3, otherwise
        // the download screen with the serial, both with code 3.
        return (k >= 2 ? "web market://details?id=" + PACKAGES[k] : "DownloadActivity " + serial) + " 3";
    }

    private static String where(IntentForResult started) {
        Intent intent = started.intent;
        // Explicit intents are named by class, and implicit ones by their action.
        String name = intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
        if (name.endsWith("GeneralWebActivity")) {
            name = "web " + intent.getStringExtra("url");
        } else if (name.startsWith("com.aldatix")) {
            name = name.substring(name.lastIndexOf('.') + 1) + " "
                    + ((DuplicatableApplication) intent.getParcelableExtra("application")).getSerialNumber();
        } else if (intent.getData() != null) {
            name += " " + intent.getDataString();
        }
        // A negative request code means the activity was started without asking for a result, so
        // no code is appended.
        return started.requestCode < 0 ? name : name + " " + started.requestCode;
    }
}
