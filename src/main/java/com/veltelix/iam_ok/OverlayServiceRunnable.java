package com.veltelix.iam_ok;

/**
 * kind picks the OverlayService step: 0 is note dismiss, 1 is SOS reset, 2 is menu dismiss plus SOS
 * start; any other value updates the check-in colour.
 */
public final class OverlayServiceRunnable implements Runnable {
        public final OverlayService service;
        public final int kind;

        public OverlayServiceRunnable(OverlayService service, int kind) {
            this.kind = kind;
            this.service = service;
        }

        @Override // java.lang.Runnable
        public final void run() {
            switch (this.kind) {
                case 0:
                    OverlayService.dismissFlashNote(this.service);
                    return;
                case 1:
                    OverlayService.resetSosState(this.service);
                    return;
                case 2:
                    OverlayService.dismissQuickMenuAndStartSos(this.service);
                    return;
                default:
                    OverlayService.updateColorAfterCheckin(this.service);
                    return;
            }
        }
    }
