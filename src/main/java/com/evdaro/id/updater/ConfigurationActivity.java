/*
 * Hands the update check to the activity that handles ACTION_UPGRADE_CHECK. The intent carries a
 * lowercased device-specific JSON URL, a dialog title, the no-prompt flag and a post-update intent
 * with ACTION_UPDATE_COMPLETED and this package name. onCreate loads the shared updater properties
 * and reads the widget id and flag from the extras. If the launch is that post-update intent for
 * this package, it just closes; otherwise it clears notification 0 and starts the updater for a
 * result. configDone stores RESULT_OK with the widget id, and it runs before each finish call.
 */
package com.evdaro.id.updater;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.evdaro.id.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class calls the updater with the given intent filter to perform the update check.
 */

public class ConfigurationActivity extends Activity {

        /* The intent action for the upgrade intent */
        public static final String ACTION_UPGRADE_CHECK = "com.evdaro.action.UPGRADE_CHECK";
        /* The intent extra for the title to use in the alert dialog */
        public static final String EXTRA_ALT_TITLE = "com.evdaro.ce.updater.EXTRA_ALT_TITLE";
        /* Flag if the app calling the updater has disabled the prompt */
        public static final String EXTRA_NO_PROMPT = "com.evdaro.ce.updater.EXTRA_NO_PROMPT";
        /**
         * Key under which the post-update intent is handed to the updater.
         */
        public static final String EXTRA_POST_UPDATE_ACTION = "com.evdaro.ce.updater.EXTRA_POST_UPDATE_ACTION";
        /**
         * Unprefixed key; onCreate reads it back from the post-update intent to check that the
         * callback is meant for this package.
         */
        public static final String EXTRA_PACKAGE_NAME = "EXTRA_PACKAGE_NAME";
        /**
         * Action of the post-update intent; onCreate compares against it to recognise the callback
         * launch.
         */
        private static final String ACTION_UPDATE_COMPLETED = "com.evdaro.id.updater.ACTION_UPDATE_COMPLETED";
        private Logger log = Logger.getLogger(ConfigurationActivity.class);
        /**
         * Stays -1 when the launch has no extras; with extras but no widget id it becomes
         * AppWidgetManager.INVALID_APPWIDGET_ID.
         */
        private int mAppWidgetId = -1;
        private boolean mNoPrompt = false;
        /**
         * Static, so the properties load once per process and every instance shares them; init
         * tries again only while this is still null.
         */
        private static Properties props;

        @Override
        public void onCreate(Bundle saveBundle) {
                super.onCreate(saveBundle);

                // Must run before invokeUpdater, which reads props.
                init();

                Intent intent = getIntent();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                        mAppWidgetId = extras.getInt(
                                AppWidgetManager.EXTRA_APPWIDGET_ID,
                                AppWidgetManager.INVALID_APPWIDGET_ID);
                        // Forwarded unchanged to the updater in invokeUpdater.
                        mNoPrompt = extras.getBoolean(EXTRA_NO_PROMPT, false);
                }

                /*
                 * * Check to see if this is the post-update callback for this package
                 */
                if (ACTION_UPDATE_COMPLETED.equals(getIntent().getAction()) &&
                        getIntent().getStringExtra(EXTRA_PACKAGE_NAME).equals(getPackageName())) {
                        // The callback launch only sets the result and closes, so no new check is
                        // started from it.
                        configDone();
                        finish();
                } else {

                        /* Cancel any notifications that may have come before the settings app started up. */
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        // Cancels this app's notification with id 0.
                        mNotificationManager.cancel(0);

                        // Android requires window features to be requested before any content is
                        // added to the window.
                        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  // indeterminate progress indicator

                        invokeUpdater();
                }
        }

        private void init() {

                // props is assigned only after the asset opens, so a missing asset leaves it null
                // and the next onCreate tries again; if load throws, props may keep the keys read
                // before the failure.
                if (props == null) {
                        try {
                                Resources resources = getResources();
                                InputStream inputStream = resources.getAssets().open("updater.properties");
                                props = new Properties();
                                try {
                                        props.load(inputStream);
                                } finally {
                                        inputStream.close();
                                }
                                log.d("Loaded the updater properties for package: " + getPackageName());
                        } catch (IOException e) {
                                log.e("Failed to load the updater properties for package: " + getPackageName(), e);
                        }
                }
        }

        private void invokeUpdater() {

                // If init left props null, getProperty throws NullPointerException below, and the
                // RuntimeException catch then closes the activity.
                try {
                        log.d("INVOKING UPDATER...");
                        Intent i = new Intent(ACTION_UPGRADE_CHECK);

                        // Build the update URL from the device manufacturer, model and build id
                        String url = props.getProperty("update.base.url");
                        String jsonName = props.getProperty("json.name", "latest.json");
                        // Same URL layout as the update thread:
                        // <base>/<manufacturer>/<model>_<build id>/<json name>, with the whole
                        // string lowercased.
                        i.setData(Uri.parse((url + "/" + Build.MANUFACTURER + "/" + Build.MODEL + "_" + Build.ID + "/" + jsonName).toLowerCase()));

                        i.putExtra(EXTRA_ALT_TITLE, "Performing update check for " + getString(this.getApplicationInfo().labelRes));
                        i.putExtra(EXTRA_NO_PROMPT, mNoPrompt);

                        Intent postUpdateAction = new Intent(ACTION_UPDATE_COMPLETED);
                        postUpdateAction.addCategory(Intent.CATEGORY_DEFAULT);
                        // With FLAG_ACTIVITY_CLEAR_TOP, if this activity is already on the task
                        // stack when the intent starts, the activities above it are cleared and it
                        // receives the intent.
                        postUpdateAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        postUpdateAction.putExtra(EXTRA_PACKAGE_NAME, getPackageName());
                        i.putExtra(EXTRA_POST_UPDATE_ACTION, postUpdateAction);

                        startActivityForResult(i, 0);
                        // The result is set right after launching, so the caller already sees
                        // RESULT_OK while the updater runs; the activity stays open until
                        // onActivityResult.
                        configDone();
                } catch (RuntimeException e) {
                        // For example, ActivityNotFoundException when nothing handles
                        // ACTION_UPGRADE_CHECK. The activity then closes without launching the
                        // updater.
                        log.e("Exception: ", e);
                        configDone();
                        finish();
                }
        }

        /* handler for the updater's result */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);

                String message = null;

                // requestCode is not checked because request 0 is the only one started here.
                // RESULT_CANCELED gets a message naming the app, and every other code falls to the
                // default branch.
                switch (resultCode) {
                        case Activity.RESULT_CANCELED:
                                message = "Update of " + getString(this.getApplicationInfo().labelRes) + " canceled";
                                break;
                        default:
                                message = "This should never happen";
                                break;
                }

                /*
                 * * Present result on the screen
                 */
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                // configDone sets RESULT_OK again, so the returned result does not reflect a
                // canceled update.
                configDone();
                finish();

        }

        private void configDone() {
                Intent resultValue = new Intent();
                // Either -1 or the id from the launch extras, returned so the widget host can
                // match the result to its widget.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
        }
}
