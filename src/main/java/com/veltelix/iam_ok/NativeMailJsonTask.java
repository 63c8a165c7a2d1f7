package com.veltelix.iam_ok;

import android.content.Context;
import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class NativeMailJsonTask implements Runnable {
    // 0 runs the Telegram task, 1 the mail task; set by the chosen constructor
    public final int kind;
    public final Context context;
    public final JSONObject contact;
    public final String alertType;
    public final String title;
    public final String message;
    public final String details;
    public final AtomicInteger remaining;
    public final PowerManager.WakeLock wakeLock;

    /**
     * Context before contact selects the mail form, kind 1.
     */
    public NativeMailJsonTask(Context context, JSONObject contact, String alertType, String title, String message,
            String details, AtomicInteger remaining, PowerManager.WakeLock wakeLock) {
        this.kind = 1;
        this.context = context;
        this.contact = contact;
        this.alertType = alertType;
        this.title = title;
        this.message = message;
        this.details = details;
        this.remaining = remaining;
        this.wakeLock = wakeLock;
    }

    /**
     * Contact before Context selects the Telegram form, kind 0. Swapping the first two arguments
     * switches the channel.
     */
    public NativeMailJsonTask(JSONObject contact, Context context, String alertType, String title, String message,
            String details, AtomicInteger remaining, PowerManager.WakeLock wakeLock) {
        this.kind = 0;
        this.contact = contact;
        this.context = context;
        this.alertType = alertType;
        this.title = title;
        this.message = message;
        this.details = details;
        this.remaining = remaining;
        this.wakeLock = wakeLock;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // remaining and wakeLock pass through unchanged, and any kind other than 0 sends mail.
        switch (this.kind) {
            case 0:
                NativeMailSender.sendContactTelegramTask(this.context, this.contact, this.alertType, this.title, this.message, this.details, this.remaining, this.wakeLock);
                return;
            default:
                NativeMailSender.sendContactMailTask(this.context, this.contact, this.alertType, this.title, this.message, this.details, this.remaining, this.wakeLock);
                return;
        }
    }
}
