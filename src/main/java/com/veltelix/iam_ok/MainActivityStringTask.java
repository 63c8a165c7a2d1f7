package com.veltelix.iam_ok;

public final class MainActivityStringTask implements Runnable {
    // Selects which task run() executes
    public final int kind;
    public final MainActivity activity;
    public final String value;

    /**
     * Takes the activity, then the string, then the kind.
     */
    public MainActivityStringTask(MainActivity activity, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any kind other than 0 runs the fall-detected receiver callback with the same string.
        switch (this.kind) {
            case 0:
                MainActivity.notifyOpenPage(this.activity, this.value);
                return;
            default:
                FallDetectedReceiver.notifyFallEvent(this.activity, this.value);
                return;
        }
    }
}
