package com.veltelix.iam_ok;

import android.content.BroadcastReceiver;
import android.os.PowerManager;

/**
 * Carries a receiver's PendingResult and wake lock to a later point; kind 0 ends a check-in
 * confirmation, any other value a phase announcement. PendingResult.finish throws if called
 * twice, so run this only once.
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
                    AlarmReceiver.finishCheckIn(this.result, this.wakeLock);
                    return;
                default:
                    AlarmReceiver.finishPhaseAnnouncement(this.result, this.wakeLock);
                    return;
            }
        }
    }
