/*
 * Follows ConfigurationActivity through one hand-off. Opened with the no-prompt extra, it clears
 * the posted notifications and starts the updater with the upgrade-check action, the feed address
 * and that same extra. When the updater answers canceled, it shows a toast, returns RESULT_OK to
 * its own caller and finishes. The post-update intent it put in that request opens
 * ConfigurationActivity again, and that second instance just finishes.
 */
package com.evdaro.id.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    @Test
    public void handsOffToUpdaterAndClosesOnItsAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification first, so the size check below can show that opening the activity
        // removed it.
        nm.notify(0, new Notification());

        Intent open = new Intent(app, ConfigurationActivity.class).putExtra(ConfigurationActivity.EXTRA_NO_PROMPT, true);
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class, open).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(0, shadowOf(nm).size());

        Intent updater = shadow.getNextStartedActivity();
        assertEquals(ConfigurationActivity.ACTION_UPGRADE_CHECK, updater.getAction());
        // The data carries the same feed path that UpdaterServiceTest sees the service request.
        assertEquals(Uri.parse("http://localhost:18080/robolectric/robolectric_alr1.240830.041/latest.json"), updater.getData());
        assertTrue(updater.getBooleanExtra(ConfigurationActivity.EXTRA_NO_PROMPT, false));

        // Delivers the updater's canceled answer, with no result intent, back to the activity.
        shadow.receiveResult(updater, Activity.RESULT_CANCELED, null);
        assertEquals("Update of Voice Mail canceled", ShadowToast.getTextOfLatestToast());
        // The activity still reports RESULT_OK to whoever opened it, although the update was
        // canceled.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(activity.isFinishing());

        // The updater sends the post-update intent back when done; the manifest routes it here.
        Intent done = updater.getParcelableExtra(ConfigurationActivity.EXTRA_POST_UPDATE_ACTION);
        assertEquals(ConfigurationActivity.class.getName(),
                app.getPackageManager().resolveActivity(done, 0).activityInfo.name);
        ConfigurationActivity closing = Robolectric.buildActivity(ConfigurationActivity.class, done).setup().get();
        // Opened with the post-update intent, the activity finishes at once and starts no further
        // updater.
        assertTrue(closing.isFinishing());
        assertNull(shadowOf(closing).getNextStartedActivity());
    }
}
