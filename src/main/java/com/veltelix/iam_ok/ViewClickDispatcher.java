package com.veltelix.iam_ok;

import android.view.KeyEvent;
import android.view.View;

public final class ViewClickDispatcher implements View.OnClickListener {
    // Selects which click handler onClick() runs
    public final int kind;
    public final KeyEvent.Callback target;
    public final int position;

    /**
     * The first int is the position and the second the kind; swapping them selects the wrong
     * handler.
     */
    public ViewClickDispatcher(KeyEvent.Callback target, int position, int kind) {
        this.kind = kind;
        this.target = target;
        this.position = position;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                KhListViewActivity.onRowClick((KhListViewActivity) this.target, this.position, view);
                return;
            case 1:
                QuickReminderActivity.toggleDay((QuickReminderActivity) this.target, this.position, view);
                return;
            case 2:
                StickyNotesActivity.confirmDelete((StickyNotesActivity) this.target, this.position, view);
                return;
            default:
                TodoEditorView.removeRowClicked((TodoEditorView) this.target, this.position, view);
                return;
        }
    }
}
