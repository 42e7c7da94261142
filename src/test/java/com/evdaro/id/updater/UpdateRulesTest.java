/*
 * Checks the update rules without a real network: which feed entries Response keeps for the
 * installed apps, how parseJsonResponse fills defaults and rejects entries, how
 * handleIntervalChanges stores minutes as milliseconds, and that Util.checkForUpdate grants one
 * check and refuses the next. Robolectric gives each test fresh preferences, so the once-a-day
 * test starts out allowed.
 */
package com.evdaro.id.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Entry entry(String packageName, int versionCode, boolean force, Date validUntil) {
        Entry e = new Entry();
        e.packageName = packageName;
        e.versionCode = versionCode;
        e.force = force;
        e.validUntil = validUntil;
        return e;
    }

    @Test
    public void eligibilityFollowsInstalledVersionExpiryAndForce() {
        // The app itself is installed with versionCode 1 (the manifest's).
        String self = app.getPackageName();
        // One minute in the past, so any validUntil set to it has already expired.
        Date past = new Date(System.currentTimeMillis() - 60000);
        Entry newer = entry(self, 2, false, null);
        Entry same = entry(self, 1, false, null);
        Entry notInstalled = entry("com.evdaro.other", 1, false, null);
        Entry expired = entry("com.evdaro.other", 1, false, past);
        Entry forcedOlder = entry(self, 0, true, past);
        Entry forcedSame = entry(self, 1, true, null);
        Response r = new Response();
        r.entries = Arrays.asList(newer, same, notInstalled, expired, forcedOlder, forcedSame);

        // Results stay in feed order. newer (2 over the installed 1) is kept, and so is
        // notInstalled, whose package is absent. forcedOlder is kept although its version is below
        // 1 and its date is past. forcedSame at version 1, same and expired are all dropped.
        assertEquals(Arrays.asList(newer, notInstalled, forcedOlder), r.getEligibleEntries(app.getPackageManager()));
        assertTrue(r.isForced(forcedOlder));
        assertFalse(r.isForced(newer));
    }

    @Test
    public void feedParsingDefaultsRequiredFieldsAndDates() throws Exception {
        Response r = DownloadUtil.parseJsonResponse("{\"response\":{\"entries\":[{\"package\":\"p\",\"url\":\"u\","
                + "\"valid-until\":\"Tue, 1 Jan 2030 00:00:00 GMT\"}]}}");
        // With no ttl or retry interval in the feed, both default to 24 * 60 minutes, a day, and
        // the retry count defaults to 3.
        assertEquals(24 * 60, r.ttl);
        assertEquals(24 * 60, r.retryInterval);
        assertEquals(3, r.maxRetryCount);
        assertEquals(1893456000000L, r.entries.get(0).validUntil.getTime());
        // An unparseable date yields null rather than an exception.
        assertNull(DownloadUtil.parseInternetDate("next Tuesday"));

        // An entry that lacks either package or url makes the whole parse throw JSONException.
        for (String broken : new String[] {"{\"url\":\"u\"}", "{\"package\":\"p\"}"}) {
            try {
                DownloadUtil.parseJsonResponse("{\"response\":{\"entries\":[" + broken + "]}}");
                fail(broken);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void intervalsAreStoredInMillisecondsAndNegativeRetryCountIsIgnored() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        DownloadUtil.handleIntervalChanges(app, 60, 30, 5);
        // 60 minutes is stored as 3,600,000 ms and 30 minutes as 1,800,000 ms. This second call
        // rewrites the intervals, but its -1 retry count leaves the stored 5 in place.
        DownloadUtil.handleIntervalChanges(app, 60, 30, -1);
        assertEquals(3600000L, sp.getLong(DownloadUtil.KEY_UPDATE_INTERVAL, 0));
        assertEquals(1800000L, sp.getLong(DownloadUtil.KEY_RETRY_INTERVAL, 0));
        assertEquals(5, sp.getInt(DownloadUtil.KEY_MAX_RETRY_COUNT, 0));
    }

    @Test
    public void checkIsAllowedOnceADay() {
        assertTrue(Util.checkForUpdate(app));
        assertFalse(Util.checkForUpdate(app));
    }
}
