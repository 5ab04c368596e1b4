/*
 * These tests cover UpdateAlarmReceiver's periodic check of installed packages against the stub
 * catalog. install registers fake packages with version codes, and receive delivers a broadcast
 * and waits for any asynchronous receiver work to finish. notifications and nextAlarm read the
 * shadow system services. Two preferences carry state between runs: last_update, the time of the
 * last successful check, and old_time, a flag set after the clock went back. The expected rules
 * are as follows. A success notifies, stamps last_update and checks again in 24 hours. A failed
 * fetch keeps last_update, clears old_time and retries in an hour. A boot schedules from the
 * stored time or checks at once when overdue.
 */
package com.aldatix.android.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import stubs.VendorStub;

public class UpdateAlarmReceiverTest extends StubbedApp {

    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3600000.
     */
    private static final long HOUR = 3600000L;

    private SharedPreferences prefs() {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * Makes the shadow package manager report this package at this version. The first test relies
     * on a later install under the same name lowering the version it reports.
     */
    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Sends the broadcast and waits until each receiver that went async has finished it. */
    private void receive(Intent intent) throws Exception {
        // sendBroadcast only queues the intent; idling the main looper delivers it.
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowApplication.Wrapper registered : shadowOf((Application) context).getRegisteredReceivers()) {
            BroadcastReceiver receiver = registered.getBroadcastReceiver();
            // A receiver that called goAsync keeps working after onReceive returns. Waiting on its
            // pending result's future blocks until it calls finish, and a timeout after 15 seconds
            // fails the test.
            if (shadowOf(receiver).wentAsync()) {
                ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
                result.getFuture().get(15, TimeUnit.SECONDS);
            }
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /**
     * Takes the earliest alarm and removes it from the shadow's list, and checks that it would
     * wake UpdateAlarmReceiver. If no alarm is scheduled, alarm is null and the call throws.
     */
    private long nextAlarm() {
        ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(UpdateAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm.triggerAtTime;
    }

    private static void assertAbout(long expected, long actual) {
        // One minute of tolerance covers the gap between the receiver reading the clock and the
        // test reading it; for example, 1000000 against 1030000 passes.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 60000);
    }

    @Test // one older app gets the plain message, two get the count; up-to-date apps don't count
    public void alarmWithOlderCatalogAppsPostsUpdateNotificationAndChecksAgainInADay() throws Exception {
        // With these versions exactly one package is older than the stub catalog, so the
        // single-app message appears. Which one is older follows from the second half, where dict
        // at 6 makes the count two while dict at 7 did not count.
        install("com.example.sample.calc", 2);
        install("com.example.sample.dict", 7);
        receive(new Intent(context, UpdateAlarmReceiver.class));
        Notification n = notifications().get(0);
        assertEquals(context.getString(R.string.msg_notify_update), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // A successful check stamps last_update with the current time.
        assertAbout(System.currentTimeMillis(), prefs().getLong("last_update", 0));
        assertAbout(System.currentTimeMillis() + 24 * HOUR, nextAlarm());

        // Lowers dict from 7 to 6, so it now counts as older too and the text switches to the
        // count form with 2.
        install("com.example.sample.dict", 6);
        receive(new Intent(context, UpdateAlarmReceiver.class));
        // Still one notification, so the second check replaces the first rather than adding
        // another.
        assertEquals(1, notifications().size());
        assertEquals(context.getString(R.string.msg_notify_updatecount, 2),
                notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void failedCatalogFetchRetriesInAnHourKeepingLastUpdate() throws Exception {
        install("com.example.sample.calc", 2);
        // The seeded last_update of 1000 must survive the failure, and the seeded true old_time
        // must come back cleared.
        prefs().edit().putLong("last_update", 1000L).putBoolean("old_time", true).commit();
        // Makes the catalog fetch fail with HTTP 500.
        VendorStub.failWith("/produce/app/data/Android.XML", 500);
        receive(new Intent(context, UpdateAlarmReceiver.class));
        assertTrue(notifications().isEmpty());
        assertEquals(1000L, prefs().getLong("last_update", 0));
        assertFalse(prefs().getBoolean("old_time", true));
        // A failure schedules a retry one hour from now instead of a day.
        assertAbout(System.currentTimeMillis() + HOUR, nextAlarm());
    }

    @Test // 24 h after the last check, 1 h after a clock rollback, and a check at once when overdue
    public void bootReschedulesFromLastCheckOrChecksNowWhenOverdue() throws Exception {
        // Half an hour ago, so the check is not yet overdue at boot.
        long last = System.currentTimeMillis() - HOUR / 2;
        prefs().edit().putLong("last_update", last).commit();
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Exact equality: the alarm is computed from the stored time, last + 24 h, not from the
        // current clock.
        assertEquals(last + 24 * HOUR, nextAlarm());

        // With old_time set, boot schedules last + 1 h instead.
        prefs().edit().putBoolean("old_time", true).commit();
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(last + HOUR, nextAlarm());

        install("com.example.sample.calc", 2);
        // Puts last_update 24.5 hours back and clears old_time, so boot finds the check overdue
        // and runs it at once. The older calc package then produces one notification, and the next
        // alarm lands about a day from now.
        prefs().edit().putLong("last_update", last - 24 * HOUR).putBoolean("old_time", false).commit();
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, notifications().size());
        assertAbout(System.currentTimeMillis() + 24 * HOUR, nextAlarm());
    }

    @Test
    public void clockSetBackSchedulesOneHourRecheck() throws Exception {
        // A last check five hours in the future looks like a clock set back. The receiver resets
        // last_update to now, sets old_time and schedules a one-hour recheck.
        prefs().edit().putLong("last_update", System.currentTimeMillis() + 5 * HOUR).commit();
        receive(new Intent(Intent.ACTION_TIME_CHANGED));
        assertAbout(System.currentTimeMillis() + HOUR, nextAlarm());
        assertAbout(System.currentTimeMillis(), prefs().getLong("last_update", 0));
        assertTrue(prefs().getBoolean("old_time", false));

        receive(new Intent(Intent.ACTION_TIME_CHANGED));
        // nextAlarm already removed the first alarm, so null here means the second time change
        // scheduled nothing, as last_update is no longer ahead of the clock.
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}
