/*
 * Wraps one of two FavoriteLocationsViewActivity actions as a Function0 to run later. Kind 0 calls
 * openAppPageAction and any other kind calls closeActivityAction, and invoke returns that call's
 * result unchanged. The activity stays referenced for as long as this object lives.
 */
package com.veltelix.iam_ok;

public final class FavoriteLocationsActivitySupplier
            implements kotlin.jvm.functions.Function0<Object> {
        public final FavoriteLocationsViewActivity activity;
        public final int kind;

        public FavoriteLocationsActivitySupplier(
                FavoriteLocationsViewActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            switch (this.kind) {
                case 0:
                    return FavoriteLocationsViewActivity.openAppPageAction(this.activity);
                default:
                    return FavoriteLocationsViewActivity.closeActivityAction(this.activity);
            }
        }
    }
