/*
 * Defers one SpeedTestActivity step as a Runnable chosen by kind. Kind 0 calls loadNetInfoAsync, 1
 * renderFromTest and any other value runTestWorker. The class does no thread switching itself, so
 * the code that runs this object decides which thread each step uses.
 */
package com.veltelix.iam_ok;

public final class SpeedTestActivityRunnable
            implements Runnable {
        public final SpeedTestActivity activity;
        public final int kind;

        public SpeedTestActivityRunnable(
                SpeedTestActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final void run() {
            switch (this.kind) {
                case 0:
                    SpeedTestActivity.loadNetInfoAsync(this.activity);
                    return;
                case 1:
                    SpeedTestActivity.renderFromTest(this.activity);
                    return;
                default:
                    SpeedTestActivity.runTestWorker(this.activity);
                    return;
            }
        }
    }
