/*
 * Drives the download screen against the stubbed vendor server: a purchase is recorded, the
 * library list opens it, and the chosen dialog item hands an intent to DownloadActivity. The tests
 * follow licence agreement, serial activation, the APK download and the hand-off to the package
 * installer. They also cover the unknown-sources warning, the activation limit, a kept file, a
 * failed download and an update of an older install. The licence-check preference and the
 * unknown-sources setting are written before sign-in, so the screens see the values each test
 * chose.
 */
package com.aldatix.android.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldatix.android.manager.db.DatabaseHelper;
import com.aldatix.android.manager.net.RMSConnection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.VendorStub;

public class DownloadActivityTest extends StubbedApp {

    private static final String SERIAL = "SMCAL0000111122223333";

    /**
     * Returns the intent the library starts after a tap on its only row and on dialog entry number
     * item; licenceChecked presets whether the licence counts as already agreed, and
     * unknownSources writes 1 or 0 to INSTALL_NON_MARKET_APPS.
     */
    private Intent fromLibrary(boolean licenceChecked, boolean unknownSources, int item) throws Exception {
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("key_license_check", licenceChecked).commit();
        Settings.System.putInt(context.getContentResolver(), Settings.System.INSTALL_NON_MARKET_APPS,
                unknownSources ? 1 : 0);
        signIn();
        VendorStub.recordPurchase(MAIL, "SMCAL", "サンプル電卓", SERIAL);
        AppLibraryActivity library = Robolectric.buildActivity(AppLibraryActivity.class).setup().get();
        ListView list = library.getListView();
        // The wait ends once the recorded purchase is the single row; populateItems then lays the
        // rows out so performItemClick has a child view to click.
        until(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(library).getNextStartedActivity();
    }

    private static DownloadActivity clickDownload(Intent intent) {
        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        screen.findViewById(R.id.button_download).performClick();
        return screen;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the lambda saves it in the one-slot
     * array instead of fetching it twice; the wait ends at the first activity the screen starts.
     */
    private static Intent installer(DownloadActivity screen) throws Exception {
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Idling the main looper runs the work the button click posted before the test checks its
     * effect.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agreedLicenceActivatesDownloadsAndHandsFileToInstaller() throws Exception {
        // With the licence not yet agreed, the download first shows the licence page; ticking its
        // check box and pressing OK stores the agreement, records the serial for the package and
        // downloads the APK.
        DownloadActivity screen = clickDownload(fromLibrary(false, true, 0));
        assertEquals("https://www.appvendor.example/produce/app/license/101.html",
                shadowOf((WebView) screen.findViewById(R.id.web_license)).getLastLoadedUrl());
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.check_used_license)).setChecked(true);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent install = installer(screen);
        assertTrue(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("key_license_check", false));
        assertEquals(SERIAL, DatabaseHelper.getInstance(context).getSerialNumber("com.example.sample.calc"));
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.download_progress)).getProgress());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The file handed to the installer must match the stub server's APK byte for byte; once
        // the installer returns RESULT_OK, the screen deletes the file and closes.
        assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("stubs.data"), "www/produce/app/apk/101.apk")),
                Files.readAllBytes(apk.toPath()));
        shadowOf(screen).receiveResult(install, Activity.RESULT_OK, null);
        assertFalse(apk.exists());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unknownSourcesOffWarnsAndOpensApplicationSettings() throws Exception {
        DownloadActivity screen = clickDownload(fromLibrary(true, false, 0));
        assertEquals(screen.getString(R.string.msg_warning_non_market), dialogMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.APPLICATION_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void activationOverLimitShowsItsDialogAndDownloadsNothing() throws Exception {
        Intent intent = fromLibrary(true, true, 0);
        RMSConnection rms = new RMSConnection();
        // Three activations of the same serial on other devices, made before the screen starts,
        // are expected to put it over its limit; consumeContent reads each response body to the
        // end before the next request.
        for (String device : new String[] {"other-1", "other-2", "other-3"}) {
            rms.getActivationResponse(MAIL, PASSWORD, device, SERIAL).getEntity().consumeContent();
        }
        rms.shutdown();
        DownloadActivity screen = clickDownload(intent);
        until(() -> screen.getString(R.string.err_over_activation).equals(dialogMessage()));
        assertEquals(screen.getString(R.string.err_activated),
                ((TextView) screen.findViewById(R.id.progress_text)).getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void keptDownloadIsOfferedForInstall() throws Exception {
        Intent intent = fromLibrary(true, true, 0);
        // With no installer result delivered, the first APK stays on disk, so a second screen on
        // the same intent finds it and offers that file instead of downloading again.
        Intent first = installer(clickDownload(intent));
        DownloadActivity again = clickDownload(intent);
        assertEquals(again.getString(R.string.msg_exist_file), dialogMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(first.getData(), shadowOf(again).getNextStartedActivity().getData());
        assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("stubs.data"), "www/produce/app/apk/101.apk")),
                Files.readAllBytes(Paths.get(first.getData().getPath())));
    }

    @Test
    public void failedDownloadShowsErrorAndEnablesDownloadAgain() throws Exception {
        // Only the APK path fails with 500, so the earlier steps still succeed and the failure
        // comes at the download itself.
        VendorStub.failWith("/produce/app/apk/101.apk", 500);
        DownloadActivity screen = clickDownload(fromLibrary(true, true, 0));
        until(() -> screen.getString(R.string.err_connection).equals(dialogMessage()));
        assertEquals(screen.getString(R.string.err_download),
                ((TextView) screen.findViewById(R.id.progress_text)).getText().toString());
        assertTrue(screen.findViewById(R.id.button_download).isEnabled());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void updateOfOlderInstallDownloadsWithoutLicencePageOrActivation() throws Exception {
        PackageInfo old = new PackageInfo();
        old.packageName = "com.example.sample.calc";
        old.versionCode = 1;
        shadowOf(context.getPackageManager()).installPackage(old);
        // Entry 3, for an app whose version code 1 is already installed, starts the download
        // during setup with no button press; the test expects no licence page and no stored
        // serial, even though the licence was never agreed.
        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class, fromLibrary(false, true, 3)).setup().get();
        assertEquals("application/vnd.android.package-archive", installer(screen).getType());
        assertNull(shadowOf((WebView) screen.findViewById(R.id.web_license)).getLastLoadedUrl());
        assertNull(DatabaseHelper.getInstance(context).getSerialNumber("com.example.sample.calc"));
    }
}
