/*
 * Exposes SpeedTestActivity actions as Function0 objects that can be stored and run later. Each
 * invoke calls one static method with the held activity and returns its result unchanged.
 */
package com.veltelix.iam_ok;

/**
 * kind 0 copies the report, 1 finishes, 2 opens network settings, 3 starts from idle, 4 handles the
 * start press; any other value shares the report.
 */
public final class SpeedTestActivitySupplier
            implements kotlin.jvm.functions.Function0<Object> {
        /**
         * This is a strong reference, so a supplier kept after the activity finishes keeps the
         * activity object reachable too.
         */
        public final SpeedTestActivity activity;
        public final int kind;

        public SpeedTestActivitySupplier(
                SpeedTestActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            // Any kind outside 0 to 4, such as 6 or -1, reaches the share action rather than
            // failing.
            switch (this.kind) {
                case 0:
                    return SpeedTestActivity.invokeCopyReport(this.activity);
                case 1:
                    return SpeedTestActivity.invokeFinish(this.activity);
                case 2:
                    return SpeedTestActivity.openNetworkSettings(this.activity);
                case 3:
                    return SpeedTestActivity.startFromIdle(this.activity);
                case 4:
                    return SpeedTestActivity.invokeStartPressed(this.activity);
                default:
                    return SpeedTestActivity.invokeShareReport(this.activity);
            }
        }
    }
