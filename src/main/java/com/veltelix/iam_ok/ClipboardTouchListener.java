/*
 * Sends touch events from three clipboard overlay views to ClipboardOverlayService. Kind 0 goes to
 * onBubbleTouch, 1 to onHandleTouch and any other value to onPanelTouch.
 */
package com.veltelix.iam_ok;

import android.view.MotionEvent;
import android.view.View;

public final class ClipboardTouchListener implements View.OnTouchListener {
    public final int kind;
    public final ClipboardOverlayService service;

    public ClipboardTouchListener(ClipboardOverlayService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    /**
     * The handler's boolean is returned as is; true marks the event consumed, and false lets the
     * view's own touch handling run.
     */
    @Override public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (kind) {
            case 0: { return ClipboardOverlayService.onBubbleTouch(service, view, motionEvent); }
            case 1: { return ClipboardOverlayService.onHandleTouch(service, view, motionEvent); }
            default: { return ClipboardOverlayService.onPanelTouch(service, view, motionEvent); }
        }
    }
}
