package com.veltelix.iam_ok;

public final class MainActivityIntTask implements Runnable {
    // Selects which task run() executes
    public final int kind;
    public final MainActivity activity;
    public final int value;

    /**
     * The first int is the value passed on; the second selects the task.
     */
    public MainActivityIntTask(MainActivity mainActivity, int i, int i2) {
        this.kind = i2;
        this.activity = mainActivity;
        this.value = i;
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
