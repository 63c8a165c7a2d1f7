/*
 * Handles a dialog button for deleting a sticky note. Kind 0 calls deleteNote and any other kind
 * calls deleteTodoNote, each given the index fixed at construction. The index is not checked here,
 * so it must still point at the intended note when the button is pressed.
 */
package com.veltelix.iam_ok;

import android.content.DialogInterface;

public final class StickyNotesDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final StickyNotesActivity activity;
    public final int index;

    public StickyNotesDialogListener(StickyNotesActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override public final void onClick(DialogInterface dialog, int id) {
        switch (kind) {
            case 0: { StickyNotesActivity.deleteNote(activity, index, dialog, id); break; }
            default: { StickyNotesActivity.deleteTodoNote(activity, index, dialog, id); break; }
        }
    }
}
