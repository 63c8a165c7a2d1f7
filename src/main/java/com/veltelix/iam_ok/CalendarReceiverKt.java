package com.veltelix.iam_ok;

import java.util.Calendar;

public final class CalendarReceiverKt {
    /**
     * Steps back {@code days} days from {@code timeMs} in the default time zone; a negative
     * {@code days} moves forward.
     */
    static final long preWarningMsFor(long timeMs, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return calendar.getTimeInMillis();
    }
}
