/*
 * Runs an update check on its own thread. The constructor loads updater.properties from the app's
 * assets, and run() builds a device-specific JSON URL, downloads and parses it through
 * DownloadUtil.checkForUpdate, then passes each entry that Response.getEligibleEntries accepts to
 * the UpdateHandler. onFinished is called at the end of run, after the success, failure or
 * no-network branch has finished. Logger.initialize must be called before this class logs
 * anything, because the Logger throws otherwise.
 */
package com.evdaro.id.updater;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.evdaro.id.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * This class checks for updates on the given context.
 */
public class CheckForUpdateThread extends Thread {

        private Logger log = Logger.getLogger(CheckForUpdateThread.class);
        UpdateHandler tHandler;
        Context tCtx;
        Properties props;

        /**
         * Callback supplied by the caller; both methods are called from whichever thread executes
         * run().
         */
        public interface UpdateHandler {

                public void execute(String packageName, String version, boolean forced);

                public void onFinished();
        }

        public CheckForUpdateThread(UpdateHandler handler, Context ctx) {
                tHandler = handler;
                tCtx = ctx;
                // The properties load here, on the constructing thread, so they are ready before
                // run() reads them.
                init();
        }

        @Override
        public void run() {

                log.d("checking for " + tCtx.getString(tCtx.getApplicationInfo().labelRes) + " update...");

                // Only a true result from this call lets the download go ahead; false goes to the
                // no-network branch.
                boolean networkAvailable =
                        Util.waitForNetwork(tCtx, 60000L);
                if (networkAvailable) {

                        // Build the update URL from the device manufacturer, model and build id
                        String url = props.getProperty("update.base.url");
                        String jsonName = props.getProperty("json.name", "latest.json");
                        // For example, manufacturer Foo, model Bar and build id K1 give
                        // <base>/Foo/Bar_K1/latest.json, which is lowercased below to
                        // <base>/foo/bar_k1/latest.json, base included.
                        url += "/" + Build.MANUFACTURER + "/" + Build.MODEL + "_" + Build.ID + "/" + jsonName;
                        log.v("Update URL: " + url.toLowerCase());
                        Response r = DownloadUtil.checkForUpdate(tCtx, url.toLowerCase());
                        // checkForUpdate returns null for a non-200 status and a Response with
                        // error set for any exception, so both cases fall to the failure branch.
                        if (r != null && r.error == null) {

                                // getEligibleEntries also fills the forced list that isForced
                                // reads, so it must run before the isForced calls in the loop.
                                List<Entry> list = r.getEligibleEntries(tCtx.getPackageManager());

                                if (list.size() > 0) {
                                        log.i("Updates available: " + list.size());
                                        for (Entry e : list) {
                                                tHandler.execute(e.packageName, e.versionName, r.isForced(e));
                                                log.v("package=" + e.packageName + ";version=" + e.versionName + ";versionCode=" + e.versionCode);
                                        }
                                } else {
                                        log.i("No updates available");
                                }
                        } else {
                                String message = "unable to connect";
                                if (r != null && r.error != null) {
                                        message = r.error.getLocalizedMessage();
                                }
                                // The detailed reason is logged only at verbose level; the
                                // error-level line stays generic.
                                log.v("update check failed: " + message);
                                log.e("update check failed");
                        }
                } else {
                        log.i("Could not complete the update check for " + tCtx.getString(tCtx.getApplicationInfo().labelRes) + ". Network Unavailable");
                }

                tHandler.onFinished();
        }

        private void init() {

                // props is created before the asset is opened, so if opening or loading fails it
                // stays a non-null Properties that may be empty, and getProperty then returns null
                // for any key it lacks.
                if (props == null) {
                        try {
                                props = new Properties();
                                Resources resources = tCtx.getResources();
                                InputStream inputStream = resources.getAssets().open("updater.properties");
                                try {
                                        props.load(inputStream);
                                } finally {
                                        inputStream.close();
                                }
                                log.v("Loaded the updater properties for package: " + tCtx.getPackageName());
                        } catch (IOException e) {
                                log.e("Failed to load the updater properties", e);
                        }
                }
        }
}
