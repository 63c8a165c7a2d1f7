/*
 * Packages one spoken FallDetectionService message, together with the name to use in it, as a
 * Runnable to be run later. Kind 0 calls speakImmobilityAlert, 1 speakImmobilityEscalation, 2
 * speakEscalationOutcome and any other value speakFallAnnouncement.
 */
package com.veltelix.iam_ok;

public final class FallDetectionMessageRunnable
            implements Runnable {
        public final FallDetectionService service;
        /**
         * The name is passed to every branch unchanged; this class does no null or empty check on
         * it.
         */
        public final String name;
        public final int kind;

        public FallDetectionMessageRunnable(
                FallDetectionService service, String name, int kind) {
            this.kind = kind;
            this.service = service;
            this.name = name;
        }

        @Override
        public final void run() {
            switch (this.kind) {
                case 0:
                    FallDetectionService.speakImmobilityAlert(this.service, this.name);
                    return;
                case 1:
                    FallDetectionService.speakImmobilityEscalation(this.service, this.name);
                    return;
                case 2:
                    FallDetectionService.speakEscalationOutcome(this.service, this.name);
                    return;
                default:
                    FallDetectionService.speakFallAnnouncement(this.service, this.name);
                    return;
            }
        }
    }
