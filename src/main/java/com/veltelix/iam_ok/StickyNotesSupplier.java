package com.veltelix.iam_ok;

import kotlin.jvm.functions.Function0;

/**
 * Unlike the other suppliers here, this constructor takes the kind first and the activity second.
 */
public final class StickyNotesSupplier implements Function0<Object> {
    // Selects which activity callback invoke() runs
    public final int kind;
    public final StickyNotesActivity activity;

    public StickyNotesSupplier(int kind, StickyNotesActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Any kind other than 0 runs the second callback.
        switch (this.kind) {
            case 0:
                return StickyNotesActivity.sendCrashReport(this.activity);
            default:
                return StickyNotesActivity.closeWithoutReport(this.activity);
        }
    }
}
