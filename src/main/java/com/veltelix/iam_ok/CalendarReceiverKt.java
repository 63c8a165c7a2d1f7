package com.veltelix.iam_ok;

import java.util.Calendar;

public final class CalendarReceiverKt {
    /**
     * Steps back i units of calendar field 6 from j in the default time zone; a negative i moves
     * forward.
     */
    static final long preWarningMsFor(long j, int i) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(j);
        calendar.add(6, -i);
        return calendar.getTimeInMillis();
    }
}
