/*
 * Wraps one of two CalendarViewActivity actions as a Function0 to run later. Kind 0 calls
 * openCalendarInApp and any other kind calls finishActivity, and invoke returns that static call's
 * result unchanged.
 */
package com.veltelix.iam_ok;

public final class CalendarViewActivitySupplier
            implements kotlin.jvm.functions.Function0<Object> {
        public final CalendarViewActivity activity;
        public final int kind;

        public CalendarViewActivitySupplier(
                CalendarViewActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return CalendarViewActivity.openCalendarInApp(this.activity);
                default:
                    return CalendarViewActivity.finishActivity(this.activity);
            }
        }
    }
