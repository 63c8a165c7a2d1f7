package com.veltelix.iam_ok;

import callbacks.VoidCallback;

public final class MainActivityStringSupplier implements VoidCallback {
    // Selects which activity callback invoke() runs
    public final int kind;
    public final MainActivity activity;
    public final String value;

    /**
     * Takes the activity, then the string, then the kind.
     */
    public MainActivityStringSupplier(MainActivity activity, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override // callbacks.VoidCallback
    public final Object invoke() {
        // Any kind other than 0 runs the second callback with the same string.
        switch (this.kind) {
            case 0:
                return MainActivity.migrateBackupCodeBody(this.activity, this.value);
            default:
                return MainActivity.verifyPinBody(this.activity, this.value);
        }
    }
}
