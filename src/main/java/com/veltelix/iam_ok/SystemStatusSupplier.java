package com.veltelix.iam_ok;

import kotlin.jvm.functions.Function0;

public final class SystemStatusSupplier implements Function0<Object> {
    // Selects which activity callback invoke() runs
    public final int kind;
    public final SystemStatusActivity activity;

    /**
     * Takes the activity first and the kind last, unlike the sticky notes supplier.
     */
    public SystemStatusSupplier(SystemStatusActivity systemStatusActivity, int kind) {
        this.kind = kind;
        this.activity = systemStatusActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Kinds 0 to 6 map one to one; every other value, including 7 and negatives, runs the last
        // callback.
        switch (this.kind) {
            case 0:
                return SystemStatusActivity.closeScreen(this.activity);
            case 1:
                return SystemStatusActivity.openOverlaySettings(this.activity);
            case 2:
                return SystemStatusActivity.openExactAlarmSettings(this.activity);
            case 3:
                return SystemStatusActivity.openNotificationSettings(this.activity);
            case 4:
                return SystemStatusActivity.openBatteryOptimizationSettings(this.activity);
            case 5:
                return SystemStatusActivity.openAppPermissionSettings(this.activity);
            case 6:
                return SystemStatusActivity.openSoundSettings(this.activity);
            default:
                return SystemStatusActivity.openBatteryUsage(this.activity);
        }
    }
}
