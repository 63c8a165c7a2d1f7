package com.veltelix.iam_ok

import android.app.Activity
import android.os.Bundle

// Published surface; the full screen joins the build once ReminderReceiver/CalendarReceiver and AppPages compile.
class StickyNotesActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
