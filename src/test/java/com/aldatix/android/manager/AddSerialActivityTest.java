/*
 * Drives the serial registration screen under Robolectric against VendorStub. Each test signs in
 * through StubbedApp, opens AddSerialActivity, types a serial and clicks register, then polls with
 * until for the toast or dialog that results. The cases cover a successful registration with the
 * mail-news box ticked, a duplicate, an unknown and a malformed serial, a server failure, an empty
 * entry, and a stored login that is refused. Stub state such as issued cards and failing paths is
 * set before the action that should meet it.
 */
package com.aldatix.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.aldatix.android.manager.db.DatabaseHelper;
import com.aldatix.android.manager.db.entity.LoginCacheEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.VendorStub;

public class AddSerialActivityTest extends StubbedApp {

    private AddSerialActivity screen;

    private void open() throws Exception {
        signIn();
        screen = Robolectric.buildActivity(AddSerialActivity.class).setup().get();
    }

    private void register(String typed) {
        ((EditText) screen.findViewById(R.id.input_serial_key_body)).setText(typed);
        screen.findViewById(R.id.button_serial_register).performClick();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while no dialog has been shown, so until can keep polling instead of
        // throwing.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private void issueCard() {
        // Issues the card to the stub in upper case with no dashes, while the tests type variants
        // of it.
        VendorStub.issueCard("SMDIC1111222233334444", "SMDIC", "サンプル辞書");
    }

    @Test
    public void issuedCardTypedLowerCaseRegistersAndPostsTickedMailNews() throws Exception {
        issueCard();
        open();
        CheckBox news = screen.findViewById(R.id.input_entry_mailnews);
        // The checkbox is not visible at first, so the test waits for it to appear before ticking
        // it.
        until(() -> news.getVisibility() == View.VISIBLE);
        news.performClick();
        // Typed in lower case with dashes, the serial must still match the card issued without
        // them, so the screen has to normalise case and separators.
        register("smdic-1111-2222-3333-4444");
        // The checkbox being hidden marks that the registration finished. The toast, the cleared
        // input and the posted mail kind are checked after that.
        until(() -> news.getVisibility() == View.GONE);
        assertEquals(screen.getString(R.string.msg_add_serial_success), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) screen.findViewById(R.id.input_serial_key_body)).getText().toString());
        // The first mail kind recorded for MAIL must be "1", the value posted for the ticked box.
        assertEquals("1", VendorStub.mailKinds(MAIL)[0]);
    }

    @Test
    public void cardRegisteredTwiceShowsRegroupedSerial() throws Exception {
        issueCard();
        open();
        register("SMDIC-1111-2222-3333-4444");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The second entry mixes case and drops some dashes. The error must still show the serial
        // regrouped as SMDIC-1111-2222-3333-4444, which proves both inputs reduce to one key.
        register("smdic11112222-33334444");
        String expected = screen.getString(R.string.err_serial_added, "SMDIC-1111-2222-3333-4444");
        until(() -> expected.equals(dialogMessage()));
        // After the duplicate error, the register button must be usable again.
        assertTrue(screen.findViewById(R.id.button_serial_register).isEnabled());
    }

    @Test
    public void unknownCardAndMalformedSerialShowTheirDialogs() throws Exception {
        open();
        register("SMDIC-1111-2222-3333-4444");
        // The unknown-card message is the format string filled with 222. Only the resulting text
        // is compared.
        String unknown = String.format(screen.getString(R.string.err_add_serial), 222);
        until(() -> unknown.equals(dialogMessage()));
        // Too short to be a serial, this entry must bring the illegal-serial dialog instead.
        register("SMDIC-12");
        until(() -> screen.getString(R.string.err_serial_illegal).equals(dialogMessage()));
    }

    @Test
    public void signInServerErrorShowsConnectionDialogAndEnablesFormAgain() throws Exception {
        open();
        // Set after the screen is open, so the failure applies only to requests made from register
        // onward.
        VendorStub.failWith("/sc/module/login_chk.aspx", 503);
        register("SMDIC-1111-2222-3333-4444");
        // The connection dialog must appear, and both the button and the input must be enabled
        // again so the user can retry.
        until(() -> screen.getString(R.string.err_connection).equals(dialogMessage()));
        assertTrue(screen.findViewById(R.id.button_serial_register).isEnabled());
        assertTrue(screen.findViewById(R.id.input_serial_key_body).isEnabled());
    }

    @Test
    public void emptySerialToastsAndKeepsFormEnabled() throws Exception {
        open();
        register("");
        // Read at once without until, so the empty case must toast during the click itself.
        assertEquals(screen.getString(R.string.err_serial_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.input_serial_key_body).isEnabled());
    }

    @Test
    public void refusedStoredLoginAsksForLoginThenRegisters() throws Exception {
        issueCard();
        open();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        LoginCacheEntity cache = db.getLoginCache();
        // Replaces the cached login with MAIL and "changed" while keeping the stored user id and
        // cert key, so the stored credentials are refused when the screen uses them.
        db.updateLoginCache(null, cache.getUserId(), MAIL, "changed", cache.getCertkey());
        register("SMDIC-1111-2222-3333-4444");
        // The login prompt is recognised by its id field, since the latest dialog could otherwise
        // be some other alert.
        until(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input_login_id) != null);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.input_login_id)).setText(MAIL);
        ((EditText) login.findViewById(R.id.input_password)).setText(PASSWORD);
        // Confirming with the real MAIL and PASSWORD lets the pending registration finish with the
        // success toast.
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> screen.getString(R.string.msg_add_serial_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
