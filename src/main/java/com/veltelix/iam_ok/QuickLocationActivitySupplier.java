/*
 * Wraps one of four QuickLocationActivity actions as a Function0 chosen by kind. Kind 0 calls
 * cancelForm, 1 onSaveClicked, 2 closeMessageCard and any other value openFavoritesPage. The
 * static call's result is returned unchanged.
 */
package com.veltelix.iam_ok;

public final class QuickLocationActivitySupplier
            implements kotlin.jvm.functions.Function0<Object> {
        public final QuickLocationActivity activity;
        public final int kind;

        public QuickLocationActivitySupplier(
                QuickLocationActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return QuickLocationActivity.cancelForm(this.activity);
                case 1:
                    return QuickLocationActivity.onSaveClicked(this.activity);
                case 2:
                    return QuickLocationActivity.closeMessageCard(this.activity);
                default:
                    return QuickLocationActivity.openFavoritesPage(this.activity);
            }
        }
    }
