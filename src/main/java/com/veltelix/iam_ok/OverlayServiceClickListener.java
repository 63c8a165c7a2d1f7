/*
 * Routes two overlay clicks to OverlayService. Kind 0 goes to cancelSosFromCountdown and any other
 * kind to onQuickMenuBackgroundClick, each given the service and the clicked View. A view that
 * needs the other handler needs a listener built with the other kind.
 */
package com.veltelix.iam_ok;

import android.view.View;

public final class OverlayServiceClickListener implements android.view.View.OnClickListener {
        public final OverlayService service;
        public final int kind;

        public OverlayServiceClickListener(OverlayService service, int kind) {
            this.kind = kind;
            this.service = service;
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            switch (this.kind) {
                case 0:
                    OverlayService.cancelSosFromCountdown(this.service, view);
                    return;
                default:
                    OverlayService.onQuickMenuBackgroundClick(this.service, view);
                    return;
            }
        }
    }
