package com.veltelix.iam_ok;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public final class TodoEditorKeyListener implements View.OnKeyListener {
    public final EditText editText;
    public final TodoEditorView editorView;
    public final int position;

    public TodoEditorKeyListener(int position, EditText editText, TodoEditorView editorView) {
        this.editText = editText;
        this.editorView = editorView;
        this.position = position;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // The handler's result is returned unchanged; true tells Android the key event was
        // consumed.
        return TodoEditorView.onRowKey(this.editText, this.editorView, this.position, view, keyCode, keyEvent);
    }
}
