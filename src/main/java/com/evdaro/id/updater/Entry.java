package com.evdaro.id.updater;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry in the JSON response from the update check server
 */
public class Entry {

        String packageName;
        String versionName;
        int versionCode;
        String url;
        Date validUntil;
        boolean force;

        /**
         * Empty constructor
         */
        public Entry() {
                // construct an empty instance
        }

        /**
         * Constructs an Entry object from json data
         *
         * @param json entry in json form
         */
        public Entry(JSONObject json) throws JSONException {
                // package and url are required. A missing one throws and fails the whole response
                // parse.
                packageName = json.getString("package");
                url = json.getString("url");
                force = json.optBoolean("force", false);
                // Absent version fields become 0 and the empty string.
                versionCode = json.optInt("version-code");
                versionName = json.optString("version-name");
                // optString returns an empty string rather than null when the key is absent, and
                // parseInternetDate turns that into a null validUntil.
                String validUntilString = json.optString("valid-until");
                if (validUntilString != null)
                        validUntil = DownloadUtil.parseInternetDate(validUntilString);
        }
}
