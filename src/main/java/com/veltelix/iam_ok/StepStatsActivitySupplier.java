/*
 * Wraps one of two StepStatsActivity actions as a Function0. Kind 0 calls openStepHistory and any
 * other kind calls closeActivity, and invoke returns the static method's result unchanged.
 */
package com.veltelix.iam_ok;

public final class StepStatsActivitySupplier
            implements kotlin.jvm.functions.Function0<Object> {
        public final StepStatsActivity activity;
        public final int kind;

        public StepStatsActivitySupplier(
                StepStatsActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return StepStatsActivity.openStepHistory(this.activity);
                default:
                    return StepStatsActivity.closeActivity(this.activity);
            }
        }
    }
