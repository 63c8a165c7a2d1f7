/*
 * A stateless touch listener that hands every event to OverlayService.onQuickMenuItemTouch and
 * returns its result. Because it has no fields, one instance can serve any number of views.
 */
package com.veltelix.iam_ok;

import android.view.MotionEvent;
import android.view.View;

public final class OverlayServiceTouchListener implements android.view.View.OnTouchListener {
        public OverlayServiceTouchListener() {
        }

        @Override // android.view.View.OnTouchListener
        public final boolean onTouch(View view, MotionEvent event) {
            return OverlayService.onQuickMenuItemTouch(view, event);
        }
    }
