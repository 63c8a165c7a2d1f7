package com.veltelix.iam_ok;

public final class MainActivityTask implements Runnable {
    // Selects which task run() executes
    public final int kind;
    public final MainActivity activity;

    /**
     * Takes the activity first and the kind last.
     */
    public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 to 3 map one to one; any other value runs the widget SOS receiver callback.
        // Every branch receives only the activity.
        switch (this.kind) {
            case 0:
                MainActivity.finishTask(this.activity);
                return;
            case 1:
                MainActivity.notifyFallDetected(this.activity);
                return;
            case 2:
                NotifCheckInReceiver.notifyNotifCheckIn(this.activity);
                return;
            case 3:
                OverlayDisabledReceiver.notifyOverlayDisabled(this.activity);
                return;
            default:
                WidgetSosReceiver.notifyWidgetSos(this.activity);
                return;
        }
    }
}
