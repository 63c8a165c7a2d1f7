package com.veltelix.iam_ok;

import kotlin.jvm.functions.Function0;

public final class HzHistorySupplier implements Function0<Object> {
    // Selects which activity callback invoke() runs
    public final int kind;
    public final HzHistoryActivity activity;

    /**
     * Takes the activity first and the kind last.
     */
    public HzHistorySupplier(HzHistoryActivity hzHistoryActivity, int i) {
        this.kind = i;
        this.activity = hzHistoryActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Any kind other than 0 runs the second callback.
        switch (this.kind) {
            case 0:
                return HzHistoryActivity.onCreate$lambda$1(this.activity);
            default:
                return HzHistoryActivity.onCreate$lambda$2(this.activity);
        }
    }
}
