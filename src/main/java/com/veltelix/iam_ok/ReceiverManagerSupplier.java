/*
 * Wraps a request to speak one text as a Function0, choosing the speaker by kind. Kind 0 uses
 * CalendarReceiver, 1 GeofenceManager, 2 ReminderReceiver and any other value
 * VoiceClockManager.speakAnnouncement. The context and text reach the chosen method unchanged, and
 * its result is returned.
 */
package com.veltelix.iam_ok;

import android.content.Context;

public final class ReceiverManagerSupplier
            implements kotlin.jvm.functions.Function0<Object> {
        public final Context context;
        public final String text;
        public final int kind;

        /**
         * This two-argument form fixes kind at 3, which reaches the default branch and so the
         * VoiceClockManager announcement.
         */
        public ReceiverManagerSupplier(Context context, String text) {
            this.kind = 3;
            this.context = context;
            this.text = text;
        }

        public ReceiverManagerSupplier(Context context, int kind, String text) {
            this.kind = kind; this.text = text; this.context = context;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0: return CalendarReceiver.speakText(this.context, this.text);
                case 1: return GeofenceManager.speakText(this.context, this.text);
                case 2: return ReminderReceiver.speakText(this.context, this.text);
                default: return VoiceClockManager.speakAnnouncement(this.context, this.text);
            }
        }
    }
