/*
 * Checks the in-app web screen: it loads the URL passed in the url extra, reloads from its menu
 * and closes when that extra is absent. Market links go to an outside activity, while other links
 * stay in the WebView. The terms screen's reload and help menu items are checked as well.
 */
package com.aldatix.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GeneralWebActivityTest extends StubbedApp {

    private static final String PAGE = "http://www.vendor.example/app_manual/apps/account.html";

    @Test
    public void loadsTheGivenUrlAndReloadMenuReloadsIt() {
        GeneralWebActivity web = open(new Intent().putExtra("url", PAGE));
        WebView view = web.findViewById(R.id.web);
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(web).clickMenuItem(R.id.menu_reload));
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void withoutUrlTheScreenCloses() {
        assertTrue(open(new Intent()).isFinishing());
        // An unrelated extra does not keep the screen open; only url does.
        assertTrue(open(new Intent().putExtra("zoom", true)).isFinishing());
    }

    @Test
    public void marketLinksOpenOutsideAndOtherLinksStayInTheView() {
        GeneralWebActivity web = open(new Intent().putExtra("url", PAGE));
        WebView view = web.findViewById(R.id.web);
        String market = "market://details?id=com.example.sample.map";
        // Returning true means the WebView does not load the link itself; the screen starts an
        // ACTION_VIEW intent carrying the same link instead.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, market));
        Intent store = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(market, store.getDataString());
        // A link on the same page returns false and starts nothing, so the WebView follows it
        // itself.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PAGE + "#top"));
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void termsScreenMenuReloadsAndOpensHelp() {
        IntroductActivity intro = Robolectric.buildActivity(IntroductActivity.class).setup().get();
        assertTrue(shadowOf(intro).clickMenuItem(R.id.menu_reload));
        assertEquals(1, shadowOf((WebView) intro.findViewById(R.id.web_intro)).getReloadInvocations());
        assertTrue(shadowOf(intro).clickMenuItem(R.id.menu_help));
        Intent help = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.vendor.example/app_manual/apps/", help.getDataString());
    }

    /**
     * setClass points the intent at GeneralWebActivity, as an intent sent from another screen
     * would be.
     */
    private GeneralWebActivity open(Intent intent) {
        intent.setClass(context, GeneralWebActivity.class);
        return Robolectric.buildActivity(GeneralWebActivity.class, intent).setup().get();
    }
}
