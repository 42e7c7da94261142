package com.evdaro.id.updater;

/**
 * Constants used by the Sprint Updater
 */
public class Constants {

        /**
         * The SharedPreferences key for holding the time of the last update performed
         */
        public static final String KEY_LAST_UPDATE = "last_update";

        /**
         * The SharedPreferences key for the update check interval
         */
        public static final String KEY_UPDATE_INTERVAL = "update_interval";
}
