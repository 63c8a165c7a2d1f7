package com.veltelix.iam_ok;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class NativeMailTask implements Runnable {
    // 0 runs the mail task, 1 the Telegram task; set by the chosen constructor
    public final int kind;
    public final boolean isRetry;
    public final Context context;
    public final String alertType;
    public final List recipients;
    public final String title;
    public final String message;
    public final AtomicInteger remaining;
    public final PowerManager.WakeLock wakeLock;

    /**
     * Telegram form: alertType comes before an ArrayList of recipients. Only this constructor sets
     * kind 1.
     */
    public NativeMailTask(boolean isRetry, Context context, String alertType, ArrayList recipients, String title,
            String message, AtomicInteger remaining, PowerManager.WakeLock wakeLock) {
        this.kind = 1;
        this.isRetry = isRetry;
        this.context = context;
        this.alertType = alertType;
        this.recipients = recipients;
        this.title = title;
        this.message = message;
        this.remaining = remaining;
        this.wakeLock = wakeLock;
    }

    /**
     * Mail form: a List of recipients comes before alertType.
     */
    public NativeMailTask(boolean isRetry, Context context, List recipients, String alertType, String title,
            String message, AtomicInteger remaining, PowerManager.WakeLock wakeLock) {
        this.kind = 0;
        this.isRetry = isRetry;
        this.context = context;
        this.recipients = recipients;
        this.alertType = alertType;
        this.title = title;
        this.message = message;
        this.remaining = remaining;
        this.wakeLock = wakeLock;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // remaining and wakeLock pass through unchanged; this class neither counts down nor
        // releases them.
        switch (this.kind) {
            case 0:
                NativeMailSender.sendAlertMailTask(this.isRetry, this.context, this.recipients, this.alertType, this.title, this.message, this.remaining, this.wakeLock);
                return;
            default:
                // The cast back to ArrayList holds because only the ArrayList constructor sets
                // kind 1.
                NativeMailSender.sendAlertTelegramTask(this.isRetry, this.context, this.alertType, (ArrayList) this.recipients, this.title, this.message, this.remaining, this.wakeLock);
                return;
        }
    }
}
