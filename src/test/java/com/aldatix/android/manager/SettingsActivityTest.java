/*
 * These tests cover the settings screen for a signed-in account. open first stores a login through
 * StubbedApp.signIn and only then builds SettingsActivity, so the screen finds a cached account
 * when it starts. button locates a view by its visible label rather than by id. prefs opens the
 * same preference file the screen reads and writes. The tests check the shown mail and the licence
 * toggle's stored flag. They also check the distinct result codes and finishing on logout and on
 * account editing.
 */
package com.aldatix.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aldatix.android.manager.db.DatabaseHelper;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsActivityTest extends StubbedApp {

    private SettingsActivity open() throws Exception {
        signIn();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Searches the whole window for views whose text equals the string resource and returns the
     * first match; if no view shows that label, get(0) throws IndexOutOfBoundsException.
     */
    private static View button(SettingsActivity screen, int text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private SharedPreferences prefs() {
        // The name and mode must match what the screen uses, or the toggle test would read a
        // different file.
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void showsSignedInMail() throws Exception {
        assertEquals(MAIL, ((TextView) open().findViewById(R.id.login_account_mail)).getText().toString());
    }

    @Test
    public void usedLicenceToggleShowsAndStoresPreference() throws Exception {
        // Stored before the screen opens, so a checked toggle proves the screen reads the flag on
        // start.
        prefs().edit().putBoolean("key_license_check", true).commit();
        ToggleButton toggle = open().findViewById(R.id.toggle_used_license);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // The default is true, so only a false actually written by the click passes.
        assertFalse(prefs().getBoolean("key_license_check", true));
    }

    @Test
    public void logoutClearsLoginCacheAndReturnsLogoutResult() throws Exception {
        SettingsActivity screen = open();
        button(screen, R.string.logout).performClick();
        assertNull(DatabaseHelper.getInstance(context).getLoginCache().getMail());
        // 400 marks logout, while account editing below returns 401, so the caller can tell the
        // two exits apart.
        assertEquals(400, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void editAccountOpensAccountPageForEncodedMailAndClosesApp() throws Exception {
        SettingsActivity screen = open();
        button(screen, R.string.edit_account).performClick();
        // Only the positive button of the confirmation leads to the browser and to the finish; the
        // looper is idled so that work runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The '@' of MAIL is percent-encoded as %40 in the login_id query value.
        assertEquals("https://www.appvendor.example/sc/mobile/accountchgLoginPage/?login_id=sample%40appvendor.example",
                browser.getDataString());
        assertEquals(401, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
