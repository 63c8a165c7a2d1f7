/*
 * One dialog click listener covers two unrelated dialogs. The target and activity are kept as
 * loose types and cast back in onClick according to kind.
 */
package com.veltelix.iam_ok;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Kind 0 needs an ArrayList here and a QuickKhActivity as activity; any other kind needs a
     * CheckBox and a SpeedTestActivity. A mismatch throws ClassCastException, but only when the
     * dialog button is pressed.
     */
    public final Object target;
    public final Activity activity;

    public DialogClickListener(Object target, Activity activity, int kind) {
        this.kind = kind;
        this.target = target;
        this.activity = activity;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                QuickKhActivity.onListDialogClick((java.util.ArrayList) target,
                        (QuickKhActivity) activity, dialog, which); break;
            }
            default: {
                SpeedTestActivity.confirmDataWarning((CheckBox) target,
                        (SpeedTestActivity) activity, dialog, which); break;
            }
        }
    }
}
