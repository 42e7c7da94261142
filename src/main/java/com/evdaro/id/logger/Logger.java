package com.evdaro.id.logger;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;

/**
 * <code>Logger</code> wraps the android logger. The tag is built from the
 * application label and a per-logger suffix.
 */
public class Logger implements Serializable {
        /**
         * Root tag shared by every logger in the process; it is set once by initialize and never
         * changed afterwards.
         */
        private static String TAG;
        private static boolean initialized = false;
        /**
         * Levels below this are dropped before the system check. The default -1 is below every
         * Android level, so then only Log.isLoggable decides.
         */
        private static int MIN_LEVEL = -1;
        /**
         * This is the only instance state. The static tag and level are not serialized, so a
         * deserialized logger uses whatever the receiving process initialized.
         */
        String tagSuffix;

        /**
         * Constructor.
         *
         * @param tagSuffix suffix appended to tag
         */
        private Logger(String tagSuffix) {

                if (tagSuffix == null) {
                        throw new IllegalArgumentException("The tag suffix cannot be null");
                }

                this.tagSuffix = tagSuffix;
        }

        /**
         * Gets a new logger instance that will emit a tag similar to
         * <code>APPNAME.tagSuffix</code>.
         *
         * @param tagSuffix suffix to append to tag
         * @return newly constructed logger object
         */
        public static Logger getLogger(String tagSuffix) {

                return new Logger(tagSuffix);
        }

        /**
         * Gets a new logger instance that will emit a tag similar to
         * <code>APPNAME.className</code>, where className is the simple
         * name of the class.
         *
         * @param clazz class the logger is for- the tag is constructed from the name of the class
         * @return newly constructed logger object
         */
        public static Logger getLogger(Class<?> clazz) {

                // Anonymous classes have an empty simple name, so their logger emits the root tag
                // with no suffix.
                return new Logger(clazz.getSimpleName());
        }

        /**
         * Initializes this logger. The logger will not be able to log messages
         * until it is initialized. This method is idempotent and can safely be
         * called repeatedly.
         *
         * @param ctx context about the application
         */
        public static void initialize(Context ctx) {

                // The first call wins. Later calls, even with another context, keep the first tag.
                if (!initialized) {

                        // the tag is the application label without spaces, cut to 23 characters
                        TAG = ctx.getText(ctx.getApplicationInfo().labelRes).toString().replaceAll(" ", "");
                        // Log.isLoggable rejects tags longer than 23 characters on older
                        // platforms, and every level check uses this root tag. For example, "My
                        // Long Application Name Here" becomes "MyLongApplicationNameHe". Only
                        // spaces are removed; tabs and other whitespace stay.
                        TAG = TAG.length() > 23 ? TAG.substring(0, 23) : TAG;
                        initialized = true;
                }
        }

        /**
         * Initializes this logger. The logger will not be able to log messages
         * until it is initialized. This method is idempotent and can safely be
         * called repeatedly.
         *
         * @param ctx context about the application
         * @param minLogLevel the minimum log level to actually emit to the log output
         */
        public static void initialize(Context ctx, int minLogLevel) {

                if (!initialized) {

                        // The level is stored only before the first initialization. If
                        // initialize(Context) ran first, this overload changes nothing and the
                        // minimum stays -1.
                        MIN_LEVEL = minLogLevel;

                        initialize(ctx);
                }
        }

        /**
         * Emits a verbose message to the log. <code>Android's android.util.Log.v</code>
         * is called. If <code>initialize(Context)</code> has not been called previously,
         * an exception will be thrown. This method will not emit the message if the minimum
         * log level is greater than 2.
         */
        public void v(String msg) {

                if (isLoggable(Log.VERBOSE)) {
                        Log.v(genTag(), msg);
                }
        }

        /**
         * Emits a verbose message to the log. <code>Android's android.util.Log.v</code>
         * is called. If <code>initialize(Context)</code> has not been called previously,
         * an exception will be thrown. This method will not emit the message if the minimum
         * log level is greater than 2.
         */
        public void v(String msg, Throwable tr) {

                if (isLoggable(Log.VERBOSE)) {
                        Log.v(genTag(), msg, tr);
                }
        }

        /**
         * Emits a debug message to the log. <code>Android's android.util.Log.d</code>
         * is called. If <code>initialize(Context)</code> has not been called previously,
         * an exception will be thrown. This method will not emit the message if the minimum
         * log level is greater than 3.
         */
        public void d(String msg) {

                if (isLoggable(Log.DEBUG)) {
                        Log.d(genTag(), msg);
                }
        }

        /**
         * Emits a debug message to the log. <code>Android's android.util.Log.d</code>
         * is called. If <code>initialize(Context)</code> has not been called previously,
         * an exception will be thrown. This method will not emit the message if the minimum
         * log level is greater than 3.
         */
        public void d(String msg, Throwable tr) {

                if (isLoggable(Log.DEBUG)) {
                        Log.d(genTag(), msg, tr);
                }
        }

        /**
         * Emits a info message to the log. <code>Android's android.util.Log.i</code>
         * is called. If <code>initialize(Context)</code> has not been called previously,
         * an exception will be thrown. This method will not emit the message if the minimum
         * log level is greater than 4.
         */
        public void i(String msg) {

                if (isLoggable(Log.INFO)) {
                        Log.i(genTag(), msg);
                }
        }

        /**
         * Emits a info message to the log. <code>Android's android.util.Log.i</code>
         * is called. If <code>initialize(Context)</code> has not been called previously,
         * an exception will be thrown. This method will not emit the message if the minimum
         * log level is greater than 4.
         */
        public void i(String msg, Throwable tr) {

                if (isLoggable(Log.INFO)) {
                        Log.i(genTag(), msg, tr);
                }
        }

        /**
         * Emits a warning message to the log. <code>Android's android.util.Log.w</code>
         * is called. If <code>initialize(Context)</code> has not been called previously,
         * an exception will be thrown. This method will not emit the message if the minimum
         * log level is greater than 5.
         */
        public void w(String msg) {

                if (isLoggable(Log.WARN)) {
                        Log.w(genTag(), msg);
                }
        }

        /**
         * Emits a warning message to the log. <code>Android's android.util.Log.w</code>
         * is called. If <code>initialize(Context)</code> has not been called previously,
         * an exception will be thrown. This method will not emit the message if the minimum
         * log level is greater than 5.
         */
        public void w(String msg, Throwable tr) {

                if (isLoggable(Log.WARN)) {
                        Log.w(genTag(), msg, tr);
                }
        }

        /**
         * Emits a error message to the log. <code>Android's android.util.Log.e</code>
         * is called. If <code>initialize(Context)</code> has not been called previously,
         * an exception will be thrown. This method will not emit the message if the minimum
         * log level is greater than 6.
         */
        public void e(String msg) {

                if (isLoggable(Log.ERROR)) {
                        Log.e(genTag(), msg);
                }
        }

        /**
         * Emits a error message to the log. <code>Android's android.util.Log.e</code>
         * is called. If <code>initialize(Context)</code> has not been called previously,
         * an exception will be thrown. This method will not emit the message if the minimum
         * log level is greater than 6.
         */
        public void e(String msg, Throwable tr) {

                if (isLoggable(Log.ERROR)) {
                        Log.e(genTag(), msg, tr);
                }
        }

        /**
         * Generate the tag.
         */
        private String genTag() {

                // The constructor already rejects a null suffix. A blank suffix yields the root
                // tag alone. For example, root "MyApp" and suffix "Response" give
                // "MyApp.Response"; the suffix is appended untrimmed.
                return tagSuffix.trim().length() == 0 ? TAG : TAG + "." + tagSuffix;
        }

        /**
         * Determines if a message at the given level may be logged on the
         * current tag/log.
         */
        public boolean isLoggable(int level) {

                // Every logging method goes through here, so any log call before initialize
                // throws.
                if (!initialized) {
                        throw new RuntimeException("Tried to log without initializing the Logger.");
                }

                if (level < MIN_LEVEL) {
                        return false;
                }
                // The system threshold is looked up for the root tag, not the suffixed one, so one
                // setting governs all loggers of the app. By default it passes INFO and above
                // only.
                return Log.isLoggable(TAG, level);
        }

        /**
         * Gets the root of the logger's tag.
         *
         * @return root of logger's tag
         */
        public static String getTag() {

                if (!initialized) {
                        throw new RuntimeException("Tried to get the TAG without initializing the Logger.");
                }
                return TAG;
        }
}
