/*
 * Wraps one of seven QuickTzActivity actions as a Function0 chosen by kind. Kinds 0, 1 and 3 set
 * the once, monthly and yearly repeat; 2 and 4 open the app from or finish the message card; 5
 * saves the form; any other value finishes the form. The repeat setters are not numbered in
 * sequence, so check the switch before adding a code.
 */
package com.veltelix.iam_ok;

public final class QuickTzActivitySupplier
            implements kotlin.jvm.functions.Function0<Object> {
        public final QuickTzActivity activity;
        public final int kind;

        public QuickTzActivitySupplier(
                QuickTzActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return QuickTzActivity.setOnceRepeat(this.activity);
                case 1:
                    return QuickTzActivity.setMonthlyRepeat(this.activity);
                case 2:
                    return QuickTzActivity.openAppFromMessageCard(this.activity);
                case 3:
                    return QuickTzActivity.setYearlyRepeat(this.activity);
                case 4:
                    return QuickTzActivity.finishFromMessageCard(this.activity);
                case 5:
                    return QuickTzActivity.saveForm(this.activity);
                default:
                    return QuickTzActivity.finishForm(this.activity);
            }
        }
    }
