/*
 * These tests cover the password reminder screen against the vendor stubs, as set up and reset by
 * StubbedApp. Each test types an id and clicks the send button through send. It then reads the
 * resulting dialog or toast with the helpers imported from LoginActivityTest. close dismisses a
 * dialog through its neutral button and drains the main looper, so whether the screen finishes can
 * only be checked after that call.
 */
package com.aldatix.android.manager;

import static com.aldatix.android.manager.LoginActivityTest.button;
import static com.aldatix.android.manager.LoginActivityTest.message;
import static com.aldatix.android.manager.LoginActivityTest.resultDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.VendorStub;

public class PwdRemindActivityTest extends StubbedApp {

    @Test
    public void acceptedReminderConfirmsAndClosingLeavesTheScreen() throws Exception {
        // MAIL is the sample account the stubs know, so the reminder is accepted, and dismissing
        // the confirmation finishes the screen.
        PwdRemindActivity remind = send(MAIL);
        AlertDialog dialog = resultDialog();
        assertEquals(context.getString(R.string.msg_remind_reception), message(dialog));
        close(dialog);
        assertTrue(remind.isFinishing());
    }

    @Test
    public void refusedReminderShowsErrorAndStaysForAnotherTry() throws Exception {
        // An address the stub does not know gets the refusal message, and the screen stays open so
        // the user can correct the id.
        PwdRemindActivity remind = send("nobody@appvendor.example");
        AlertDialog dialog = resultDialog();
        assertEquals(context.getString(R.string.err_bad_remind_reception), message(dialog));
        close(dialog);
        assertFalse(remind.isFinishing());
    }

    @Test
    public void serverFailureShowsConnectionError() throws Exception {
        // Makes the stub answer the reminder path with HTTP 500. The connection error then
        // replaces both reception messages. StubbedApp resets the stubs before every test, so this
        // failure does not leak into other tests.
        VendorStub.failWith("/sc/module/pwd_remaind.aspx", 500);
        PwdRemindActivity remind = send(MAIL);
        assertEquals(context.getString(R.string.err_connection), message(resultDialog()));
        assertFalse(remind.isFinishing());
    }

    @Test
    public void emptyIdShowsToastAndSendsNothing() {
        // An empty id is rejected before any request, so the only trace is the toast and no dialog
        // was ever created.
        send("");
        assertEquals(context.getString(R.string.err_non_input_id), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static PwdRemindActivity send(String id) {
        // setup() runs create, start and resume, so the layout and the send button exist before
        // the field is filled.
        PwdRemindActivity remind = Robolectric.buildActivity(PwdRemindActivity.class).setup().get();
        ((EditText) remind.findViewById(R.id.input_remind_id)).setText(id);
        // performClick returns true only when a click listener ran, so this also proves the button
        // is wired.
        assertTrue(button(remind, R.string.send).performClick());
        return remind;
    }

    private static void close(AlertDialog dialog) {
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick());
        // The dismiss work is posted to the main looper, so without idling, isFinishing would be
        // read before it ran.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
