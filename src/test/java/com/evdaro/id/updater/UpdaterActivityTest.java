/*
 * Drives UpdateCheckActivity against a FeedServer holding one entry and checks the dialog it
 * raises. A forced entry shows only the install button, which opens ConfigurationActivity with the
 * no-prompt extra. An optional entry also shows the skip button.
 */
package com.evdaro.id.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdaterActivityTest {

    /** Opens the example activity against a feed with one entry and returns the prompt it shows. */
    private AlertDialog prompt(String entry) throws Exception {
        try (FeedServer server = new FeedServer(200, FeedServer.feed(entry))) {
            Robolectric.buildActivity(UpdateCheckActivity.class).setup();
            // The check runs on CheckForUpdateThread, and its answer only appears once the main
            // looper runs. So this idles the looper after each 50 ms sleep, for up to 200 rounds,
            // until a dialog shows.
            for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // The server is already closed at this point; if no dialog arrived in time, the assertion
        // below fails.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Voice Mail update", shadowOf(dialog).getTitle());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        return dialog;
    }

    @Test
    public void forcedUpdateOffersOnlyInstallWhichOpensConfigurationWithoutPrompt() throws Exception {
        AlertDialog dialog = prompt("{\"package\":\"com.evdaro.other\",\"url\":\"http://u/o.apk\",\"version-code\":3,\"force\":true}");
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main thread before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(dialog.getOwnerActivity()).getNextStartedActivity();
        assertEquals(ConfigurationActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra(ConfigurationActivity.EXTRA_NO_PROMPT, false));
    }

    @Test
    public void optionalUpdateOffersInstallAndSkip() throws Exception {
        AlertDialog dialog = prompt("{\"package\":\"com.evdaro.voicemail\",\"url\":\"http://u/v.apk\",\"version-code\":2}");
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
