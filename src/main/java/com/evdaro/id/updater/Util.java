package com.evdaro.id.updater;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.evdaro.id.logger.Logger;

/**
 * Utility functions for update check
 * 
 */
public class Util {

    private static Logger log = Logger.getLogger(Util.class);

    /** ms for last update check */
    private static final String LAST_UPDATE = "last_update";

    /** ms for 1 day */
    private static final long ONE_DAY_MS = 60 * 60 * 24 * 1000;

    /**
     * Returns true at most once per day, stamping the time whenever it does. The stamp therefore
     * marks when a check was allowed, not when one succeeded. With no stamp stored, the default 0
     * makes the first call true.
     */
    public static boolean checkForUpdate(Context ctx) {
        boolean ret = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        long last_update_ms = sp.getLong(LAST_UPDATE, 0l);

        // If the clock is set back, the difference goes negative and checks are skipped until the
        // clock passes the stamp plus one day.
        if ((System.currentTimeMillis() - last_update_ms) < ONE_DAY_MS) {

            // last check was less than 1 day ago

            log.i("skipping the update check since it already ran recently");
            ret = false;

        } else {
            sp.edit().putLong(LAST_UPDATE, System.currentTimeMillis()).commit();
        }

        return ret;
    }
    
    /**
     * Wait for the network to become available.
     * 
     * @param context 
     * 			the context for the Activity or Service to query 
     * @param delayMs
     * 			the maximum time in milliseconds to wait for the network
     * @return
     * 			returns true if the network is available.
     */
    public static boolean waitForNetwork(Context context, long delayMs) {
    	log.d("Checking for network availability");
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	long end = System.currentTimeMillis() + delayMs;
        // Ends when the network is up, the deadline passes, or the Activity is finishing. Any
        // other context ends only on the first two.
        while ((!(context instanceof Activity) || !((Activity) context).isFinishing())) {
            NetworkInfo ni = connMgr.getActiveNetworkInfo();

        	if (ni != null && ni.isAvailable()) {
                log.d("Network is available");
        		return true;
        	}else if (delayMs > 1000) {
        		log.w("Network not available -- waiting...");
        		SystemClock.sleep(1000);	
        	}
        	// This runs after at least one poll, so delayMs of 0 still queries once.
        	if (end <= System.currentTimeMillis()) break;
        }
        log.d("Network is not available");
        return false;
    }

    
}
