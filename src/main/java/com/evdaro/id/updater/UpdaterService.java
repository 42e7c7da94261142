/*
 * A background service that runs a periodic update check and reports a found update as a
 * status-bar notification. A repeating RTC alarm from schedule starts it through one shared
 * PendingIntent, and unschedule cancels that alarm. Each start first passes the once-a-day gate in
 * Util.checkForUpdate. It then runs CheckForUpdateThread with a handler that posts the
 * notification, and the handler stops the service with the saved start id in onFinished. The
 * properties asset is loaded once into static state shared by every instance.
 */
package com.evdaro.id.updater;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.evdaro.id.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
* Run on an interval basis to check for updates
*/
public class UpdaterService extends Service {

   private static Logger log = Logger.getLogger(UpdaterService.class);

   /**
    * Process-wide. If opening the asset fails it stays null and the next onCreate tries again. If
    * load fails after assignment it stays non-null and is not reloaded.
    */
   private static Properties props;
   
   /**
    * Process-wide flag, so a schedule call without runNow registers the alarm only once per
    * process; unschedule does not reset it.
    */
   private static boolean scheduled = false;

   /**
    * The most recent start id. stopSelf(startId) stops the service only if no newer start has
    * arrived since.
    */
   private int startId = 0;

   @Override
   public IBinder onBind(Intent intent) {
       // Binding is not supported; the service is only started by the alarm intent.
       return null;
   }
   
   @Override
   public void onCreate() {
       super.onCreate();
       init();
   }

   @Override
   public void onStart(Intent intent, int startId) {
       super.onStart(intent, startId);       
       this.startId = startId;
       
       handleCommand();
   }

   private void handleCommand() {        
       // The check also stamps the current time, so a second start within a day spawns no thread
       // and stops at once.
       if (Util.checkForUpdate(this) ) { // sanity check
           new CheckForUpdateThread(new UpdateThreadHandler(), this).start();
       } else {
           stopSelf(startId);
       }
   }


   /**
    * Schedule the check for update alarm
    */
   public static void schedule(Context context, boolean runNow) {

       // Interval in ms from the default preferences, defaulting to one day.
       long interval = PreferenceManager.getDefaultSharedPreferences(context).getLong("update_interval", 
                                     AlarmManager.INTERVAL_DAY);

       AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
       PendingIntent scheduleIntent = getScheduledIntent(context);

       if (runNow) {
           // Fires at once and then every interval. It replaces any alarm already set with an
           // equal PendingIntent.
           alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                   interval, scheduleIntent);
           scheduled = true;
           log.d("Scheduled the UpdateService alarm, with RUN_NOW");
       } else if (!scheduled) {
           // The first run comes one interval from now.
           alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval,
                   interval, scheduleIntent);
           scheduled = true;
           log.d("Scheduled the UpdateService alarm");
       }
       // With the default day interval: 86,400,000 ms / 60,000 = 1440 mins.
       log.d("scheduled the updater for every " + (interval / (60 * 1000)) + " mins.");
   }

   /**
    * Unschedule the check for update alarm
    */
   public static void unschedule(Context context) {
       // Built the same way as in schedule so the cancel matches the registered alarm.
       PendingIntent scheduleIntent = getScheduledIntent(context);

       AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
       alarmManager.cancel(scheduleIntent);

       log.d("Unscheduled the UpdateService alarm");
   }

   private static PendingIntent getScheduledIntent(Context context) {
       Intent updateServiceIntent = new Intent(context, UpdaterService.class);
       // Same component and request code 0 each time, so schedule and unschedule refer to one
       // PendingIntent.
       return PendingIntent.getService(context, 0, updateServiceIntent, 0);
   }

   private void init() {
       if (props == null) {
           try {
               Resources r = getResources();
               AssetManager assetManager = r.getAssets();
               InputStream inputStream = assetManager.open("updater.properties");
               props = new Properties();
               try {
                   props.load(inputStream);
               } finally {
                   // The finally block closes the stream even when load throws.
                   inputStream.close();
               }
               log.d("Loaded the updater properties for package: " + getPackageName());
           } catch (IOException e) {
               log.e("Failed to load the updater properties for package: " + getPackageName(), e);
           }
       }
   }

   /** this happens on a different thread */
   public class UpdateThreadHandler implements CheckForUpdateThread.UpdateHandler {
       public void execute(String packageName, String versionName, boolean force) {

           // Shown briefly in the status bar when the notification arrives.
           String tickerText = "Update available for "
                   + getString(getApplicationInfo().labelRes);

           NotificationManager mNotificationManager;
           mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

           int icon = R.drawable.update_avail_icon;
           long when = System.currentTimeMillis();
           Notification notification = new Notification(icon, tickerText, when);

           Intent configIntent = new Intent(UpdaterService.this, ConfigurationActivity.class);
           // A forced update asks ConfigurationActivity to skip its prompt.
           configIntent.putExtra("com.evdaro.ce.updater.EXTRA_NO_PROMPT", force);
           // Required because the activity is started from a service context, not from an activity
           // task.
           configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

           // Cancel the earlier pending intent, so the tap carries this update's no-prompt flag.
           PendingIntent pend = PendingIntent.getActivity(UpdaterService.this, 0, configIntent,
                   PendingIntent.FLAG_CANCEL_CURRENT);

           // allow sound as default
           notification.defaults |= Notification.DEFAULT_SOUND;

           notification.setLatestEventInfo(UpdaterService.this, getString(getApplicationInfo().labelRes), 
        		   "Update is available", pend);

           if (force) {
               // don't allow to clear if update is forced
               notification.flags |= Notification.FLAG_NO_CLEAR;
           }

           // Id 0 makes each new notification replace the previous one, and it is the id
           // UpdaterActivity cancels.
           mNotificationManager.notify(0, notification);

       }

       public void onFinished() {
           // Called when the check thread ends, so the service stops whether or not an update was
           // found.
           stopSelf(startId);
       }
   }

}
