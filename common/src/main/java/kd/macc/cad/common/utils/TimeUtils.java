/*
 * Elapsed time between two dates in milliseconds, or in whole seconds truncated toward zero (1999
 * ms gives 1).
 */
package kd.macc.cad.common.utils;

import java.util.Date;

public class TimeUtils {

    public static long getSecond(Date from, Date to) {
        return getMilliSecond(from, to) / 1000;
    }

    public static long getMilliSecond(Date from, Date to) {
        // A null start yields 0.
        return from == null ? 0L : to.getTime() - from.getTime();
    }
}
