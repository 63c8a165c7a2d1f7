package com.veltelix.iam_ok;

import android.widget.CompoundButton;
import android.widget.EditText;

public final class TodoEditorCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int position;
    public final TodoEditorView editorView;
    public final EditText editText;

    /**
     * Takes the text field before the view, but the handler receives the view before the text
     * field.
     */
    public TodoEditorCheckedListener(int position, EditText editText, TodoEditorView editorView) {
        this.position = position;
        this.editorView = editorView;
        this.editText = editText;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        TodoEditorView.onRowChecked(this.position, this.editorView, this.editText, compoundButton, isChecked);
    }
}
