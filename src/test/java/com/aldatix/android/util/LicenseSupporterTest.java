/*
 * Drives LicenseClientExample and the manager's LicenseActivity together under Robolectric. The
 * request helper builds the client, whose onCreate starts the licence check, and captures the
 * intent it launched. The check helper signs in, runs LicenseActivity on that intent, dismisses
 * any dialog it stops at, and passes its result back to the client. The tests then inspect the
 * extras, the dialog, the result code, the toast and how LicenseResult reads dates and result
 * texts.
 */
package com.aldatix.android.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.aldatix.android.manager.R;
import com.aldatix.android.manager.StubbedApp;
import com.aldatix.android.manager.license.LicenseActivity;
import com.aldatix.android.util.LicenseSupporter.CallResult;
import com.aldatix.android.util.LicenseSupporter.LicenseResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LicenseSupporterTest extends StubbedApp {

    /**
     * Epoch milliseconds matching the serverTime text set in the dates test, so getServerTimeDelta
     * can be checked to the millisecond.
     */
    private static final long SERVER_TIME = 1312257600000L; // 2011/08/02T13:00:00 in Tokyo

    /**
     * Set by request and used by check to receive the result, so request must run before check.
     */
    private LicenseClientExample client;

    private Intent request() {
        client = Robolectric.buildActivity(LicenseClientExample.class).setup().get();
        return shadowOf(client).getNextStartedActivity();
    }

    // runs the manager's LicenseActivity, signed in, closes a dialog it stops at, and answers the client
    private Activity check(Intent request) throws Exception {
        signIn();
        Activity check = Robolectric.buildActivity(LicenseActivity.class, request).setup().get();
        // Polls until one of the two end states is reached, so the result is not read while the
        // check is still running.
        until(() -> check.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        if (!check.isFinishing()) {
            // Clicking the negative button closes the dialog; idling the main looper runs the
            // queued work so the activity can finish with its result set.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Hands the result back with the original request intent, so the client's onActivityResult
        // sees its own request code.
        shadowOf(client).receiveResult(request, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        return check;
    }

    @Test
    public void startLicenseCheckStartsLicenseActivityWithPackageSerialAndKey() throws Exception {
        Intent request = request();
        assertEquals(LicenseActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(context.getPackageName(), request.getStringExtra("package_name"));
        assertEquals(LicenseClientExample.SERIAL, request.getStringExtra("serial_number"));
        // Only the presence of the extra is checked, because without public.key its value is null,
        // as the next test shows.
        assertTrue(request.hasExtra("key"));
    }

    @Test // no public.key in the caller's assets: the key extra is null and the licence server is never asked
    public void withoutPublicKeyTheCheckEndsInUnknownErrorAndTheClientGetsNoLicence() throws Exception {
        Intent request = request();
        assertNull(request.getByteArrayExtra("key"));
        Activity check = check(request);
        // The check stops at the unknown-error dialog, and RESULT_CANCELED sends the client down
        // its null-result path: the did-not-finish toast, then finish.
        assertEquals(context.getString(R.string.err_unknown),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());
        assertEquals("The licence check did not finish.", ShadowToast.getTextOfLatestToast());
        assertTrue(client.isFinishing());
    }

    @Test
    public void licenseResultReadsServerRefusalAsNoApprovalAndParsesDates() throws Exception {
        Intent request = request();
        // A byte array in the key extra lets the check reach the licence server, which answers
        // ERR_AUTH to every complete request, so the client shows its not-approved toast.
        Activity check = check(request.putExtra("key", "sealed by a caller with public.key".getBytes()));
        assertEquals("The licence was not approved.", ShadowToast.getTextOfLatestToast());
        LicenseResult r = LicenseResult.getInstance(shadowOf(check).getResultIntent());
        assertFalse(r.isApproval());
        assertFalse(r.isOuter());
        // compareToLimitDate gives 1 for this refused result, the same value it gives below for a
        // limit date not written in yyyy/MM/dd form.
        assertEquals(1, r.compareToLimitDate());
        // result, limitDate and serverTime are public fields, so the test rewrites them to probe
        // each method; outer_network counts as outer but not as approval.
        r.result = "outer_network";
        assertTrue(r.isOuter());
        assertFalse(r.isApproval());
        // The sign compares the current date with the limit: a past limit gives a positive number
        // and a far-future one a negative number, and the client accepts values of 0 or less.
        r.limitDate = "2000/01/01";
        assertTrue(r.compareToLimitDate() > 0);
        r.limitDate = "2999/12/31";
        assertTrue(r.compareToLimitDate() < 0);
        r.limitDate = "31.12.2999";
        assertEquals(1, r.compareToLimitDate());
        // The delta is the given clock minus the parsed server time, so SERVER_TIME plus 5000
        // gives 5000.
        r.serverTime = "2011/08/02T13:00:00";
        assertEquals(5000L, r.getServerTimeDelta(SERVER_TIME + 5000));
        // The no-argument form uses the system clock; the 60000 ms tolerance absorbs the time
        // between the two clock reads.
        assertEquals(System.currentTimeMillis() - SERVER_TIME, r.getServerTimeDelta(), 60000);
    }

    @Test
    public void byServiceAnswersVersionErrorForThisManager() throws Exception {
        ServiceConnection conn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {}
            public void onServiceDisconnected(ComponentName name) {}
        };
        // The service path is expected to return VERSION_ERROR at once and start no service.
        assertEquals(CallResult.VERSION_ERROR, LicenseSupporter.startLicenseCheckByService(context, "S", conn));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
