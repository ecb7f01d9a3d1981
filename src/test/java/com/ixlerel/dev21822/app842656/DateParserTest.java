/*
 * Checks DateParser.parse on RFC 822 dates with an offset or a zone name, ISO 8601 stamps with Z
 * or an offset, date-only and year-only text, and on inputs that must give null.
 */
package com.ixlerel.dev21822.app842656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateParserTest {

    /**
     * Every timed form meets here: 06:30 EDT and 12:30+02:00 are both 10:30 UTC.
     */
    private static final long JUN_1_2020_1030_UTC = 1591007400000L;

    @Test
    public void parsesFeedDates() {
        assertEquals(JUN_1_2020_1030_UTC, DateParser.parse("Mon, 01 Jun 2020 10:30:00 +0000").getTime());
        assertEquals(JUN_1_2020_1030_UTC, DateParser.parse("Mon, 1 Jun 2020 06:30:00 EDT").getTime());
        assertEquals(JUN_1_2020_1030_UTC, DateParser.parse("2020-06-01T10:30:00Z").getTime());
        assertEquals(JUN_1_2020_1030_UTC, DateParser.parse("2020-06-01T12:30:00+02:00").getTime());
        // GregorianCalendar uses the default time zone, so date-only and padded year-only input
        // are expected at local midnight.
        assertEquals(new GregorianCalendar(2020, Calendar.JUNE, 1).getTimeInMillis(), DateParser.parse("2020-06-01").getTime());
        assertEquals(new GregorianCalendar(2020, Calendar.JANUARY, 1).getTimeInMillis(), DateParser.parse(" 2020 ").getTime());
    }

    @Test
    public void unparsableGivesNull() {
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse("2020-13-45"));
    }
}
