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
    public ResultDispatcher(Object target, Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Kinds 0 to 3 expect a MainActivity and two Strings; every other value expects a
        // Function0, a Context and a FlashNoteParams.
        switch (this.kind) {
            case 0:
                return MainActivity.setupWalletBody((MainActivity) this.target, (String) this.firstArg, (String) this.secondArg);
            case 1:
                return MainActivity.loginBody((MainActivity) this.target, (String) this.firstArg, (String) this.secondArg);
            case 2:
                return MainActivity.changePinBody((MainActivity) this.target, (String) this.firstArg, (String) this.secondArg);
            case 3:
                return MainActivity.resetPinBody((MainActivity) this.target, (String) this.firstArg, (String) this.secondArg);
            default:
                return FlashNoteView.showFallbackNotification((Function0<Object>) this.target, (Context) this.firstArg, (FlashNoteParams) this.secondArg);
        }
    }
}
