/*
 * Checks TimeFormatter.format on millisecond counts at its edges: partial seconds are dropped,
 * seconds take two digits, and an hours field with two-digit minutes appears from 3600000 on.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest
{
    @Test
    public void formatsMinutesAndHoursAtTheirEdges()
    {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:01:05", TimeFormatter.format(36065000));
    }
}
