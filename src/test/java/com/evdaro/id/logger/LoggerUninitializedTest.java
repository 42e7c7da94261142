/*
 * Expects a log call to throw a RuntimeException when no Logger initialization has run before it.
 */
package com.evdaro.id.logger;

import org.junit.Test;

/** Plain JUnit, outside Robolectric: no application has initialized the Logger here. */
public class LoggerUninitializedTest {

    @Test(expected = RuntimeException.class)
    public void loggingBeforeInitializeThrows() {
        Logger.getLogger("Early").i("too soon");
    }
}
