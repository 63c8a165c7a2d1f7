/*
 * Robolectric tests that drive the quick-entry, calendar, hz-history and sticky-note screens
 * through their visible widgets, then check what landed in SharedPreferences and in the JSON
 * queues stored there. Each screen is started with buildActivity(...).setup(), and its view tree
 * is flattened recursively. Buttons are found by their exact label and clicked, so renaming a
 * label breaks the matching test. Dialog steps read the latest AlertDialog through
 * ShadowAlertDialog and confirm with its positive button, idling the main looper so posted work
 * runs before the stores are read. The last test calls QuillTodoDelta.build and parse directly.
 */
package com.veltelix.iam_ok

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.veltelix.iam_ok.QuillTodoDelta.Line
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every access fetches the "iam_ok_native" store again and sees commits made
     * earlier in the test.
     */
    private val native get() = app.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)

    /**
     * Depth-first pre-order walk: a view comes before its children, and children come in index
     * order. So first() returns the earliest widget in layout order and last() the latest.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun <T : Activity> start(c: Class<T>) = Robolectric.buildActivity(c).setup().get()
    private fun Activity.views() = views(window.decorView)
    private fun Activity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Matching is on the whole text, not contains. If no TextView carries exactly that label,
     * first() throws NoSuchElementException.
     */
    private fun click(vs: List<View>, text: String) = vs.filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()
    /**
     * The cast throws if no dialog has been shown yet.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun dlg() = views(dialog().window!!.decorView)
    /**
     * Idling after the click lets handlers posted by the dialog run before the next assertion
     * reads the stores.
     */
    private fun ok() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun quickScreensSaveToTheStores() {
        val tz = start(QuickTzActivity::class.java)
        tz.views().filterIsInstance<EditText>().first().setText("Kira")
        click(tz.views(), "Her Ay"); click(tz.views(), "✓ Kur")
        assertTrue(tz.isFinishing)
        assertEquals("monthly", app.getSharedPreferences("iam_ok_tz", 0).getString("tz_0_repeat_type", null))
        assertEquals("Kira", JSONArray(native.getString("pending_tz", "[]")).getJSONObject(0).getString("title"))
        // Its ids are non-negative, as the flash note's "Gördüm" acknowledges only those (the free plan allows six).
        repeat(5) { start(QuickTzActivity::class.java).run { views().filterIsInstance<EditText>().first().setText("G$it"); click(views(), "✓ Kur") } }
        val days = JSONArray(native.getString("pending_tz", "[]"))
        // Passing the queue as the message prints its entries when the count or an id check fails.
        assertTrue(days.toString(), days.length() == 6 && (0 until 6).all { days.getJSONObject(it).getInt("id") >= 0 })

        val hz = start(QuickReminderActivity::class.java)
        hz.views().filterIsInstance<EditText>().first().setText("Çiçekleri sula")
        click(hz.views(), "Seçili Günler")
        // Monday only
        hz.views().filterIsInstance<TextView>().filter { it.text.length == 3 }.takeLast(6).forEach { it.performClick() }
        click(hz.views(), "✓ Kur")
        val slot = app.getSharedPreferences(ReminderReceiver.PREFS_NAME, 0)
        // The days string has seven characters with Monday first. Clicking off the last six day
        // chips leaves only the first position set.
        assertEquals("1000000", slot.getString("hz_0_days", null))
        assertEquals("surekli", JSONArray(native.getString("pending_reminders", "[]")).getJSONObject(0).getString("repeatType"))
    }

    @Test fun quickScreensStopAtThePlanLimit() {
        // Plan flags and limits are stored as strings. commit() writes synchronously, so the
        // activities see them when they start.
        native.edit().putString("is_pro", "false").putString("tz_free", "1").putString("hz_free", "1").commit()
        // One special day and one reminder are registered here, which fills both free limits of 1
        // before the screens open.
        CalendarReceiver.scheduleAndRegister(app, 1, System.currentTimeMillis() + 86_400_000L, "A", "", 0, 9, 0, "yearly", false, 0, 1, 1, emptyList<Int>())
        ReminderReceiver.scheduleAndRegister(app, 1, System.currentTimeMillis() + 86_400_000L, "B", 0, false, "birKere", "1111111", "09:00", false, "[]", false)
        for (a in listOf(start(QuickTzActivity::class.java), start(QuickReminderActivity::class.java))) {
            // At the limit, both screens show no input field and instead show text containing "en
            // fazla 1".
            assertTrue(a.views().none { it is EditText })
            assertTrue(a.texts().any { it.contains("en fazla 1") })
        }
        // With is_pro set to "true", the same registered reminder no longer blocks the form.
        native.edit().putString("is_pro", "true").commit()
        assertTrue(start(QuickReminderActivity::class.java).views().any { it is EditText })
    }

    @Test fun calendarViewListsDaysAndOpensTheAppCalendar() {
        val t = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        CalendarReceiver.scheduleAndRegister(app, 5, t.timeInMillis, "Yıldönümü", "", 4, 9, 0, "yearly", false, 0,
            t.get(Calendar.DAY_OF_MONTH), t.get(Calendar.MONTH) + 1, emptyList<Int>())
        val a = start(CalendarViewActivity::class.java)
        assertTrue(a.texts().any { it.contains("Yıldönümü") && it.contains("Yarın") })
        click(a.views(), "Takvimi Aç")
        // nextStartedActivity returns the Intent that the shadow recorded when "Takvimi Aç" was
        // clicked.
        assertEquals("calendar", shadowOf(a).nextStartedActivity.getStringExtra("open_page"))
    }

    @Test fun hzHistoryChipsChooseWhatIsListed() {
        HzLogManager.onMissed(app, 1, 2, "08:00", "Su iç")
        HzLogManager.onMissed(app, 2, 7, "09:00", "Yürüyüş")
        // After these calls, id 1 is marked seen and id 2 is still unseen, so each chip should
        // list exactly one of the two titles.
        HzLogManager.onSeen(app, 1, 2, "08:00", "Su iç")
        val a = start(HzHistoryActivity::class.java)
        click(a.views(), "Görülmedi")
        assertTrue(a.texts().any { it.contains("Yürüyüş") } && a.texts().none { it.contains("Su iç") })
        click(a.views(), "Görüldü")
        assertTrue(a.texts().any { it.contains("Su iç") } && a.texts().none { it.contains("Yürüyüş") })
    }

    @Test fun stickyNotesAreAddedAsTextAndChecklistThenDeleted() {
        val a = start(StickyNotesActivity::class.java)
        click(a.views(), "+ Not")
        dlg().filterIsInstance<EditText>().single().setText("Süt al")
        ok()

        click(a.views(), "+ Liste")
        val editor = dlg().filterIsInstance<TodoEditorView>().single()
        // The editor opens with a single row. The NEXT action on it adds a second row, which is
        // why the following lines find a CheckBox to tick and a last EditText to fill.
        views(editor).filterIsInstance<EditText>().single().apply { setText("Ekmek"); onEditorAction(EditorInfo.IME_ACTION_NEXT) }
        views(editor).filterIsInstance<CheckBox>().first().performClick()
        views(editor).filterIsInstance<EditText>().last().setText("Yumurta")
        ok()

        // The text note is queued first and the checklist second; the checklist is stored as a
        // delta string under "delta".
        val q = JSONArray(native.getString(StickyNotesActivity.KEY_QUEUE, "[]"))
        assertEquals("Süt al", q.getJSONObject(0).getString("text"))
        assertEquals(listOf(Line("Ekmek", true), Line("Yumurta", false)), QuillTodoDelta.parse(q.getJSONObject(1).getString("delta")))

        click(a.views(), "Süt al")
        click(dlg(), "🗑 Sil")
        ok()
        // Confirming the delete drops the queue from two entries to one.
        assertEquals(1, JSONArray(native.getString(StickyNotesActivity.KEY_QUEUE, "[]")).length())
    }

    @Test fun quillDeltaRoundTrip() {
        val json = QuillTodoDelta.build(listOf(Line("Ekmek", true), Line(" Süt ", false), Line("  ", true)))
        // The round trip trims " Süt " to "Süt" and drops the blank "  " line, even though it was
        // checked.
        assertEquals(listOf(Line("Ekmek", true), Line("Süt", false)), QuillTodoDelta.parse(json))
        // An insert with no trailing newline still parses as one unchecked line.
        assertEquals(listOf(Line("a", false)), QuillTodoDelta.parse("""[{"insert":"a"}]"""))
        assertEquals("""[{"insert":"\n"}]""", QuillTodoDelta.build(emptyList()))
        // Invalid JSON yields an empty list instead of throwing.
        assertTrue(QuillTodoDelta.parse("not json").isEmpty())
    }
}
