/*
 * Feeds live speed readings into SpeedTestActivity as a Function1. Each call unboxes a Double and
 * passes it to pushUploadLive for kind 0 or to pushDownloadLive for any other kind.
 */
package com.veltelix.iam_ok;

public final class SpeedTestDoubleFunction
            implements kotlin.jvm.functions.Function1<Object, Object> {
        public final SpeedTestActivity activity;
        public final int kind;

        public SpeedTestDoubleFunction(
                SpeedTestActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final Object invoke(Object obj) {
            // A null argument throws NullPointerException and a non-Double throws
            // ClassCastException here, before either push runs; an Integer is not converted.
            double d = ((Double) obj).doubleValue();
            switch (this.kind) {
                case 0:
                    return SpeedTestActivity.pushUploadLive(this.activity, d);
                default:
                    return SpeedTestActivity.pushDownloadLive(this.activity, d);
            }
        }
    }
