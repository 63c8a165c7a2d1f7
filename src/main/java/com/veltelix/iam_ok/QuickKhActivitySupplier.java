/*
 * Wraps one of eight QuickKhActivity actions as a Function0 chosen by kind. The codes are: 0
 * confirmAction, 1 cancelAction, 2 openAppAction, 3 closeAction, 4 finishAction, 5 pickTimeAction,
 * 6 pickDateAction, and any other value toggleAction. invoke returns the static method's result
 * unchanged, and the activity stays referenced for as long as the supplier does.
 */
package com.veltelix.iam_ok;

public final class QuickKhActivitySupplier
            implements kotlin.jvm.functions.Function0<Object> {
        public final QuickKhActivity activity;
        public final int kind;

        public QuickKhActivitySupplier(
                QuickKhActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return QuickKhActivity.confirmAction(this.activity);
                case 1:
                    return QuickKhActivity.cancelAction(this.activity);
                case 2:
                    return QuickKhActivity.openAppAction(this.activity);
                case 3:
                    return QuickKhActivity.closeAction(this.activity);
                case 4:
                    return QuickKhActivity.finishAction(this.activity);
                case 5:
                    return QuickKhActivity.pickTimeAction(this.activity);
                case 6:
                    return QuickKhActivity.pickDateAction(this.activity);
                default:
                    return QuickKhActivity.toggleAction(this.activity);
            }
        }
    }
