/*
 * Checks TimeFormatter: formatDuration takes seconds and formatTime milliseconds, minutes stay
 * unpadded below an hour, and negative input gives 0:00.
 */
package com.ixlerel.dev21822.app842656;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesThenHours() {
        assertEquals("0:05", TimeFormatter.formatDuration(5));
        assertEquals("59:59", TimeFormatter.formatDuration(3599));
        assertEquals("1:00:00", TimeFormatter.formatDuration(3600));
        // 3723999 ms is 3723 s, since the fraction is dropped, giving 1 h 2 min 3 s.
        assertEquals("1:02:03", TimeFormatter.formatTime(3723999));
    }

    @Test
    public void negativeGivesZero() {
        assertEquals("0:00", TimeFormatter.formatDuration(-1));
        assertEquals("0:00", TimeFormatter.formatTime(-2500));
    }
}
