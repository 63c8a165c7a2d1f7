package com.veltelix.iam_ok;

import callbacks.VoidCallback;

public final class SystemStatusSupplier implements VoidCallback {
    // Selects which activity callback invoke() runs
    public final int kind;
    public final SystemStatusActivity activity;

    /**
     * Takes the activity first and the kind last, unlike the sticky notes supplier.
     */
    public SystemStatusSupplier(SystemStatusActivity systemStatusActivity, int i) {
        this.kind = i;
        this.activity = systemStatusActivity;
    }

    @Override // callbacks.VoidCallback
    public final Object invoke() {
        // Kinds 0 to 6 map one to one; every other value, including 7 and negatives, runs the last
        // callback.
        switch (this.kind) {
            case 0:
                return SystemStatusActivity.onCreate$lambda$0(this.activity);
            case 1:
                return SystemStatusActivity.buildUi$lambda$1(this.activity);
            case 2:
                return SystemStatusActivity.buildUi$lambda$2(this.activity);
            case 3:
                return SystemStatusActivity.buildUi$lambda$3(this.activity);
            case 4:
                return SystemStatusActivity.buildUi$lambda$4(this.activity);
            case 5:
                return SystemStatusActivity.buildUi$lambda$5(this.activity);
            case 6:
                return SystemStatusActivity.buildUi$lambda$6(this.activity);
            default:
                return SystemStatusActivity.buildUi$lambda$7(this.activity);
        }
    }
}
