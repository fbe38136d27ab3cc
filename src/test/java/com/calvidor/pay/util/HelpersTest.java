/*
 * Pins down the rules of the string, MD5, JSON, logging and exception helpers with fixed inputs
 * and expected outputs. One case also calls the MD5 forms from many threads at once.
 */
package com.calvidor.pay.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinotor.http.exception.HttpException;
import com.brinotor.http.util.FastJsonTools;
import com.brinotor.http.util.HttpLogger;
import com.calvidor.pay.http.ManResult;
import com.calvidor.pay.http.Md5Utils;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The helpers' rules as their comments state them. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void stringUtilsBlanksDefaultsCountsMasksAndPads() {
        // The literal "null" counts as blank for isBlank but not for isBlankObject.
        assertTrue(StringUtils.isBlank("null"));
        assertTrue(StringUtils.isBlank(" \t\r\n"));
        assertFalse(StringUtils.isBlankObject("null"));
        assertEquals("", StringUtils.toStr(null));
        assertEquals("d", StringUtils.defaultIfBlank("null", "d"));
        // An unparseable number gives back the default.
        assertEquals(7, StringUtils.toInt("7x", 7));

        // Zero gives a fixed label rather than a digit. Counts below 10000 print as they are.
        assertEquals("分数", StringUtils.formatCount(0));
        assertEquals("9999", StringUtils.formatCount(9999));
        assertEquals("1w", StringUtils.formatCount(10000));
        // From 10000 up, the count is shown in units of ten thousand with one decimal: 12550 is
        // 1.255, which gives 1.3. 19960 gives 2.0, whose ".0" is dropped.
        assertEquals("1.3w", StringUtils.formatCount(12550));
        assertEquals("2w", StringUtils.formatCount(19960));

        // Eleven digits keep the first three and last four. A seven-digit number gives an empty
        // string.
        assertEquals("138****5678", StringUtils.maskPhone("13812345678"));
        assertEquals("", StringUtils.maskPhone("1234567"));
        assertEquals("007", StringUtils.formatZeroPadded(3, 7));
        // A value wider than the pad width is not cut.
        assertEquals("123", StringUtils.formatZeroPadded(2, 123));

        assertEquals("3", StringUtils.floatToString(3.0f));
        assertEquals("3.05", StringUtils.floatToString(3.05f));
        assertEquals("3", StringUtils.removeDotZero("3.0"));
        assertEquals("3.05", StringUtils.removeDotZero("3.05"));
        // The prefix is added only when the string has none.
        assertEquals("http://a.png", StringUtils.addHttpPrefix("a.png"));
        assertEquals("https://a.png", StringUtils.addHttpPrefix("https://a.png"));
    }

    @Test
    public void everyMd5FormGivesTheKnownDigestEvenFromTwoThreadsAtOnce() {
        String abc = "900150983cd24fb0d6963f7d28e17f72";
        List<Function<String, String>> forms = Arrays.asList(
                Md5Utils::md5Hex, Md5Utils::md5HexUtf8, Md5Utils::md5HexPlatform, Md5Utils::md5HexUtf8OrEmpty);
        for (Function<String, String> form : forms) {
            assertEquals(abc, form.apply("abc"));
        }
        // 200000 calls over a parallel stream cycle through the four forms by i % 4, so any shared
        // digest state would show as a wrong result.
        assertTrue(IntStream.range(0, 200000).parallel().allMatch(i -> abc.equals(forms.get(i % 4).apply("abc"))));
    }

    @Test
    public void badJsonGivesNullOrAnEmptyMap() {
        // Malformed input gives null from each parser except parseStringMap, which returns an
        // empty map.
        assertNull(FastJsonTools.parseObject("{bad", ManResult.class));
        assertNull(FastJsonTools.parseObjectType("{bad", ManResult.class));
        assertNull(FastJsonTools.parseArrayList("[bad", String.class));
        assertNull(FastJsonTools.parseMapList("{bad"));
        assertTrue(FastJsonTools.parseStringMap("{bad").isEmpty());
    }

    @Test
    public void httpLoggerIsSilentUntilEnabledThenNamesTheCaller() {
        HttpLogger.debug("quiet");
        // Logging is off by default, so nothing is written under the tag.
        assertTrue(ShadowLog.getLogsForTag("MangaFoxLog").isEmpty());
        HttpLogger.setEnabled(true);
        try {
            HttpLogger.debug("hi");
        } finally {
            // Reset in finally so later tests start with logging off even if debug throws.
            HttpLogger.setEnabled(false);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MangaFoxLog");
        assertEquals(1, logs.size());
        // The message must be a bracketed caller location ending in this file's name and line,
        // then " - hi".
        assertTrue(logs.get(0).msg, logs.get(0).msg.matches("\\[.+\\(\\d+\\): HelpersTest\\.java:\\d+\\] - hi"));
    }

    @Test
    public void httpExceptionPrintsOnlyItsMessage() {
        HttpException e = new HttpException(7, "40001", "invalid signature");
        // toString shows only the message, not the code.
        assertEquals("invalid signature", e.toString());
        assertEquals("40001", e.getErrorCode());
    }
}
