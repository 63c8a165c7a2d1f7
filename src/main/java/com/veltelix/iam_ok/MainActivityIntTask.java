package com.veltelix.iam_ok;

public final class MainActivityIntTask implements Runnable {
    // Selects which task run() executes
    public final int kind;
    public final MainActivity activity;
    public final int value;

    /**
     * The first int is the value passed on; the second selects the task.
     */
    public MainActivityIntTask(MainActivity activity, int value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any kind other than 0 runs the settings tab callback.
        switch (this.kind) {
            case 0:
                MainActivity.notifyHzTap(this.activity, this.value);
                return;
            default:
                MainActivity.notifyOpenSettingsTab(this.activity, this.value);
                return;
        }
    }
}
