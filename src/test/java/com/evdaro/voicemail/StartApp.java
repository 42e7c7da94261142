/*
 * Walks through the app's start by hand and prints each result in order: the launcher tap, the
 * update alarm that app start set, a run of UpdaterService from that alarm's intent, and the
 * notifications and stored preferences it left. If a notification was posted, it also prints the
 * activity its tap opens and the updater intent that activity starts. It starts no FeedServer, so
 * what the update check finds depends on whatever answers at the feed address.
 */
package com.evdaro.voicemail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.evdaro.id.updater.UpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start (see README): runs the app under Robolectric as a phone would and prints what comes
 * back at each step. It asserts nothing and is left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = open(launch);
        System.out.println("launcher tapped, started: " + shadowOf(launcher).getNextStartedActivity());

        // getNextScheduledAlarm takes the alarm off Robolectric's list, unlike
        // peekNextScheduledAlarm; this run needs it only once.
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        System.out.println("update alarm: every " + alarm.interval + " ms");
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        UpdaterService service = Robolectric.buildService(UpdaterService.class, alarmIntent).create().startCommand(0, 1).get();
        // Waits up to 600 polls of 100 ms for the service to stop itself; the printout below shows
        // whether it did.
        for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        System.out.println("update check done, service stopped itself: " + shadowOf(service).isStoppedBySelf());

        Notification shown = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | flags 0x" + Integer.toHexString(n.flags));
            // Keeps the last notification listed, which is the one whose tap is followed below.
            shown = n;
        }
        System.out.println("stored preferences: " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
        if (shown == null) {
            return;
        }

        // The saved intent of the content PendingIntent is what a tap would send.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Activity config = open(tap);
        Intent updater = shadowOf(config).getNextStartedActivity();
        System.out.println("notification tapped, updater intent: " + updater.getAction() + " data " + updater.getData());
        Bundle extras = updater.getExtras();
        for (String key : extras.keySet()) {
            System.out.println("  extra " + key + " = " + extras.get(key));
        }
    }

    /** Starts the activity that an intent names, as the system would on a tap. */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Requires the intent to name an explicit component; the class is loaded by that name and
        // must be an Activity subclass.
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup().get();
    }
}
