package com.evdaro.id.updater;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evdaro.id.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a reponse from the check update server.
 */
public class Response {

        private Logger log = Logger.getLogger(Response.class);
        /**
         * Null until getEligibleEntries runs, and rebuilt on each call.
         */
        List<Entry> forcedEntries;
        List<Entry> entries;
        int retryInterval;
        int maxRetryCount;
        int ttl;
        Throwable error;

        /**
         * Gets a list of entries eligible for update.
         *
         * @param pm package manager for determining update eligibility
         * @return list of eligible entries
         */
        public List<Entry> getEligibleEntries(PackageManager pm) {

                ArrayList<Entry> eligibleList = new ArrayList<Entry>();
                forcedEntries = new ArrayList<Entry>();

                // Forced entries skip the expiry check.
                for (Entry entry : entries) {

                        if (entry.force){
                                try {
                                        PackageInfo info = pm.getPackageInfo(entry.packageName, 0);
                                        // Only an exact version match drops a forced entry. An
                                        // older or newer installed version keeps it, and so does a
                                        // package that is not installed.
                                        if (info.versionCode == entry.versionCode){
                                            // if the versions match, don't add to eligible list
                                                continue;
                                        }
                                } catch (PackageManager.NameNotFoundException e) {
                                        // we didn't find the package INSTALLED
                                        // on the system, we just install this
                                        // one... no matter the version?
                                        // Odd. We shouldn't get to this point.
                                        log.e("Odd. Could not find the package we are trying to update: " + entry.packageName, e);
                                }
                                eligibleList.add(entry);
                                forcedEntries.add(entry);
                                log.d("eligible (force=true): " + entry.packageName);
                        } else {
                                // two rules, 1) if validUntil is defined and in the past skip
                                // 2) otherwise, if the package is installed, but the version
                                //    that is installed is older, install, otherwise skip
                                if (entry.validUntil != null && entry.validUntil.getTime() < System.currentTimeMillis()) {
                                        log.d("skipping (expired): " + entry.packageName);
                                        continue;
                                }
                                if (entry.packageName != null) {
                                        try {
                                                PackageInfo info = pm.getPackageInfo(entry.packageName, 0);
                                                // A strictly lower installed version code is
                                                // eligible; an equal or higher one is skipped.
                                                if (info.versionCode < entry.versionCode) {
                                                        eligibleList.add(entry);
                                                        log.d("eligible (older version installed): " + entry.packageName);
                                                } else {
                                                        log.d("skipping (same or newer version installed): " + entry.packageName + ";versionCode(installed)=" + info.versionCode + ";versionCode(new)=" + entry.versionCode);
                                                        continue;
                                                }
                                        } catch (PackageManager.NameNotFoundException e) {
                                                // we didn't find the package INSTALLED
                                                // on the system, we just install this
                                                // one... no matter the version?
                                                eligibleList.add(entry);
                                                log.d("eligible (not yet installed): " + entry.packageName);
                                        }
                                } else {
                                        // no package name, so add it to the install
                                        // list just in case it has something important
                                        eligibleList.add(entry);
                                        log.d("eligible (no info: need to download): " + entry.packageName);
                                }
                        }
                }

                return eligibleList;
        }

        /**
         * Entry does not override equals, so this matches by identity. Pass an object from the
         * list getEligibleEntries returned, and call that method first.
         */
        public boolean isForced(Entry entry){
                return forcedEntries.contains(entry);
        }
}
