/*
 * Edits a checklist as rows of a checkbox, a text field and a ✕ mark stacked in a white vertical
 * layout. The `lines` list is the model and `rowViews` holds each row's field and box in the same
 * order. Each structural change first copies what the user typed back into `lines` with
 * syncFromViews, then edits the list, then rebuild throws away all child views and makes one row
 * per line. Row indexes held by listeners therefore stay valid only until the next rebuild.
 * collect reads the current state and drops blank items.
 */
package com.veltelix.iam_ok

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class TodoEditorView(
    context: Context,
    private val accent: Int,
) : LinearLayout(context) {

    /**
     * Pairs a row's field and checkbox so syncFromViews can read both back by row index.
     */
    data class RowRefs(val edit: EditText, val check: CheckBox)

    /**
     * Items are edited in place, since syncFromViews and onRowChecked assign to text and checked;
     * setLines and removeLine keep at least one entry.
     */
    private val lines = mutableListOf<QuillTodoDelta.Line>()
    private val rowViews = mutableListOf<RowRefs>()

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        setPadding(dpI(4), dpI(4), dpI(4), dpI(4))
    }

    /**
     * Converts dp to pixels, truncating; with density 2.75, 4dp gives 11px.
     */
    private fun dpI(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Goes through collect, so a list holding only blank items counts as empty.
     */
    fun isEmpty(): Boolean = collect().isEmpty()

    /** Boş olmayan maddeleri, metni kırpılmış olarak döndürür. */
    fun collect(): List<QuillTodoDelta.Line> {
        syncFromViews()
        // Lines "  milk ", "" and "   " give a single Line("milk"); the copies returned do not
        // share objects with the model.
        return lines.filter { l -> !l.text.isBlank() }.map { l ->
            QuillTodoDelta.Line(l.text.trim(), l.checked)
        }
    }

    /** Verilen maddeleri yükler. */
    fun setLines(source: List<QuillTodoDelta.Line>) {
        lines.clear()
        source.forEach { l ->
            lines.add(QuillTodoDelta.Line(l.text, l.checked))
        }
        // Keeps one blank row so the editor never shows zero rows.
        if (lines.isEmpty()) {
            lines.add(QuillTodoDelta.Line("", false))
        }
        // -1 is outside every index range, so no row takes focus.
        rebuild(focusAfterRebuild = -1)
    }

    private fun syncFromViews() {
        // Copies only indexes that exist in both lists; surplus views are ignored.
        rowViews.forEachIndexed { i, rv ->
            if (i < lines.size) {
                lines[i].text = rv.edit.text.toString()
                lines[i].checked = rv.check.isChecked
            }
        }
    }

    private fun removeLine(index: Int, focusAfter: Boolean = true) {
        syncFromViews()
        // Syncs before the range check so text typed in other rows survives the rebuild.
        if (index !in lines.indices) return
        lines.removeAt(index)
        if (lines.isEmpty()) {
            lines.add(QuillTodoDelta.Line("", false))
        }
        val focusIndex = if (focusAfter) {
            // Focus moves to the row above; removing row 0 focuses the new row 0.
            if (index - 1 >= 0) index - 1 else 0
        } else -1
        rebuild(focusAfterRebuild = focusIndex)
    }

    private fun insertLineAfter(index: Int) {
        syncFromViews()
        // With 3 lines and index 2, the blank line goes in at 3, the end; the cap keeps `at`
        // within add's valid range.
        val at = (index + 1).coerceAtMost(lines.size)
        lines.add(at, QuillTodoDelta.Line("", false))
        rebuild(focusAfterRebuild = at)
    }

    private fun rebuild(focusAfterRebuild: Int) {
        // Every row gets new views and listeners capture fresh indexes, which is why callers can
        // pass plain list positions.
        removeAllViews()
        rowViews.clear()
        lines.forEachIndexed { i, line ->
            addView(buildRow(i, line))
        }
        if (focusAfterRebuild in rowViews.indices) {
            val focused = rowViews[focusAfterRebuild].edit
            focused.requestFocus()
            // Puts the caret after the existing text.
            focused.setSelection(focused.text.length)
            // Posted instead of run inline, so it runs later on the UI thread rather than inside
            // this rebuild.
            focused.post(DispatchCall(this, 12, focused))
        }
    }

    private fun buildRow(index: Int, line: QuillTodoDelta.Line): View {
        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = android.view.Gravity.TOP
            setPadding(0, dpI(4), 0, dpI(4))
        }
        val edit = EditText(context).apply {
            setText(line.text)
            hint = "Madde"
            textSize = 16.5f
            setTextColor(TEXT_NORMAL)
            setHintTextColor(Color.parseColor("#BDBDBD"))
            background = null
            setPadding(dpI(4), dpI(6), dpI(4), dpI(6))
            setLineSpacing(dpI(3).toFloat(), 1f)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_ACTION_NEXT
            // With horizontal scrolling off, long text wraps over up to 8 lines.
            setHorizontallyScrolling(false)
            maxLines = 8
            // Zero width with weight 1 makes the field fill the space between the box and the ✕.
            layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        }
        val check = CheckBox(context).apply {
            isChecked = line.checked
            buttonTintList = ColorStateList.valueOf(accent)
            scaleX = 1.15f
            scaleY = 1.15f
            setPadding(0, 0, dpI(2), 0)
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpI(2)
            }
            // The listener keeps this row's index, which matches `lines` until the next rebuild.
            setOnCheckedChangeListener(TodoEditorCheckedListener(index, edit, this@TodoEditorView))
        }
        applyCheckedStyle(edit, line.checked)
        // The IME Next action or a hardware Enter key-down inserts a blank row below and focuses
        // it; returning true consumes the event.
        edit.setOnEditorActionListener { _, actionId, ev ->
            val enterKey = ev != null && ev.keyCode == KeyEvent.KEYCODE_ENTER && ev.action == KeyEvent.ACTION_DOWN
            val done = actionId == EditorInfo.IME_ACTION_NEXT || enterKey
            if (done) {
                insertLineAfter(index)
                true
            } else false
        }
        // Boş maddede Backspace: satırı sil ve önceki satıra geç; tek satır varsa dokunma
        edit.setOnKeyListener(TodoEditorKeyListener(index, edit, this))
        val del = TextView(context).apply {
            text = "\u2715"
            textSize = 15f
            setTextColor(Color.parseColor("#9E9E9E"))
            setPadding(dpI(12), dpI(8), dpI(6), dpI(8))
            contentDescription = "Maddeyi sil"
            setOnClickListener(ViewClickDispatcher(this@TodoEditorView, index, 3))
        }
        row.addView(check)
        row.addView(edit)
        row.addView(del)
        rowViews.add(RowRefs(edit, check))

        val holder = LinearLayout(context).apply {
            orientation = VERTICAL
        }
        holder.addView(row)
        // Adds a divider under every row except the last; rebuild only builds rows after `lines`
        // is final.
        if (index < lines.size - 1) {
            val div = View(context).apply {
                setBackgroundColor(Color.parseColor("#EEEEEE"))
                layoutParams = LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, dpI(1),
                )
            }
            holder.addView(div)
        }
        return holder
    }

    private fun applyCheckedStyle(edit: EditText, checked: Boolean) {
        if (checked) {
            edit.paintFlags = edit.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            edit.setTextColor(TEXT_DONE)
        } else {
            // Masking with the inverse clears only the strike-through bit and leaves the other
            // paint flags alone.
            edit.paintFlags = edit.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            edit.setTextColor(TEXT_NORMAL)
        }
        edit.typeface = Typeface.DEFAULT
    }

    companion object {
        private val TEXT_NORMAL = Color.parseColor("#212121")
        private val TEXT_DONE = Color.parseColor("#9E9E9E")

        /** TodoEditorCheckedListener: the row's box was ticked or cleared. */
        @JvmStatic
        fun onRowChecked(index: Int, view: TodoEditorView, edit: EditText, button: CompoundButton, checked: Boolean) {
            // Updates the model without a sync; the size check skips an index from an older
            // layout.
            if (index < view.lines.size) view.lines[index].checked = checked
            view.applyCheckedStyle(edit, checked)
        }

        /** TodoEditorKeyListener: Backspace on an empty item removes the row and focuses the one above. */
        @JvmStatic
        fun onRowKey(edit: EditText, view: TodoEditorView, index: Int, v: View, keyCode: Int, ev: KeyEvent): Boolean =
            if (keyCode == KeyEvent.KEYCODE_DEL && ev.action == KeyEvent.ACTION_DOWN) {
                // Only when the field is empty and another line remains; otherwise returning false
                // lets the EditText handle the key as usual. Matching only ACTION_DOWN keeps the
                // key-up from acting a second time.
                if (edit.text.isEmpty() && view.lines.size > 1) {
                    view.removeLine(index, focusAfter = true)
                    true
                } else false
            } else false

        /** ViewClickDispatcher tür 3: the row's ✕ mark removes it without moving focus. */
        @JvmStatic
        fun removeRowClicked(view: TodoEditorView, index: Int, v: View) {
            view.removeLine(index, focusAfter = false)
        }

        /** DispatchCall (default kind): asks for the soft keyboard on the focused row. */
        @JvmStatic
        fun showKeyboard(view: TodoEditorView, edit: EditText) {
            // The safe cast leaves imm null if the service is not an InputMethodManager, and then
            // nothing is shown.
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
