package com.veltelix.iam_ok;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class ResultDispatcher implements Function0<Object> {
    // Selects which callback invoke() runs and how the arguments are cast
    public final int kind;
    public final Object target;
    public final Object firstArg;
    public final Object secondArg;

    /**
     * Arguments are stored untyped, so a mismatch with the kind shows up only as a
     * ClassCastException when invoke runs.
     */
    public ResultDispatcher(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.target = obj;
        this.firstArg = obj2;
        this.secondArg = obj3;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Kinds 0 to 3 expect a MainActivity and two Strings; every other value expects a
        // Function0, a Context and a FlashNoteParams.
        switch (this.kind) {
            case 0:
                return MainActivity.createMethodChannel$lambda$14((MainActivity) this.target, (String) this.firstArg, (String) this.secondArg);
            case 1:
                return MainActivity.createMethodChannel$lambda$15((MainActivity) this.target, (String) this.firstArg, (String) this.secondArg);
            case 2:
                return MainActivity.createMethodChannel$lambda$2((MainActivity) this.target, (String) this.firstArg, (String) this.secondArg);
            case 3:
                return MainActivity.createMethodChannel$lambda$30((MainActivity) this.target, (String) this.firstArg, (String) this.secondArg);
            default:
                return FlashNoteView.updateNotificationContent$lambda$2((Function0<Object>) this.target, (Context) this.firstArg, (FlashNoteParams) this.secondArg);
        }
    }
}
