/*
 * Handles a dialog button for the two sticky-note editors, passing the editor view, the activity
 * and the note position to the matching save method. Kind 0 calls saveEditedNote and any other
 * kind calls saveTodoEdit.
 */
package com.veltelix.iam_ok;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

public final class StickyNotesClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final View view;
    public final StickyNotesActivity activity;
    public final int position;

    public StickyNotesClickListener(View view, StickyNotesActivity activity, int position, int kind) {
        this.kind = kind;
        this.view = view;
        this.activity = activity;
        this.position = position;
    }

    @Override public final void onClick(DialogInterface dialog, int id) {
        switch (kind) {
            case 0: { StickyNotesActivity.saveEditedNote((EditText) view, activity, position, dialog, id); break; }
            default: { StickyNotesActivity.saveTodoEdit((TodoEditorView) view, activity, position, dialog, id); break; }
        }
    }
}
