package com.veltelix.iam_ok;

import kotlin.jvm.functions.Function0;

public final class MainActivityStringSupplier implements Function0<Object> {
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

    @Override // kotlin.jvm.functions.Function0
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
