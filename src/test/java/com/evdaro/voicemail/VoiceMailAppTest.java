/*
 * Checks two effects of the app itself. Its launcher activity places a call to the voicemail: URI
 * and finishes. Application start, which Robolectric runs before each test, sets the Logger tag
 * and schedules exactly one day-interval alarm aimed at UpdaterService.
 */
package com.evdaro.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evdaro.id.logger.Logger;
import com.evdaro.id.updater.UpdaterService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class VoiceMailAppTest {

    @Test
    public void launcherCallsVoicemailAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the manifest's launch intent rather than named here.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup().get();

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("voicemail:"), call.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startInitializesLoggerAndSchedulesDailyUpdateCheck() {
        Application app = RuntimeEnvironment.getApplication();
        // Set by app start alone; LoggerTest's tags are built on this root.
        assertEquals("VoiceMail", Logger.getTag());

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The alarm repeats at AlarmManager.INTERVAL_DAY, and its saved PendingIntent targets
        // UpdaterService, the same intent UpdaterServiceTest replays.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).interval);
        assertEquals(UpdaterService.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
    }
}
