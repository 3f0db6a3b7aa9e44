/*
 * Checks Duration against calendar arithmetic in UTC and against text it must refuse.
 */
package com.calrilin.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class DurationTest {

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static long millis(String duration, String start) throws Exception {
        // UTC removes daylight-saving shifts, so a day is always 24 hours here. restoreZone puts
        // the machine's zone back after each test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        final Date date = new SimpleDateFormat("yyyy-MM-dd").parse(start);
        return new Duration(duration).getTimeInMillis(date);
    }

    @Test
    public void addsOnTheCalendar() throws Exception {
        // Months follow the calendar: one month from the first of February is 28 days in a common
        // year, and from the first of March it is 31.
        assertEquals(28 * DAY, millis("P1M", "2027-02-01"));
        assertEquals(31 * DAY, millis("P1M", "2027-03-01"));
        // Each field adds in turn: 365 days for the year, 7 for the week, 1 day, 1 hour, 1 minute
        // and 2.5 seconds as 2500 ms.
        assertEquals(365 * DAY + 7 * DAY + DAY + HOUR + 60000 + 2500, millis("P1Y1W1DT1H1M2.5S", "2027-01-01"));
        assertEquals(HOUR + 30 * 60000, millis("PT1H30M", "2027-01-01"));
        assertEquals(-DAY - 12 * HOUR, millis("-P1DT12H", "2027-01-01"));
    }

    @Test
    public void otherTextThrows() {
        for (String text : new String[] {"", "P", "PT", "P1DT", "1D", "P1.5D", "PT1S2M", "P-1D", "daily"}) {
            try {
                new Duration(text);
                fail(text);
            } catch (IllegalArgumentException expected) {
                // the text is not a duration
            }
        }
    }
}
