package com.veltelix.iam_ok;

import android.content.BroadcastReceiver;
import android.os.PowerManager;

/**
 * Carries a receiver's PendingResult and wake lock to a later point; kind 0 uses the deferred
 * variant, any other value the immediate one. PendingResult.finish throws if called twice, so run
 * this only once.
 */
public final class AlarmReceiverRunnable implements Runnable {
        public final BroadcastReceiver.PendingResult result;
        public final PowerManager.WakeLock wakeLock;
        public final int kind;

        public AlarmReceiverRunnable(BroadcastReceiver.PendingResult pendingResult, PowerManager.WakeLock wakeLock, int kind) {
            this.kind = kind;
            this.result = pendingResult;
            this.wakeLock = wakeLock;
        }

        @Override // java.lang.Runnable
        public final void run() {
            switch (this.kind) {
                case 0:
                    AlarmReceiver.finishAndReleaseDeferred(this.result, this.wakeLock);
                    return;
                default:
                    AlarmReceiver.finishAndRelease(this.result, this.wakeLock);
                    return;
            }
        }
    }
