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
    public MainActivityStringSupplier(MainActivity mainActivity, String str, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.value = str;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Any kind other than 0 runs the second callback with the same string.
        switch (this.kind) {
            case 0:
                return MainActivity.createMethodChannel$lambda$23(this.activity, this.value);
            default:
                return MainActivity.createMethodChannel$lambda$40(this.activity, this.value);
        }
    }
}
