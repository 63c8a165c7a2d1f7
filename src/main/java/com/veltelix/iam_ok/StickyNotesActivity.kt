package com.veltelix.iam_ok

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * Yapışkan notlar: düz not (EditText) ya da yapılacaklar listesi (TodoEditorView, Quill delta
 * olarak QuillTodoDelta ile saklanır). Buradan eklenen notlar Dart işleyene kadar
 * `pending_sticky_notes` kuyruğunda (iam_ok_native) durur; ekran bu kuyruğu listeler, düzenler
 * ve siler. Kuyruk okunamazsa ekran hata raporu göndermeyi önerir.
 *
 * Kayıt: `id`, `type` ("note" | "todo"), `text` (düz metin), `delta` (yalnız todo: Quill delta),
 * `createdAtMs`, `updatedAtMs`.
 */
class StickyNotesActivity : Activity() {

    companion object {
        const val KEY_QUEUE = "pending_sticky_notes"
        const val TYPE_NOTE = "note"
        const val TYPE_TODO = "todo"

        /** ActivityViewClickListener tür 16: alt butonlar. */
        @JvmStatic fun runFooterAction(action: () -> Any?, v: View) { action.invoke() }

        /** StickyNotesClickListener tür 0: düz not düzenleyicisinin "Kaydet"i. */
        @JvmStatic
        fun saveEditedNote(edit: EditText, a: StickyNotesActivity, position: Int, dialog: DialogInterface, which: Int) {
            val text = edit.text.toString().trim()
            if (text.isEmpty()) {
                Toast.makeText(a, Str.get(a, "ktSnEmpty", "Not boş"), Toast.LENGTH_SHORT).show()
                return
            }
            a.store(position, JSONObject().put("type", TYPE_NOTE).put("text", text))
        }

        /** StickyNotesClickListener tür 1: yapılacaklar düzenleyicisinin "Kaydet"i. */
        @JvmStatic
        fun saveTodoEdit(editor: TodoEditorView, a: StickyNotesActivity, position: Int, dialog: DialogInterface, which: Int) {
            val lines = editor.collect()
            if (lines.isEmpty()) {
                Toast.makeText(a, Str.get(a, "ktSnEmpty", "Not boş"), Toast.LENGTH_SHORT).show()
                return
            }
            a.store(position, JSONObject().put("type", TYPE_TODO)
                .put("text", QuillTodoDelta.toPlainText(lines)).put("delta", QuillTodoDelta.build(lines)))
        }

        /** StickyNotesDialogListener tür 0: silme onayı (düz not). */
        @JvmStatic
        fun deleteNote(a: StickyNotesActivity, index: Int, dialog: DialogInterface, which: Int) {
            a.remove(index)
        }

        /** StickyNotesDialogListener tür 1: silme onayı (yapılacaklar listesi). */
        @JvmStatic
        fun deleteTodoNote(a: StickyNotesActivity, index: Int, dialog: DialogInterface, which: Int) {
            a.remove(index)
        }

        /** StickyNotesSupplier tür 0: hata raporunu paylaşım/mail ile gönder. */
        @JvmStatic
        fun sendCrashReport(a: StickyNotesActivity): Any {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, Str.get(a, "ktSnReportSubject", "Yapışkan notlar hata raporu"))
                putExtra(Intent.EXTRA_TEXT, a.crashReport)
            }
            a.startActivity(Intent.createChooser(send, Str.get(a, "ktSnReportSend", "Raporu gönder")))
            a.finish()
            return Unit
        }

        /** StickyNotesSupplier tür 1: raporu göndermeden kapat. */
        @JvmStatic
        fun closeWithoutReport(a: StickyNotesActivity): Any { a.finish(); return Unit }

        /** ViewClickDispatcher tür 2: düzenleyicideki "Sil" — silme onayını sorar. */
        @JvmStatic
        fun confirmDelete(a: StickyNotesActivity, position: Int, view: View) {
            val isTodo = a.notes.optJSONObject(position)?.optString("type") == TYPE_TODO
            AlertDialog.Builder(a)
                .setMessage(Str.get(a, "ktSnDeleteAsk", "Bu not silinsin mi?"))
                .setPositiveButton(Str.get(a, "ktSnDelete", "Sil"), StickyNotesDialogListener(a, position, if (isTodo) 1 else 0))
                .setNegativeButton(Str.get(a, "ktCancel", "Vazgeç"), null)
                .show()
        }
    }

    private val navy = Color.parseColor("#002244")
    private val yellow = Color.parseColor("#F9A825")
    internal var notes = JSONArray()
    internal var crashReport = ""
    private var editor: AlertDialog? = null
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#66000000")))
        val raw = prefs().getString(KEY_QUEUE, "[]") ?: "[]"
        notes = try { JSONArray(raw) } catch (e: Exception) {
            offerCrashReport(e, raw); return
        }
        setContentView(buildScreen())
        render()
    }

    private fun prefs() = getSharedPreferences("iam_ok_native", MODE_PRIVATE)

    /** The queue could not be read: offer to send a report of it instead of the list. */
    private fun offerCrashReport(e: Exception, raw: String) {
        Log.e("IAM_OK_STICKY", "Not kuyruğu okunamadı: ${e.message}")
        crashReport = "$KEY_QUEUE: ${e.javaClass.simpleName}: ${e.message}\n\n$raw"
        val card = screenCard(this)
        card.addView(screenHeading(this, Str.get(this, "ktSnReportTitle", "⚠️ Notlar okunamadı"), navy, 10))
        card.addView(screenMessage(this,
            Str.get(this, "ktSnReportBody", "Kayıtlı notlar bozuk görünüyor. Hata raporu gönderilsin mi?")))
        card.addView(screenRow(this,
            footerButton("Kapat", false, StickyNotesSupplier(1, this)),
            footerButton(Str.get(this, "ktSnReportSend", "Raporu gönder"), true, StickyNotesSupplier(0, this)),
            gapDp = 8))
        setContentView(screenRoot(this, card, 40))
    }

    private fun buildScreen(): FrameLayout {
        val card = screenCard(this)
        card.addView(screenHeading(this, Str.get(this, "ktSnTitle", "📝 Yapışkan Notlar"), navy, 10))
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        card.addView(ScrollView(this).apply { addView(list) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpI(340)))
        card.addView(screenRow(this,
            footerButton("Kapat", false) { finish() },
            footerButton(Str.get(this, "ktSnAddList", "+ Liste"), true) { showEditorFor(-1, true) },
            footerButton(Str.get(this, "ktSnAddNote", "+ Not"), true) { showEditorFor(-1, false) },
            topDp = 12, gapDp = 8))
        return screenRoot(this, card, 40)
    }

    private fun render() {
        list.removeAllViews()
        if (notes.length() == 0) {
            list.addView(screenEmptyText(this, Str.get(this, "ktSnNone", "Not yok. Aşağıdan ekleyin.")))
        }
        for (i in 0 until notes.length()) {
            val n = notes.optJSONObject(i) ?: continue
            val isTodo = n.optString("type") == TYPE_TODO
            val preview = if (isTodo)
                QuillTodoDelta.parse(n.optString("delta")).joinToString("\n") { (if (it.checked) "☑ " else "☐ ") + it.text }
            else n.optString("text")
            list.addView(TextView(this).apply {
                text = preview; textSize = 14f; setTextColor(Color.parseColor("#212121"))
                maxLines = 6
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE; cornerRadius = dp(10f)
                    setColor(Color.parseColor("#FFF9C4"))
                }
                setPadding(dpI(12), dpI(10), dpI(12), dpI(10))
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dpI(8) }
                setOnClickListener { showEditorFor(i, isTodo) }
            })
        }
    }

    /** Editor dialog for note [position] (-1: a new one), plain or checklist. */
    private fun showEditorFor(position: Int, todo: Boolean) {
        val existing = notes.optJSONObject(position)
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpI(16), dpI(8), dpI(16), 0) }
        val view: View = if (todo) TodoEditorView(this, yellow).apply {
            setLines(QuillTodoDelta.parse(existing?.optString("delta")))
        } else EditText(this).apply {
            setText(existing?.optString("text") ?: "")
            hint = Str.get(this@StickyNotesActivity, "ktSnHint", "Notunuz…")
            minLines = 3
        }
        body.addView(view)
        if (position >= 0) {
            body.addView(TextView(this).apply {
                text = Str.get(this@StickyNotesActivity, "ktSnDeleteLink", "🗑 Sil"); textSize = 13f
                setTextColor(Color.parseColor("#C62828")); setPadding(0, dpI(10), 0, dpI(4))
                setOnClickListener(ViewClickDispatcher(this@StickyNotesActivity, position, 2))
            })
        }
        editor = AlertDialog.Builder(this)
            .setTitle(if (todo) Str.get(this, "ktSnTodoTitle", "Yapılacaklar") else Str.get(this, "ktSnNoteTitle", "Not"))
            .setView(body)
            .setPositiveButton(Str.get(this, "ktSave", "Kaydet"), StickyNotesClickListener(view, this, position, if (todo) 1 else 0))
            .setNegativeButton(Str.get(this, "ktCancel", "Vazgeç"), null)
            .show()
    }

    /** Writes [note] at [position] (keeping its id and creation time) or appends it (-1). */
    internal fun store(position: Int, note: JSONObject) {
        val now = System.currentTimeMillis()
        val old = notes.optJSONObject(position)
        note.put("id", old?.optLong("id") ?: now).put("createdAtMs", old?.optLong("createdAtMs") ?: now)
            .put("updatedAtMs", now)
        if (old != null) notes.put(position, note) else notes.put(note)
        save()
    }

    internal fun remove(index: Int) {
        if (index in 0 until notes.length()) notes.remove(index)
        editor?.dismiss()
        save()
    }

    private fun save() {
        prefs().edit().putString(KEY_QUEUE, notes.toString()).apply()
        render()
    }

    // ── UI yardımcıları ──────────────────────────────────────────────────────

    private fun footerButton(label: String, filled: Boolean, onTap: () -> Any?) =
        screenButton(this, label, filled, navy, navy, 16, onTap, size = 13.5f)
}
