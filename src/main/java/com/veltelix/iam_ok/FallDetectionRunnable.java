/*
 * Defers one of two FallDetectionService escalation steps as a Runnable. Kind 0 calls
 * fireFallEscalationIfActive and any other kind fireImmobilityEscalationIfActive. This class
 * checks no state itself, so whether a late run does anything is up to the service method.
 */
package com.veltelix.iam_ok;

public final class FallDetectionRunnable
            implements Runnable {
        public final FallDetectionService service;
        public final int kind;

        public FallDetectionRunnable(
                FallDetectionService service, int kind) {
            this.kind = kind;
            this.service = service;
        }

        @Override
        public final void run() {
            switch (this.kind) {
                case 0:
                    FallDetectionService.fireFallEscalationIfActive(this.service);
                    return;
                default:
                    FallDetectionService.fireImmobilityEscalationIfActive(this.service);
                    return;
            }
        }
    }
