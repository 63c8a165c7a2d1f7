package com.veltelix.iam_ok;

/**
 * kind picks the OverlayService step: 0 is tap dismiss, 1 is SOS reset, 2 is menu dismiss plus SOS
 * start; any other value updates the check-in colour.
 */
public final class OverlayServiceRunnable implements Runnable {
        public final OverlayService service;
        public final int kind;

        public OverlayServiceRunnable(OverlayService overlayService, int i) {
            this.kind = i;
            this.service = overlayService;
        }

        @Override // java.lang.Runnable
        public final void run() {
            switch (this.kind) {
                case 0:
                    OverlayService.dismissFlashNoteOnTap(this.service);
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
