/*
 * Carries a BroadcastReceiver.PendingResult, the handle a receiver gets from goAsync to keep its
 * broadcast open past onReceive, to a later point where the receiver's own finish method is
 * called. Kind 0 calls CalendarReceiver, 1 ChargingReceiver, 2 GeofenceReceiver, 3
 * ReminderReceiver and any other value VoiceClockReceiver.
 */
package com.veltelix.iam_ok;

import android.content.BroadcastReceiver;

public final class ReceiverFinishRunnable implements Runnable {
        public final int kind;
        public final BroadcastReceiver.PendingResult result;

        public ReceiverFinishRunnable(BroadcastReceiver.PendingResult result, int kind) {
            this.kind = kind;
            this.result = result;
        }

        @Override // java.lang.Runnable
        public final void run() {
            switch (this.kind) {
                case 0:
                    CalendarReceiver.finishPendingResult(this.result);
                    return;
                case 1:
                    ChargingReceiver.finishPendingResult(this.result);
                    return;
                case 2:
                    GeofenceReceiver.finishResult(this.result);
                    return;
                case 3:
                    ReminderReceiver.finishPendingResult(this.result);
                    return;
                default:
                    VoiceClockReceiver.finishPendingResult(this.result);
                    return;
            }
        }
    }
