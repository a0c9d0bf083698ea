/*
 * Replacement for the maker's own utility library, which is not served anywhere: written from
 * this project's callers, with only the members they call.
 */
package com.seltarex.core.util;

import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;

public class TimeDateUtil {

    /**
     * Parses a Kubernetes ISO-8601 UTC timestamp such as "2018-03-01T10:15:30Z"; null stays null.
     */
    public static Date convertUTCtoDate(String utcTime) {
        if (utcTime == null) {
            return null;
        }
        return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(utcTime).toDate();
    }

    /**
     * The time from one date to the other as kubectl prints an age: "3d", "5h", "12m", "40s".
     * With largestUnitOnly false the next smaller unit follows when it is not zero: "3d5h".
     */
    public static String formattedTimeDifference(Date from, Date to, boolean largestUnitOnly) {
        long seconds = Math.abs(to.getTime() - from.getTime()) / 1000;
        long[] sizes = {86400, 3600, 60, 1};
        String[] units = {"d", "h", "m", "s"};
        for (int i = 0; i < sizes.length; i++) {
            if (seconds >= sizes[i] || i == sizes.length - 1) {
                String text = seconds / sizes[i] + units[i];
                long rest = i + 1 < sizes.length ? (seconds % sizes[i]) / sizes[i + 1] : 0;
                return largestUnitOnly || rest == 0 ? text : text + rest + units[i + 1];
            }
        }
        return null;
    }
}
