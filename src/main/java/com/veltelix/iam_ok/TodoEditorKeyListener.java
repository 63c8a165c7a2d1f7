package com.veltelix.iam_ok;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public final class TodoEditorKeyListener implements View.OnKeyListener {
    public final EditText editText;
    public final TodoEditorView editorView;
    public final int position;

    public TodoEditorKeyListener(int i, EditText editText, TodoEditorView todoEditorView) {
        this.editText = editText;
        this.editorView = todoEditorView;
        this.position = i;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        // The handler's result is returned unchanged; true tells Android the key event was
        // consumed.
        return TodoEditorView.attachRow$lambda$2(this.editText, this.editorView, this.position, view, i, keyEvent);
    }
}
