/*
 * Connects FallOverlayActivity's two click targets to its static handlers. Kind 0 goes to
 * onSosClick and any other kind to onUserOkClick, each given the activity and the clicked View.
 */
package com.veltelix.iam_ok;

import android.view.View;

public final class FallOverlayClickListener
            implements android.view.View.OnClickListener {
        public final FallOverlayActivity activity;
        public final int kind;

        public FallOverlayClickListener(
                FallOverlayActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final void onClick(View view) {
            switch (this.kind) {
                case 0:
                    FallOverlayActivity.onSosClick(this.activity, view);
                    return;
                default:
                    FallOverlayActivity.onUserOkClick(this.activity, view);
            }
        }
    }
