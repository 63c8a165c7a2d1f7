package com.veltelix.iam_ok;

import callbacks.VoidCallback;

public final class HzHistorySupplier implements VoidCallback {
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

    @Override // callbacks.VoidCallback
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
