package com.aldatix.android.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.aldatix.android.manager.db.DatabaseHelper;
import com.aldatix.android.manager.entity.LoginInfo;
import com.aldatix.android.manager.net.LoginConnection;
import com.aldatix.android.manager.parser.XMLParser;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VendorStub;

/**
 * Base of the tests that run the app against the vendor stubs: starts and resets the stubs, and
 * drops the app's database singleton between tests (Robolectric gives each test a new app).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubbedApp {

    protected static final String MAIL = "sample@appvendor.example";
    protected static final String PASSWORD = "sample1234";

    protected Context context;

    @Before
    public void startStubs() throws Exception {
        VendorStub.start();
        VendorStub.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void dropDatabase() throws Exception {
        Field field = DatabaseHelper.class.getDeclaredField("dbHelper");
        field.setAccessible(true);
        if (field.get(null) != null) {
            ((DatabaseHelper) field.get(null)).close();
            field.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, the app's tasks running meanwhile. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Agrees to the terms and signs the sample account in as the login task does. */
    protected void signIn() throws Exception {
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("key_agreement", true).commit();
        LoginInfo info = XMLParser.parseLoginInfoXml(
                new LoginConnection().getLoginResponse(MAIL, PASSWORD).getEntity().getContent());
        DatabaseHelper.getInstance(context).updateLoginCache(info, PASSWORD);
    }
}
