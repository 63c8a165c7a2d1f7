package com.veltelix.iam_ok;

import android.content.Context;

public final class ReceiverManagerSupplier
            implements kotlin.jvm.functions.Function0<Object> {
        public final Context context;
        public final String name;
        public final int kind;

        /**
         * This form fixes kind at 3, which falls to the default branch and speaks through
         * VoiceClockManager.
         */
        public ReceiverManagerSupplier(Context context, String name) {
            this.kind = 3;
            this.context = context;
            this.name = name;
        }

        /**
         * kind 0 is calendar, 1 geofence, 2 reminder; any other value goes to VoiceClockManager.
         */
        public ReceiverManagerSupplier(Context context, int kind, String name) {
            this.kind = kind; this.name = name; this.context = context;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0: return CalendarReceiver.speakText(this.context, this.name);
                case 1: return GeofenceManager.speakText(this.context, this.name);
                case 2: return ReminderReceiver.speakText(this.context, this.name);
                default: return VoiceClockManager.speakAnnouncement(this.context, this.name);
            }
        }
    }
