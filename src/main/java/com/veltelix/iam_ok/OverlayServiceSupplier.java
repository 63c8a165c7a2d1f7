/*
 * Wraps one of two OverlayService flash-note actions as a Function0. Kind 0 calls
 * dismissFlashNoteAction and any other kind calls sendFlashNoteCheckin, and invoke returns the
 * service method's result unchanged.
 */
package com.veltelix.iam_ok;

public final class OverlayServiceSupplier implements kotlin.jvm.functions.Function0<Object> {
        public final OverlayService service;
        public final int kind;

        public OverlayServiceSupplier(OverlayService service, int kind) {
            this.kind = kind;
            this.service = service;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return OverlayService.dismissFlashNoteAction(this.service);
                default:
                    return OverlayService.sendFlashNoteCheckin(this.service);
            }
        }
    }
