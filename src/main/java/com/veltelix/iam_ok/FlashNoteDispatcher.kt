package com.veltelix.iam_ok

import android.content.Context

/** Hands a flash note to OverlayService, or posts the fallback notification (being written). */
object FlashNoteDispatcher {
    @JvmStatic
    fun show(ctx: Context, p: FlashNoteParams) {
    }
}
