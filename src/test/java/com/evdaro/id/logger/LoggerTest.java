/*
 * Checks under Robolectric, where the application has already set up the Logger, that
 * getLogger("Suffix") logs with the tag "VoiceMail.Suffix", while a blank suffix such as a single
 * space falls back to the bare "VoiceMail" tag.
 */
package com.evdaro.id.logger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void tagIsRootDotSuffixOrRootAloneForBlankSuffix() {
        Logger.getLogger("Suffix").i("one");
        Logger.getLogger(" ").i("two");
        assertEquals("one", ShadowLog.getLogsForTag("VoiceMail.Suffix").get(0).msg);
        assertEquals("two", ShadowLog.getLogsForTag("VoiceMail").get(0).msg);
    }
}
