package com.veltelix.iam_ok

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : FlutterFragmentActivity() {
    var phaseEventSink: EventChannel.EventSink? = null

    private fun capitalizeFirst(s: String) =
        if (s.isNotEmpty()) s[0].uppercase() + s.substring(1) else s

    private fun replyWithInt(result: MethodChannel.Result, value: Int) {
        result.success(value.toString())
    }

    // Sistem denetimini ve kapanış kontrollerini arka planda toplar, sonucu UI thread'de döner.
    private fun shutdownAuditBody(activity: MainActivity, result: MethodChannel.Result) {
        val repairs = try {
            SystemGuardian.auditNow(activity.applicationContext, "safe_shutdown")
        } catch (_: Exception) {
            emptyList()
        }
        val checksJson = try {
            activity.collectShutdownChecks()
        } catch (_: Exception) {
            "{}"
        }
        activity.runOnUiThread(Runnable {
            val out = JSONObject()
            out.put("repairs", JSONArray(repairs))
            out.put("checks", JSONObject(checksJson))
            result.success(out.toString())
        })
    }

    private fun finishTask(activity: MainActivity) {
        try {
            activity.finishAndRemoveTask()
        } catch (_: Exception) {
            activity.finish()
        }
    }

    private fun replyWithStatusBody(result: MethodChannel.Result, success: Boolean, message: String) {
        result.success(mapOf(
            "success" to success,
            "message" to message
        ))
    }

    private fun setupWalletBody(activity: MainActivity, pin: String, securityAnswer: String): Map<String, Any?> {
        val res = CoinEngine.setupWallet(activity.applicationContext, pin, securityAnswer)
        return mapOf(
            "success" to res.success,
            "backupCode" to res.backupCode
        )
    }

    private fun loginBody(activity: MainActivity, pin: String, securityAnswer: String): Map<String, Any?> {
        val res = CoinEngine.loginToWallet(activity.applicationContext, pin, securityAnswer)
        return mapOf(
            "success" to res.success,
            "balance" to res.balance.toString(),
            "error" to res.error
        )
    }

    // Sunucuya ulaşılamazsa kullanılabilir kabul edilir.
    private fun checkAvailabilityBody(url: String): Boolean {
        return try {
            val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 5000
            val json = JSONObject(
                conn.inputStream.bufferedReader().readText()
            )
            json.optBoolean("available", false)
        } catch (e: Exception) { true }
    }

    private fun verifyPinBody(activity: MainActivity, pin: String): Boolean {
        return CoinEngine.verifyPin(activity.applicationContext, pin)
    }

    private fun migrateBackupCodeBody(activity: MainActivity, pin: String): Map<String, Any?> {
        val res = CoinEngine.migrateAddBackupCode(activity.applicationContext, pin)
        // Yedek kodu SharedPreferences'a geçici sakla
        if (res.success) {
            activity.applicationContext
                .getSharedPreferences("iam_ok_coin", android.content.Context.MODE_PRIVATE)
                .edit()
                .putString("coin_new_backup_temp", res.backupCode)
                .apply()
        }
        return mapOf(
            "success" to res.success,
            "backupCode" to res.backupCode
        )
    }

    private fun changePinBody(activity: MainActivity, oldPin: String, newPin: String): Boolean {
        return CoinEngine.changePin(activity.applicationContext, oldPin, newPin)
    }

    private fun resetPinBody(activity: MainActivity, backupCode: String, newPin: String): Map<String, Any?> {
        val success = CoinEngine.resetPinWithBackup(activity.applicationContext, backupCode, newPin)
        // Yeni yedek kodu temp'ten al
        val newCode = if (success) {
            activity.applicationContext
                .getSharedPreferences("iam_ok_coin", android.content.Context.MODE_PRIVATE)
                .getString("coin_new_backup_temp", "") ?: ""
        } else { "" }
        if (success) {
            activity.applicationContext
                .getSharedPreferences("iam_ok_coin", android.content.Context.MODE_PRIVATE)
                .edit()
                .remove("coin_new_backup_temp")
                .apply()
        }
        return mapOf(
            "success" to success,
            "newBackupCode" to newCode
        )
    }

    private fun deactivateTzInPrefs(notifId: Int) {
        val prefs = getApplicationContext()
            .getSharedPreferences("iam_ok_tz", Context.MODE_PRIVATE)
        val count = prefs.getInt("tz_count", 0)
        for (i in 0 until count) {
            if (prefs.getInt("tz_${i}_id", -1) == notifId) {
                prefs.edit().putBoolean("tz_${i}_active", false).apply()
                break
            }
        }
    }

    private fun handleHzNotificationTap(intent: Intent) {
        val notifId = intent.getIntExtra("hz_notification_id", -1)
        if (notifId < 0) return
        runOnUiThread {
            notifyHzTap(this, notifId)
        }
    }

    private fun notifyHzTap(activity: MainActivity, notifId: Int) {
        activity.phaseEventSink?.success(mapOf(
            "action" to "hzNotificationTap",
            "reminder_id" to notifId
        ))
    }

    private fun handleOpenPage(intent: Intent) {
        val page = intent.getStringExtra("open_page") ?: return
        getSharedPreferences("iam_ok_native", MODE_PRIVATE).edit().apply {
            putString("pending_open_page", page)
            val hId = intent.getIntExtra("highlight_id", -1)
            val hType = intent.getStringExtra("highlight_type") ?: ""
            if (hId >= 0 && hType.isNotEmpty()) {
                putString("pending_highlight_id", hId.toString())
                putString("pending_highlight_type", hType)
            }
            apply()
        }
        runOnUiThread {
            notifyOpenPage(this, page)
        }
    }

    private fun notifyOpenPage(activity: MainActivity, page: String) {
        activity.phaseEventSink?.success(mapOf(
            "action" to "openPage",
            "page" to page
        ))
    }

    private fun handleOpenSettingsTab(intent: Intent) {
        val tabIndex = intent.getIntExtra("open_settings_tab", -1)
        if (tabIndex < 0) return
        runOnUiThread { notifyOpenSettingsTab(this, tabIndex) }
    }

    private fun notifyOpenSettingsTab(activity: MainActivity, tabIndex: Int) {
        activity.phaseEventSink?.success(mapOf(
            "action" to "openSettingsTab",
            "tab" to tabIndex
        ))
    }

    // Düşme algılandı → Flutter event gönder
    private fun notifyFallDetected(activity: MainActivity) {
        activity.phaseEventSink?.success(mapOf("action" to "fallDetected"))
    }

    private fun openOemBackgroundScreenNative(): Boolean {
        val m = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        val intents: List<Intent> = when {
            m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") ->
                listOf(
                    Intent().setComponent(ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity")),
                    Intent().setComponent(ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.securitycenter.MainActivity"))
                )
            m.contains("samsung") ->
                listOf(
                    Intent("com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY").apply {
                        setPackage("com.samsung.android.lool")
                        putExtra("activity_type", 2)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    },
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:$packageName")
                    }
                )
            m.contains("huawei") || m.contains("honor") ->
                listOf(
                    Intent().setComponent(ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
                    Intent().setComponent(ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity"))
                )
            m.contains("oppo") || m.contains("realme") ->
                listOf(
                    Intent().setComponent(ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
                    Intent().setComponent(ComponentName(
                        "com.coloros.oppoguardelf",
                        "com.coloros.oppoguardelf.virusscan.VisAppListActivity")),
                    Intent().setComponent(ComponentName(
                        "com.oppo.safe",
                        "com.oppo.safe.permission.startup.StartupAppListActivity"))
                )
            m.contains("oneplus") ->
                return tryIntents(listOf(
                    Intent().setComponent(ComponentName(
                        "com.oneplus.security",
                        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"))
                )) || openStandardBatteryOptimization()
            m.contains("vivo") || m.contains("iqoo") ->
                listOf(
                    Intent().setComponent(ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"))
                )
            m.contains("asus") ->
                listOf(
                    Intent().setComponent(ComponentName(
                        "com.asus.mobilemanager",
                        "com.asus.mobilemanager.powersaver.PowerSaverSettings")),
                    Intent().setComponent(ComponentName(
                        "com.asus.mobilemanager",
                        "com.asus.mobilemanager.autostart.AutostartSettings"))
                )
            else -> return openStandardBatteryOptimization()
        }
        return tryIntents(intents)
    }

}
