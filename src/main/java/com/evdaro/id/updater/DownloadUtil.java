/*
 * Performs the HTTP side of the update check. checkForUpdate downloads a URL, parseJsonResponse
 * turns the body into a Response with its entries, and handleIntervalChanges copies the server's
 * ttl, retry interval and retry limit into the default SharedPreferences, with the intervals in
 * milliseconds. parseInternetDate turns entry dates into Date objects by trying a fixed list of
 * patterns. getHttpClient hands out clients with 30 s connect and read timeouts, either a new one
 * or a single lazily created shared one. waitForNetwork polls the connectivity manager until a
 * suitable network appears or a time budget runs out.
 */
package com.evdaro.id.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.evdaro.id.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParamBean;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for checking for updates.
 */
public class DownloadUtil {

        /**
         * static variables for network check threshold and poll interval
         * - waits up to NETWORK_WAIT_TIMEOUT ms until we can connect to the network
         * - NETWORK_POLL_INTERVAL must be < TIMEOUT
         */
        public static final int NETWORK_WAIT_TIMEOUT = 25000;
        /**
         * Sleep between polls; with the 25000 ms wait this allows 25 polls.
         */
        public static final int NETWORK_POLL_INTERVAL = 1000;
        /**
         * General static variables
         */
        private static Logger log = Logger.getLogger(DownloadUtil.class);
        public static String TAG = "SprintUpdater";
        /**
         * Connection/Socket timeouts set on the HTTP client parameters.
         */
        public static final int CONNECTION_TIMEOUT = 30 * 1000;
        public static final int SOCKET_READ_TIMEOUT = 30 * 1000;
        /**
         * Created lazily by getHttpClient under the class lock and reused for every shared
         * request.
         */
        private static DefaultHttpClient sHttpClient;
        /**
         * 86,400,000 ms; it is the default update interval and, through DEFAULT_RETRY_INTERVAL,
         * the default retry interval.
         */
        public static final long INTERVAL_24_HOURS = 24 * 60 * 60 * 1000L;
        /**
         * KEY_UPDATE_INTERVAL and KEY_LAST_UPDATE hold the same strings as in Constants, so both
         * classes name the same stored values.
         */
        public static final String KEY_UPDATE_INTERVAL = "update_interval";
        public static final String KEY_LAST_UPDATE = "last_update";
        /**
         * Stored in milliseconds by handleIntervalChanges.
         */
        public static final String KEY_RETRY_INTERVAL = "retry_interval";
        public static final String KEY_MAX_RETRY_COUNT = "max_retry_count";
        public static final long DEFAULT_RETRY_INTERVAL = INTERVAL_24_HOURS;
        public static final int DEFAULT_MAX_RETRY_COUNT = 3;

        /**
         * Checks for updates.
         *
         * @param addr the server address to check
         */
        public static Response checkForUpdate(Context context, String addr) {

                // There are three outcomes: null for a non-200 status, a parsed Response on
                // success, and a Response with error set when any exception is thrown, JSON errors
                // from parsing included.
                Response r = null;

                try {
                        // A null address selects the shared client.
                        DefaultHttpClient client = getHttpClient(context, addr == null);
                        log.v("Opening URL: " + addr);

                        HttpGet get = new HttpGet(addr);
                        HttpResponse response = client.execute(get);
                        // Any status other than 200 returns null without recording an error.
                        if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                                log.e("server says: " + response.getStatusLine());
                                return null;
                        } else {
                                log.d("server says: " + response.getStatusLine());
                        }
                        InputStream is = response.getEntity().getContent();
                        // The reply is read in 4096-byte chunks until read returns -1, so the
                        // whole body is held in memory before it is parsed.
                        byte[] buffer = new byte[4096];
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        int count;

                        while (true) {
                                count = is.read(buffer);
                                if (-1 == count)
                                        break;
                                body.write(buffer, 0, count);
                        }

                        // Parsing throws JSONException if 'response' or its 'entries' array is
                        // missing; the interval update below is then skipped and the catch returns
                        // the error instead.
                        r = parseJsonResponse(body.toString());
                        // This runs after every successful parse, so each good reply rewrites any
                        // stored interval that differs.
                        handleIntervalChanges(context, r.ttl, r.retryInterval, r.maxRetryCount);
                } catch (Exception ex) {
                        log.e("Error", ex);
                        r = new Response();
                        r.error = ex;
                }

                return r;
        }

        /**
         * Builds a Response from the body. The required 'response' object supplies ttl and
         * retryInterval in minutes, each defaulting to 1440 (24 hours), and maxRetryCount, which
         * defaults to 3. Each item of the required 'entries' array becomes an Entry, in array
         * order. An item missing 'package' or 'url' makes the Entry constructor throw, and that
         * fails the whole parse.
         */
        protected static Response parseJsonResponse(String json) throws JSONException {

                Response response = new Response();

                JSONObject msg = new JSONObject(json);
                JSONObject resp = msg.getJSONObject("response");
                // minutes
                response.ttl = resp.optInt("ttl", 24 * 60);
                // optInt also falls back to the default when the value is present but cannot be
                // read as a number.
                response.retryInterval = resp.optInt("retryInterval", 24 * 60);
                response.maxRetryCount = resp.optInt("maxRetryCount", DEFAULT_MAX_RETRY_COUNT);
                JSONArray entries = resp.getJSONArray("entries");

                ArrayList<Entry> list = new ArrayList<Entry>();
                for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        list.add(new Entry(entry));
                }
                response.entries = list;
                return response;
        }

        /**
         * Converts the minute values to milliseconds and writes each stored value only when it has
         * changed; each write is committed synchronously.
         */
        protected static void handleIntervalChanges(Context context, long newTtl, long newRetryInterval, int newMaxRetryCount) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                long interval = sp.getLong(KEY_UPDATE_INTERVAL, INTERVAL_24_HOURS);
                // Example: ttl 1440 gives 1000 * 60 * 1440 = 86,400,000, equal to the 24-hour
                // default, so nothing is written; ttl 60 gives 3,600,000 and is stored. newTtl is
                // a long, so the product is computed in long arithmetic.
                long it = 1000 * 60 * newTtl;
                if (interval != it) {
                        // store the new interval
                        sp.edit().putLong(KEY_UPDATE_INTERVAL, it).commit();
                }

                long retryInterval = sp.getLong(KEY_RETRY_INTERVAL, DEFAULT_RETRY_INTERVAL);
                // Same conversion for the retry interval, whose default is also 24 hours.
                it = 1000 * 60 * newRetryInterval;
                if (retryInterval != it)
                        sp.edit().putLong(KEY_RETRY_INTERVAL, it).commit();

                int maxRetryCount = sp.getInt(KEY_MAX_RETRY_COUNT, DEFAULT_MAX_RETRY_COUNT);

                // A negative count from the server is ignored and the stored value stays; zero is
                // accepted.
                if (newMaxRetryCount >= 0 && newMaxRetryCount != maxRetryCount)
                        sp.edit().putInt(KEY_MAX_RETRY_COUNT, newMaxRetryCount).commit();
        }

        /**
         * parseInternetDate tries these in order and the first pattern that parses wins, so the
         * order matters. Each pattern uses the default locale for day and month names.
         */
        public static final SimpleDateFormat[] RFC_822_DATE_FORMATS = new SimpleDateFormat[] {

                // this doesn't handle E4X dateTime string, should we need that
                // as opposed to RFC-2616
                new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z"),
                new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z"),
                new SimpleDateFormat("EEE, d MMM yyyy HH:mm z"),
                new SimpleDateFormat("EEE, d MMM yyyy HH:mm Z"),

                new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss a z"),
                new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss a Z"),
                new SimpleDateFormat("EEE, d MMM yyyy hh:mm a z"),
                new SimpleDateFormat("EEE, d MMM yyyy hh:mm a Z"),

                // dates with just day of month and not day of week

                new SimpleDateFormat("d MMM yyyy HH:mm z"),
                new SimpleDateFormat("d MMM yyyy HH:mm:ss z")
        };

        /**
         * Parse the given string into a <code>Date</code> object.
         *
         * @param dateString string to parse
         * @return Date object or null if error
         */
        public static Date parseInternetDate(String dateString) {

                Date date = null;
                int i = 0;
                // Each ParseException moves on to the next pattern; if all ten fail, date stays
                // null. An empty string, which Entry passes when 'valid-until' is absent, fails
                // every pattern and yields null.
                while (i < RFC_822_DATE_FORMATS.length) {
                        try {
                                // parse(String) only needs a match starting at the beginning of
                                // the text, so trailing text after a matched date does not cause a
                                // failure.
                                date = RFC_822_DATE_FORMATS[i].parse(dateString);
                                break;
                        } catch (ParseException pe) {
                                i++;
                        }
                }
                return date;
        }

        /**
         * Returns an HTTP client with the connection and socket timeouts set.
         *
         * @param context application context
         * @param shared whether to return the shared client instead of a new one
         * @return the HTTP client
         */
        public static DefaultHttpClient getHttpClient(Context context, boolean shared) {

                DefaultHttpClient result;
                // Non-shared calls build a new client each time, with the same timeouts as the
                // shared one.
                if (!shared) {
                        result = new DefaultHttpClient();

                        HttpConnectionParamBean connPar = new HttpConnectionParamBean(result.getParams());
                        connPar.setSoTimeout(SOCKET_READ_TIMEOUT);
                        connPar.setConnectionTimeout(CONNECTION_TIMEOUT);
                } else {
                        // The null check runs inside the class lock, so concurrent first callers
                        // create only one shared client.
                        synchronized (DownloadUtil.class) {
                                if (sHttpClient == null) {
                                        sHttpClient = new DefaultHttpClient();

                                        HttpConnectionParamBean connPar = new HttpConnectionParamBean(sHttpClient.getParams());
                                        connPar.setSoTimeout(SOCKET_READ_TIMEOUT);
                                        connPar.setConnectionTimeout(CONNECTION_TIMEOUT);
                                }
                        }
                        result = sHttpClient;
                }
                return result;
        }

        /* Waits for network availability with the default timeout and poll interval.
         * If the flag is false, only a mobile network counts as available.
         */
        public static boolean waitForNetwork(Context ctx, boolean wifiOnly) {
                // Uses the 25000 ms budget, polled every 1000 ms.
                return waitForNetwork(ctx, NETWORK_WAIT_TIMEOUT, NETWORK_POLL_INTERVAL, wifiOnly);
        }

        /* Polls the connectivity manager every interval ms until a network is
         * available or the timeout has passed.
         */
        protected static boolean waitForNetwork(Context ctx, int timeout, int interval, boolean wifiOnly) {

                // If no connectivity service is returned, the method returns false at once without
                // waiting.
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {

                        // there is a connection manager
                        for (int i = 0; i < timeout; i += interval) {

                                /* Make sure we are connected, and connected to the correct
                                 * network type.
                                 */
                                NetworkInfo info = cm.getActiveNetworkInfo();
                                // A null active network counts as not connected; the loop sleeps
                                // and polls again.
                                if (info == null) {
                                        log.w("NetworkInfo is null");

                                } else if (info.isAvailable()) {
                                        // With the flag set, any available network type passes.
                                        // Otherwise only a mobile network passes.
                                        if (wifiOnly || info.getType() == ConnectivityManager.TYPE_MOBILE) {
                                                log.i("Network is available");
                                                return true;
                                        } else {
                                                log.w("Network type is not MOBILE");
                                        }
                                } else {
                                        // The network exists but is not available, so only its
                                        // detailed state is logged before the retry.
                                        NetworkInfo.DetailedState ds = info.getDetailedState();
                                        log.i("Network state: " + ds);
                                }
                                // Every failed poll reaches this point. Elapsed time is counted by
                                // adding the interval rather than reading a clock, so slow
                                // connectivity calls make the real wait longer than the timeout.
                                // An interrupt ends the current sleep early and polling continues.
                                log.w("Network is not available");
                                try {
                                        Thread.sleep(interval);
                                } catch (InterruptedException e) {
                                }
                        }

                        // Logged once every poll in the budget has failed, for example after 25
                        // polls with the default 25000 and 1000.
                        log.e("Network not available after " + timeout + " ms");
                }

                // False is also the result when no connectivity service was available.
                return false;
        }
}
