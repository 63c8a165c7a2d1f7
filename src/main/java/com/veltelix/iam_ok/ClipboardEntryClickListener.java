/*
 * Binds a click on one clipboard entry to ClipboardOverlayService and carries the entry id so the
 * handler knows which item was hit. Kind 0 goes to onItemClick and any other kind to
 * onItemDeleteClick.
 */
package com.veltelix.iam_ok;

import android.view.View;

public final class ClipboardEntryClickListener implements View.OnClickListener {
    public final int kind;
    public final ClipboardOverlayService service;
    public final long id;

    public ClipboardEntryClickListener(ClipboardOverlayService service, long id, int kind) {
        this.kind = kind;
        this.service = service;
        this.id = id;
    }

    @Override public final void onClick(View view) {
        switch (kind) {
            case 0: { ClipboardOverlayService.onItemClick(service, id, view); break; }
            default: { ClipboardOverlayService.onItemDeleteClick(service, id, view); break; }
        }
    }
}
