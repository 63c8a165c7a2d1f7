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
    public TodoEditorCheckedListener(int i, EditText editText, TodoEditorView todoEditorView) {
        this.position = i;
        this.editorView = todoEditorView;
        this.editText = editText;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        TodoEditorView.attachRow$lambda$0(this.position, this.editorView, this.editText, compoundButton, z);
    }
}
