package com.veltelix.iam_ok

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat

/**
 * Servis bildirimleri için grup özeti yönetimi.
 *
 * Refakatçi bildirimleri ile birlikte sessiz bir özet bildirimi yayınlar ve
 * grupta başka bildirim kalmadığında özeti kaldırır.
 */
object ServiceNotifications {

    const val GROUP_KEY = "refakatci_group"
    private const val CHANNEL_ID = "iam_ok_group"
    private const val SUMMARY_ID = 9000
    /**
     * This id is only ever cancelled here and never posted.
     */
    private const val LEGACY_BOOT_SUMMARY_ID = 9999

    /**
     * Grup özetinin yetim kalıp kalmadığını 1200 ms sonra main looper üzerinde kontrol eder.
     * Yanlışlıkla kaldırmayı önlemek için mevcut bildirimlere bakar.
     */
    fun cancelSummaryIfOrphan(context: Context) {
        try {
            // The application context is captured because the delayed check can run after the
            // caller's context is gone.
            val appContext = context.applicationContext
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                    val active = nm.activeNotifications
                    // Both summary ids are excluded, so only a non-summary notification in
                    // GROUP_KEY keeps the summary alive.
                    val hasGroupPeer = active.any { sbn ->
                        sbn.id != SUMMARY_ID &&
                                sbn.id != LEGACY_BOOT_SUMMARY_ID &&
                                sbn.notification.group == GROUP_KEY
                    }

                    if (!hasGroupPeer) {
                        // Grup peer yok — özet bildirimi yetim (artık gerekli değil)
                        nm.cancel(SUMMARY_ID)
                        // The old id is cancelled alongside the current one, so a summary left
                        // under it is cleared too.
                        nm.cancel(LEGACY_BOOT_SUMMARY_ID) // ESKİ BOOT bildirim id (9999)
                    }
                } catch (e: Exception) {
                    // sessiz kal
                }
            }, 1200L)
        } catch (e: Exception) {
            // sessiz kal
        }
    }

    /**
     * Grup özeti bildirimini oluşturup yayınlar.
     */
    fun postSummary(context: Context) {
        // All failures are swallowed, so callers get no signal that the summary was not shown.
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Sessiz kanal oluştur
            val channel = NotificationChannel(
                CHANNEL_ID,
                Str.get(context, "ktSvcChannelName", "I'M OK arka plan"),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
            }

            // Re-creating an existing channel does not change its importance, sound or vibration,
            // so edits to these settings do not reach installs that already have the channel.
            nm.createNotificationChannel(channel)

            val notif = NotificationCompat.Builder(context, CHANNEL_ID).apply {
                setSmallIcon(android.R.drawable.ic_menu_info_details)
                setContentTitle(Str.get(context, "ktSvcTitle", "I'M OK"))
                setContentText(Str.get(context, "ktSvcBody", "Arka plan korumaları aktif"))
                setPriority(NotificationCompat.PRIORITY_LOW) // düşük öncelik
                setSilent(true)
                // Grup anahtarı ve özet işareti
                setGroup(GROUP_KEY)
                setGroupSummary(true)
            }.build()

            // Reusing SUMMARY_ID replaces an earlier summary instead of adding a second one.
            nm.notify(SUMMARY_ID, notif)
        } catch (e: Exception) {
            // sessiz kal
        }
    }
}
