/*
 * Routes clicks on the clipboard overlay's header controls to ClipboardOverlayService. Kind 0 goes
 * to onCloseClick, 1 to onClearClick and any other value to onOpenClick, each receiving the
 * service and the clicked View.
 */
package com.veltelix.iam_ok;

import android.view.View;

public final class ClipboardHeaderClickListener implements View.OnClickListener {
    public final int kind;
    public final ClipboardOverlayService service;

    public ClipboardHeaderClickListener(ClipboardOverlayService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override public final void onClick(View view) {
        switch (kind) {
            case 0: { ClipboardOverlayService.onCloseClick(service, view); break; }
            case 1: { ClipboardOverlayService.onClearClick(service, view); break; }
            default: { ClipboardOverlayService.onOpenClick(service, view); break; }
        }
    }
}
