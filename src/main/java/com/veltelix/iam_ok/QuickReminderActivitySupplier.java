/*
 * Wraps one of four QuickReminderActivity requests as a Function0 chosen by kind. Kind 0 calls
 * saveRequested, 1 openAppRequested, 2 cancelRequested and any other value finishRequested. The
 * result is returned unchanged, and an unexpected kind such as 7 falls through to finishRequested.
 */
package com.veltelix.iam_ok;

public final class QuickReminderActivitySupplier
            implements kotlin.jvm.functions.Function0<Object> {
        public final QuickReminderActivity activity;
        public final int kind;

        public QuickReminderActivitySupplier(
                QuickReminderActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return QuickReminderActivity.saveRequested(this.activity);
                case 1:
                    return QuickReminderActivity.openAppRequested(this.activity);
                case 2:
                    return QuickReminderActivity.cancelRequested(this.activity);
                default:
                    return QuickReminderActivity.finishRequested(this.activity);
            }
        }
    }
