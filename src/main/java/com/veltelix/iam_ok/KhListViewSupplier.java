package com.veltelix.iam_ok;

import kotlin.jvm.functions.Function0;

public final class KhListViewSupplier implements Function0<Object> {
    // Selects which activity callback invoke() runs
    public final int kind;
    public final KhListViewActivity activity;

    /**
     * Takes the activity first and the kind last.
     */
    public KhListViewSupplier(KhListViewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Any kind other than 0 runs the second callback.
        switch (this.kind) {
            case 0:
                return KhListViewActivity.closeAction(this.activity);
            default:
                return KhListViewActivity.openAppAction(this.activity);
        }
    }
}
