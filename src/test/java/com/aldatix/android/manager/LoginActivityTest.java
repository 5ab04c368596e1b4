/*
 * Covers the login screen and the terms screen it opens on first start. The terms flow reports
 * back through activity results: agreeing stores key_agreement and returns 7, which keeps the
 * login screen open, while disagreeing returns RESULT_CANCELED and closes it. Once the terms are
 * agreed, the tests type into the two fields and press the login button. They check the field
 * toasts, the error dialog, the cached account, the automatic sign-in on a later start and the
 * links to web pages, the password reminder and help. The static helpers find buttons by their
 * label and wait for result dialogs.
 */
package com.aldatix.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.aldatix.android.manager.db.DatabaseHelper;
import com.aldatix.android.manager.db.entity.LoginCacheEntity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends StubbedApp {

    @Test
    public void firstStartOpensTermsAndAgreeingStoresItAndReturns7() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Without key_agreement in prefs the login screen starts the terms screen for a result, so
        // the test builds that screen from the same intent and delivers its result by hand.
        IntentForResult terms = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(IntroductActivity.class.getName(), terms.intent.getComponent().getClassName());
        IntroductActivity intro = Robolectric.buildActivity(IntroductActivity.class, terms.intent).setup().get();
        assertTrue(intro.findViewById(R.id.button_agreement).performClick());
        assertTrue(prefs().getBoolean("key_agreement", false));
        assertEquals(7, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
        shadowOf(login).receiveResult(terms.intent, 7, null);
        assertFalse(login.isFinishing());
    }

    @Test
    public void disagreeingWithTermsClosesTheApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        IntentForResult terms = shadowOf(login).getNextStartedActivityForResult();
        IntroductActivity intro = Robolectric.buildActivity(IntroductActivity.class, terms.intent).setup().get();
        assertTrue(intro.findViewById(R.id.button_disagreement).performClick());
        assertFalse(prefs().getBoolean("key_agreement", false));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
        shadowOf(login).receiveResult(terms.intent, Activity.RESULT_CANCELED, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void termsCanBeAgreedOnlyOnceThePageLoadedWithoutError() {
        IntroductActivity intro = Robolectric.buildActivity(IntroductActivity.class).setup().get();
        WebView web = intro.findViewById(R.id.web_intro);
        View agree = intro.findViewById(R.id.button_agreement);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals("http://www.vendor.example/import/apps/agreement.html", shadowOf(web).getLastLoadedUrl());
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertFalse(agree.isEnabled());
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(agree.isEnabled());
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertFalse(agree.isEnabled());
        assertTrue(shadowOf(intro).clickMenuItem(R.id.menu_reload));
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(agree.isEnabled());
    }

    @Test
    public void signInFromLoginScreenCachesAccountAndOpensLibrary() throws Exception {
        LoginActivity login = agreedLogin();
        enter(login, MAIL, PASSWORD);
        // The wait ends once the library screen has been started for a result, and only then is
        // the login cache read.
        until(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        assertEquals(AppLibraryActivity.class.getName(),
                shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
        LoginCacheEntity cache = DatabaseHelper.getInstance(context).getLoginCache();
        assertEquals("sample01", cache.getUserId());
        assertEquals(MAIL, cache.getMail());
        assertEquals(PASSWORD, cache.getPassword());
    }

    @Test
    public void emptyFieldsShowTheirToast() {
        LoginActivity login = agreedLogin();
        // Each empty-field case shows its own toast: both fields empty, only the address empty,
        // only the password empty.
        enter(login, "", "");
        assertEquals(context.getString(R.string.err_input_id_and_password), ShadowToast.getTextOfLatestToast());
        enter(login, "", PASSWORD);
        assertEquals(context.getString(R.string.err_input_id), ShadowToast.getTextOfLatestToast());
        enter(login, MAIL, "");
        assertEquals(context.getString(R.string.err_input_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsLoginErrorAndCachesNothing() throws Exception {
        LoginActivity login = agreedLogin();
        enter(login, MAIL, "wrong1234");
        assertEquals(context.getString(R.string.err_login), message(resultDialog()));
        // After a failed sign-in the cache entity still exists but holds no user id.
        assertNull(DatabaseHelper.getInstance(context).getLoginCache().getUserId());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void laterStartSignsInFromCacheAndOnlyLogoutKeepsLoginScreen() throws Exception {
        // With an account already signed in, the login screen signs in without input and opens the
        // library for a result.
        signIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        until(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent library = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(AppLibraryActivity.class.getName(), library.getComponent().getClassName());
        // A result of 400 keeps the login screen open, while RESULT_OK closes it.
        shadowOf(login).receiveResult(library, 400, null);
        assertFalse(login.isFinishing());
        shadowOf(login).receiveResult(library, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginScreenLinksOpenTheirScreensAndHelp() {
        LoginActivity login = agreedLogin();
        assertEquals("https://www.vendor.example/sc/mobile/upregFormPage", webUrl(login, R.string.make_account));
        assertEquals("http://www.vendor.example/app_manual/apps/account.html", webUrl(login, R.string.what_snid));
        assertEquals("http://www.vendor.example/kojin.html", webUrl(login, R.string.privacy_practice));
        assertTrue(button(login, R.string.password_reminder).performClick());
        assertEquals(PwdRemindActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        shadowOf(login).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.vendor.example/app_manual/apps/", help.getDataString());
    }

    /**
     * Storing key_agreement before the screen is built skips the terms screen that a first start
     * opens.
     */
    private LoginActivity agreedLogin() {
        prefs().edit().putBoolean("key_agreement", true).commit();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private static void enter(LoginActivity login, String id, String password) {
        ((EditText) login.findViewById(R.id.input_mail_address)).setText(id);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        assertTrue(button(login, R.string.login).performClick());
    }

    /**
     * Each link must open GeneralWebActivity, and the page it shows comes from the url extra,
     * which is returned for comparison.
     */
    private static String webUrl(LoginActivity login, int link) {
        assertTrue(button(login, link).performClick());
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(GeneralWebActivity.class.getName(), web.getComponent().getClassName());
        return web.getStringExtra("url");
    }

    /**
     * findViewsWithText matches any view whose text contains the label, ignoring case, and can
     * return views that are not buttons. The loop therefore keeps only a Button with exactly that
     * text, and an AssertionError names the label when none is found.
     */
    static Button button(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(activity.getString(text))) {
                return (Button) view;
            }
        }
        throw new AssertionError("no button " + activity.getString(text));
    }

    static AlertDialog resultDialog() throws InterruptedException {
        // ProgressDialog extends AlertDialog, so the wait skips the progress spinner and ends at
        // the first other alert dialog.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Clearing the recorded dialog makes a later call wait for a new one instead of returning
        // this one at once.
        ShadowAlertDialog.reset();
        return dialog;
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
