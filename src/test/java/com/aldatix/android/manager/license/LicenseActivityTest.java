/*
 * These tests drive LicenseActivity the way a calling app would. check passes the package name,
 * the sealed key and an optional serial, then polls until the activity finishes or shows a dialog.
 * Background tasks reach the stubbed manager and licence servers in the meantime. A finished run
 * is inspected by answerKeys and a dialog run by dialog and click. The tests cover the signed-in
 * and signed-out paths, reuse of a stored serial, server errors, a newer manager version and
 * TestLicenseActivity.
 */
package com.aldatix.android.manager.license;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.aldatix.android.manager.R;
import com.aldatix.android.manager.StubbedApp;
import com.aldatix.android.manager.db.DatabaseHelper;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.VendorStub;

public class LicenseActivityTest extends StubbedApp {

    private static final String PKG = "com.example.sample.calc";
    private static final String SERIAL = "SMCAL0000111122223333";
    // A calling app's "key": opaque bytes here, which the manager's placeholder private key cannot open.
    private static final byte[] SEALED = "sealed by the caller".getBytes();
    /**
     * The full set of answer keys; a shorter set, such as "result" alone, marks an early exit.
     */
    private static final Set<String> ANSWER = Set.of("limit_date", "result", "cache_limit",
            "server_time", "serial_number", "error_message");

    private Activity check(String serial) throws Exception {
        Intent intent = new Intent().putExtra("package_name", PKG).putExtra("key", SEALED);
        // Omitting the serial makes the activity fall back to the one stored for the package.
        if (serial != null) {
            intent.putExtra("serial_number", serial);
        }
        Activity a = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        // The check runs in background tasks, so the looper is polled for up to 15 seconds until
        // the run ends in a finish or a showing dialog.
        until(() -> a.isFinishing() || (ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return a;
    }

    private static AlertDialog dialog(Activity a) {
        // A dialog outcome requires that the activity is still running.
        assertFalse(a.isFinishing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Set<String> answerKeys(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Bundle extras = shadowOf(a).getResultIntent().getExtras();
        for (String key : extras.keySet()) {
            // No answer value may come back as a byte array, since the caller's key cannot be
            // opened to seal it.
            assertNull(key, extras.getByteArray(key));
        }
        return extras.keySet();
    }

    @Test // the server's refusal comes back as the full answer, each value null as the key can't be opened
    public void signedInCheckRunsToLicenseServerAndReturnsItsRefusal() throws Exception {
        signIn();
        assertEquals(ANSWER, answerKeys(check(SERIAL)));
        // The check also stores the device MAC address it read into the login cache.
        assertEquals("02:00:00:00:00:00", DatabaseHelper.getInstance(context).getLoginCache().getMacAddress());
    }

    @Test
    public void storedSerialServesOneCheckThenMissingSerialShowsDialog() throws Exception {
        signIn();
        DatabaseHelper.getInstance(context).updateSerialCache(PKG, SERIAL);
        // The stored serial is used for one check and then deleted.
        assertEquals(ANSWER, answerKeys(check(null)));
        assertNull(DatabaseHelper.getInstance(context).getSerialNumber(PKG));

        // The second check has neither an extra nor a stored serial, so it stops with the
        // serial-not-found dialog.
        Activity a = check(null);
        AlertDialog d = dialog(a);
        assertEquals(context.getString(R.string.err_title_license), shadowOf(d).getTitle());
        assertEquals(context.getString(R.string.err_serial_not_found), shadowOf(d).getMessage());
        // The negative button cancels the check and closes the activity.
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void notSignedInShowsLoginDialogThatSignsInAndRunsTheCheck() throws Exception {
        // Without a stored login, the activity asks for credentials in a dialog that carries its
        // own id and password fields.
        Activity a = check(SERIAL);
        AlertDialog d = dialog(a);
        assertEquals(context.getString(R.string.err_title_login), shadowOf(d).getTitle());
        ((EditText) d.findViewById(R.id.input_login_id)).setText(MAIL);
        ((EditText) d.findViewById(R.id.input_password)).setText(PASSWORD);
        click(d, DialogInterface.BUTTON_POSITIVE);
        // Confirming starts the sign-in and then the check in the background, so the test waits
        // for the finish.
        until(a::isFinishing);
        assertEquals(ANSWER, answerKeys(a));
    }

    @Test // a 5xx goes back as OUTER_NETWORK alone, another status shows the unknown-error dialog
    public void licenseServerErrorsReturnOuterNetworkOrShowUnknownError() throws Exception {
        signIn();
        VendorStub.failWith("/snrmcapi/ca/android/check", 503);
        // With 503, the answer holds only the result key, as the comment above the test says of
        // 5xx.
        assertEquals(Set.of("result"), answerKeys(check(SERIAL)));

        VendorStub.failWith("/snrmcapi/ca/android/check", 400);
        // With 400, the activity stays open with the unknown-error dialog instead.
        assertEquals(context.getString(R.string.err_unknown), shadowOf(dialog(check(SERIAL))).getMessage());
    }

    @Test
    public void unexpectedManagerAnswerShowsUnknownErrorWhoseCloseCancels() throws Exception {
        signIn();
        // A 400 on the manager version file stops the check before the licence server is reached.
        VendorStub.failWith("/produce/app/data/AppManager.XML", 400);
        Activity a = check(SERIAL);
        AlertDialog d = dialog(a);
        assertEquals(context.getString(R.string.err_unknown), shadowOf(d).getMessage());
        click(d, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void newerManagerStopsTheCheckWithUpdateDialog() throws Exception {
        signIn();
        // The stub now advertises a manager version above the installed one, so the check stops
        // and asks for an update.
        VendorStub.putFile("/produce/app/data/AppManager.XML",
                "<appmanager><code>31</code><name>3.1</name></appmanager>".getBytes());
        Activity a = check(SERIAL);
        AlertDialog d = dialog(a);
        assertEquals(context.getString(R.string.msg_new_version_manager_for_license), shadowOf(d).getMessage());
        click(d, DialogInterface.BUTTON_POSITIVE);
        // Even the positive button yields RESULT_CANCELED, as no licence answer was produced.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test // the "default" answer can't be sealed without the key either
    public void testLicenseActivityShowsCallersPackageAndSerial() throws Exception {
        Intent intent = new Intent().putExtra("package_name", PKG).putExtra("serial_number", SERIAL)
                .putExtra("key", SEALED);
        // TestLicenseActivity shows the caller's package and serial from the extras.
        TestLicenseActivity a = Robolectric.buildActivity(TestLicenseActivity.class, intent).setup().get();
        assertEquals(PKG, ((TextView) a.findViewById(R.id.test_package_name)).getText().toString());
        assertEquals(SERIAL, ((TextView) a.findViewById(R.id.test_serial_number)).getText().toString());
        // Called directly with a null view, as a click handler would be; it opens a dialog
        // prefilled with the serial.
        a.onClickOKTest(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(SERIAL, ((EditText) d.findViewById(R.id.test_edit_serial_number)).getText().toString());
        click(d, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The neutral button returns RESULT_OK, yet the result extra is not a byte array, since
        // the key cannot be opened.
        assertNull(shadowOf(a).getResultIntent().getByteArrayExtra("result"));
    }
}
