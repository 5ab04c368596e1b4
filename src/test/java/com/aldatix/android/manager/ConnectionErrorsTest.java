/*
 * Checks which error message each screen shows when its request to the stubbed vendor server
 * fails: LoginActivity's sign-in on start and AppLibraryActivity's update check. Each test either
 * sets a failing HTTP status for one server path or stops the server. It then builds the screen
 * and compares the message of the first non-progress alert dialog with a string resource. Every
 * test starts signed in, so the login screen goes straight to its automatic sign-in instead of
 * waiting for input.
 */
package com.aldatix.android.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.VendorStub;

public class ConnectionErrorsTest extends StubbedApp {

    private static final String LOGIN = "/sc/module/login_chk.aspx";
    private static final String MANAGER = "/produce/app/data/AppManager.XML";

    @Before
    public void signedIn() throws Exception {
        signIn();
    }

    private String dialogOf(Class<? extends Activity> screen) throws Exception {
        Robolectric.buildActivity(screen).setup();
        // ProgressDialog extends AlertDialog, so the spinner shown while the request runs would
        // pass the first check; the second check keeps the wait going until a different alert
        // dialog is the latest one.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Stops the stub server only while one screen is checked and restarts it in finally, even when
     * the wait or the cast throws, so later tests find the server running.
     */
    private String noServer(Class<? extends Activity> screen) throws Exception {
        VendorStub.stop();
        try {
            return dialogOf(screen);
        } finally {
            VendorStub.start();
        }
    }

    @Test
    public void autoLoginShowsForbiddenOn404() throws Exception {
        VendorStub.failWith(LOGIN, 404);
        assertEquals(context.getString(R.string.err_forbidden), dialogOf(LoginActivity.class));
    }

    @Test
    public void autoLoginShowsConnectionErrorOn500() throws Exception {
        VendorStub.failWith(LOGIN, 500);
        assertEquals(context.getString(R.string.err_connection), dialogOf(LoginActivity.class));
    }

    @Test
    public void autoLoginShowsUnknownErrorOn400() throws Exception {
        VendorStub.failWith(LOGIN, 400);
        assertEquals(context.getString(R.string.err_unknown), dialogOf(LoginActivity.class));
    }

    @Test
    public void autoLoginShowsOuterNetworkWithoutServer() throws Exception {
        assertEquals(context.getString(R.string.err_outer_network), noServer(LoginActivity.class));
    }

    @Test
    public void updateCheckShowsForbiddenForMissingManagerFile() throws Exception {
        VendorStub.failWith(MANAGER, 404);
        assertEquals(context.getString(R.string.err_forbidden), dialogOf(AppLibraryActivity.class));
    }

    @Test
    public void updateCheckShowsConnectionErrorOn500() throws Exception {
        VendorStub.failWith(MANAGER, 500);
        assertEquals(context.getString(R.string.err_connection), dialogOf(AppLibraryActivity.class));
    }

    @Test
    public void updateCheckShowsOuterNetworkWithoutServer() throws Exception {
        assertEquals(context.getString(R.string.err_outer_network), noServer(AppLibraryActivity.class));
    }
}
