package com.veltelix.iam_ok

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives `com.iam_ok.KH_FLASH_NOTE` (Dart's `testFlashNote` sends it with `title` and `note`) and
 * shows that note as a location (kh) flash note through [FlashNoteDispatcher].
 */
class FlashNoteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_KH_FLASH_NOTE) return
        FlashNoteDispatcher.show(context, FlashNoteParams(
            title = intent.getStringExtra("title") ?: "",
            note = intent.getStringExtra("note") ?: "",
            kind = FlashNoteParams.KIND_KH
        ))
    }

    companion object {
        const val ACTION_KH_FLASH_NOTE = "com.iam_ok.KH_FLASH_NOTE"
    }
}
