package com.veltelix.iam_ok

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

/**
 * The one way the receivers show a flash note: drawn by [OverlayService] over other apps when the
 * app may do so, else posted as the fallback notification ([FlashNoteParams.fallbackNotifId]).
 */
object FlashNoteDispatcher {

    private const val TAG = "IAM_OK_FLASH"
    const val ACTION_SHOW = "com.iam_ok.SHOW_FLASH_NOTE"

    @JvmStatic
    fun show(ctx: Context, p: FlashNoteParams) {
        val app = ctx.applicationContext
        if (Settings.canDrawOverlays(app)) {
            try {
                val intent = p.writeTo(Intent(app, OverlayService::class.java).setAction(ACTION_SHOW))
                app.startForegroundService(intent)
                return
            } catch (e: Exception) {
                // A background start may be refused: the note still reaches the user below.
                Log.w(TAG, "Overlay başlatılamadı, bildirim gösterilecek: ${e.message}")
            }
        }
        FlashNoteView.postFallbackNotification(app, p) {
            Log.d(TAG, "Flash Not bildirim olarak gösterildi: kind=${p.kind}")
        }
    }
}
