/*
 * Runs UpdaterService the way its alarm would, from the intent saved in the alarm that app start
 * scheduled, and checks the outcome. A forced feed entry leads to one notification the user can't
 * clear and to a stored update interval. Failed fetches post nothing. Scheduling again keeps an
 * existing alarm, while unscheduling removes it. The service ends by stopping itself, so
 * runDueAlarm waits for that before the checks run.
 */
package com.evdaro.id.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UpdaterServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric makes a new test instance and application for each test, so these fields always
     * start from fresh state.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Starts UpdaterService with the intent of the alarm that app start set, and waits for it to stop itself. */
    private void runDueAlarm() throws InterruptedException {
        // peek leaves the alarm scheduled, so later calls in the same test reuse it.
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        UpdaterService service = Robolectric.buildService(UpdaterService.class,
                shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1).get();
        // Polls every 50 ms, for up to 200 rounds.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue("the service stops itself", shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void alarmChecksFeedAndPostsUnclearableNotificationForForcedUpdate() throws Exception {
        try (FeedServer server = new FeedServer(200, FeedServer.feed(
                "{\"package\":\"com.evdaro.other\",\"url\":\"http://u/o.apk\",\"version-code\":3,\"force\":true}"))) {
            runDueAlarm();
            assertEquals("/robolectric/robolectric_alr1.240830.041/latest.json", server.lastPath);
        }
        runDueAlarm(); // a second start within the day checks nothing, and still stops
        List<Notification> posted = notifications.getAllNotifications();
        // One notification after two runs: the second run added none.
        assertEquals(1, posted.size());
        assertTrue((posted.get(0).flags & Notification.FLAG_NO_CLEAR) != 0);
        // The feed's ttl of 60 minutes is stored as 3,600,000 ms.
        assertEquals(60 * 60 * 1000L, prefs.getLong(Constants.KEY_UPDATE_INTERVAL, 0));
    }

    @Test
    public void failedCheckPostsNothingAndStillStops() throws Exception {
        String entry = "{\"package\":\"com.evdaro.other\",\"url\":\"http://u/o.apk\"}";
        String[][] answers = {{"404", FeedServer.feed(entry)}, {"200", "<html>not the feed</html>"}};
        for (String[] answer : answers) {
            // Clears preferences so the once-a-day limit from the previous round doesn't skip this
            // round's fetch.
            prefs.edit().clear().commit();
            try (FeedServer server = new FeedServer(Integer.parseInt(answer[0]), answer[1])) {
                runDueAlarm();
            }
            assertEquals(answer[0], 0, notifications.size());
        }
    }

    @Test
    public void unscheduleCancelsAlarmAndLaterScheduleAddsNone() {
        ScheduledAlarm runNow = alarms.peekNextScheduledAlarm();
        UpdaterService.schedule(app, false);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Scheduling again leaves the single existing alarm at its original trigger time, instead
        // of adding or moving one.
        assertEquals(runNow.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime);

        UpdaterService.unschedule(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
