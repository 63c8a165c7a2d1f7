/*
 * Robolectric tests that drive MainActivity through the binary messenger the way Dart would: one
 * method channel, "iam_ok/oem", and three event channels whose names are in the companion. setUp
 * starts a CoinBackendStub and points CoinEngine at it through a system property, and tearDown
 * undoes both, so every test talks to a fresh backend. Each test first calls start(), which builds
 * the activity from the launcher intent and attaches recording sinks that append to `events`.
 * Method calls then go through call(), await() and value(), which pump the main looper until the
 * reply is filled. start() must come before any messenger or call use, because `controller` is
 * lateinit.
 */
package com.veltelix.iam_ok

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.PowerManager
import android.os.VibratorManager
import android.provider.Settings
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import java.math.BigDecimal
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Replaced in every setUp, so no coin state on the backend carries over between tests.
     */
    private lateinit var backend: CoinBackendStub
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter rather than a stored value, so after a second start() it refers to the new activity
     * and not the destroyed one.
     */
    private val activity get() = controller.get()
    /**
     * Keyed by channel name and filled through getOrPut in start(), so a later start() in the same
     * test appends to the existing lists instead of replacing them.
     */
    private val events = mutableMapOf<String, MutableList<Any?>>()

    /** One reply as Dart gets it: kind is success / error / notImplemented, null while pending. */
    class Reply(val method: String) {
        // Stays null until one of the three Result callbacks runs, which is the condition await()
        // polls.
        var kind: String? = null
        // Holds the result on success and the error code on error; it stays null on
        // notImplemented.
        var value: Any? = null
    }

    @Before fun setUp() {
        // Runs before any test calls start(), so whatever CoinEngine reads while the activity is
        // created already sees the stub's URL.
        backend = CoinBackendStub(maxSupply = BigDecimal("1000")).start()
        System.setProperty(CoinEngine.BACKEND_URL_PROPERTY, backend.url)
    }

    @After fun tearDown() {
        backend.stop()
        // Clearing the property keeps the stub's URL, which is dead after stop(), from reaching
        // later test classes in the same JVM.
        System.clearProperty(CoinEngine.BACKEND_URL_PROPERTY)
    }

    /** Starts MainActivity as the launcher does and listens on the three event channels as Dart does. */
    private fun start(extras: Intent.() -> Unit = {}) {
        // Using the package's launch intent gives the activity the same action and categories a
        // launcher tap would; `extras` then adds test-specific extras such as fall_detected, and
        // `!!` fails the test if no launcher activity is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
        // setup() takes the activity through create, start and resume before any sink exists, so
        // anything it emits during creation reaches Dart only if it is held until a listener
        // appears.
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        for (ch in CHANNELS) {
            val got = events.getOrPut(ch) { mutableListOf() }
            messenger().listen(ch, null, object : EventChannel.EventSink {
                override fun success(event: Any?) { got.add(event) }
                // Errors are stored as the string "error <code>" in the same list, so they show up
                // as mismatches in the list equality checks.
                override fun error(code: String?, message: String?, details: Any?) { got.add("error $code") }
                override fun endOfStream() {}
            })
        }
    }

    /**
     * Resolved through the current activity on every use, so after a restart calls go to the new
     * engine.
     */
    private fun messenger() = activity.flutterEngine.dartExecutor.binaryMessenger

    /**
     * The default argument is an empty map rather than null, so handlers that read named arguments
     * find a map; the returned Reply is filled later by whichever callback fires and must be
     * passed to await().
     */
    private fun call(method: String, args: Any? = emptyMap<String, Any?>()): Reply {
        val r = Reply(method)
        messenger().invokeMethod("iam_ok/oem", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { r.kind = "success"; r.value = result }
            override fun error(code: String?, message: String?, details: Any?) { r.kind = "error"; r.value = code }
            override fun notImplemented() { r.kind = "notImplemented" }
        })
        return r
    }

    /**
     * Runs every task already due on the paused main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(r: Reply): Reply {
        // A 15-second wall-clock deadline; alternating looper idling with 10 ms sleeps lets
        // answers produced on background threads, such as backend requests, be posted back to the
        // main thread and delivered. On timeout the assertion fails with the method's name.
        val until = System.currentTimeMillis() + 15_000
        while (r.kind == null && System.currentTimeMillis() < until) { idle(); Thread.sleep(10) }
        assertNotEquals("no answer to ${r.method}", null, r.kind)
        return r
    }

    /**
     * Fails with the method name as the message on error or notImplemented, so a test only ever
     * sees values from successful calls.
     */
    private fun value(method: String, args: Any? = emptyMap<String, Any?>()) =
        await(call(method, args)).also { assertEquals(method, "success", it.kind) }.value

    /**
     * The native-side preferences file that syncContacts, pending_open_page and the get/set/clear
     * pref calls use in the tests below.
     */
    private fun nativePrefs() = app.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)

    // Job 1: the app comes up with its channels; broadcasts and intents reach Dart.
    @Test fun appStartsAndForwardsEventsToDart() {
        // Checks that the channels are registered first, then that every event source ends up on
        // the expected event channel.
        start()
        assertTrue(app is IamOkApplication)
        assertTrue(messenger().hasMethodCallHandler("iam_ok/oem"))
        CHANNELS.forEach { assertTrue(it, messenger().hasStreamHandler(it)) }

        // Setting the package keeps each broadcast inside this app, and idling after every send
        // delivers it before the next one, so list order matches send order.
        fun send(action: String, extras: Intent.() -> Unit = {}) {
            app.sendBroadcast(Intent(action).setPackage(app.packageName).apply(extras)); idle()
        }
        // The phase and time_key extras come out on the phase channel joined by a colon: "alarm"
        // and "08:30" become "alarm:08:30".
        send(MainActivity.ACTION_PHASE_CHANGED) { putExtra("phase", "alarm"); putExtra("time_key", "08:30") }
        send(MainActivity.ACTION_REMINDER_TRIGGER) {
            putExtra("reminder_id", 7); putExtra("triggered_at", 123L); putExtra("action", "fired")
        }
        send(MainActivity.ACTION_TZ_EVENT) { putExtra("tz_id", 3); putExtra("is_pre_warning", true); putExtra("days_left", 2) }
        send(MainActivity.ACTION_WIDGET_SOS)
        send("com.iam_ok.FALL_MAIL_SENT")
        // A new intent with open_page must both emit an openPage event and persist the page under
        // pending_open_page, which the last assertion checks.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("open_page", "kh_logs")); idle()

        // The phase list holds only the phase event, the widget SOS, the fall-mail broadcast and
        // openPage, so reminder and time-zone events never leak into it.
        assertEquals(listOf("alarm:08:30", mapOf("action" to "widgetSos"), mapOf("action" to "fallMailSent"),
            mapOf("action" to "openPage", "page" to "kh_logs")), events[PHASE])
        assertEquals(listOf(mapOf("reminder_id" to 7, "triggered_at" to 123L, "action" to "fired")), events[REMINDER])
        // The time-zone broadcast carried no "action" extra, and the forwarded map has it as an
        // empty string.
        assertEquals(listOf(mapOf("tz_id" to 3, "is_pre_warning" to true, "days_left" to 2, "action" to "")), events[TZ])
        assertEquals("kh_logs", nativePrefs().getString("pending_open_page", null))
    }

    // Job 1: a reminder event that comes while Dart does not listen waits for its listener.
    @Test fun reminderEventWaitsForDartsListener() {
        start()
        // Cancelling detaches the sink from start(), so the broadcast arrives while nothing
        // listens. The new sink appends to the same list, so exactly one entry shows that the
        // event was replayed on listen.
        messenger().cancel(REMINDER, null)
        app.sendBroadcast(Intent(MainActivity.ACTION_REMINDER_TRIGGER).setPackage(app.packageName).putExtra("reminder_id", 7)); idle()
        messenger().listen(REMINDER, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events[REMINDER]!!.add(event) }
            override fun error(code: String?, message: String?, details: Any?) {}
            override fun endOfStream() {}
        })
        // Only reminder_id was sent, so triggered_at arrives as 0 and action as an empty string.
        assertEquals(listOf(mapOf("reminder_id" to 7, "triggered_at" to 0L, "action" to "")), events[REMINDER])
    }

    // Job 1: a fall alert in the launching intent waits for Dart's phase listener.
    @Test fun fallDetectedExtraReachesDartOnceItListens() {
        // The sinks attach only after setup(), so the single fallDetected entry proves the event
        // was held until the phase listener appeared.
        start { putExtra("fall_detected", true) }
        assertEquals(listOf(mapOf("action" to "fallDetected")), events[PHASE])
    }

    // Job 1: the daily login coin is given once per (UTC) day.
    @Test fun dailyLoginCoinOncePerDay() {
        start()
        // The first start on a fresh day grants 0.5 coin.
        assertEquals(0.5, CoinEngine.getBalance(app), 1e-9)
        // The first activity is destroyed before the second start(), so only one MainActivity is
        // alive at a time.
        controller.pause().stop().destroy()
        start()
        assertEquals(0.5, CoinEngine.getBalance(app), 1e-9)
        // Epoch milliseconds divided by 86 400 000 is the UTC day number. For example, 1 700 000
        // 000 000 ms gives day 19675, so 19674 is stored and the next start sees a new day and
        // grants another 0.5.
        val yesterday = System.currentTimeMillis() / 86_400_000L - 1
        app.getSharedPreferences("iam_ok_coin", Context.MODE_PRIVATE).edit()
            .putString("last_daily_login_day", yesterday.toString()).commit()
        start()
        assertEquals(1.0, CoinEngine.getBalance(app), 1e-9)
    }

    // Job 26: native prefs and contacts; templates land where AlarmReceiver reads them.
    @Test fun nativePrefsContactsAndTemplates() {
        start()
        // Values cross the channel as strings, "true" included, and getNativePref hands the same
        // string back.
        value("setNativePref", mapOf("key" to "fall_detection_enabled", "value" to "true"))
        assertEquals("true", value("getNativePref", mapOf("key" to "fall_detection_enabled")))
        // A missing key answers success with a null value, not an error.
        assertNull(value("getNativePref", mapOf("key" to "missing")))

        // Only emergency contacts are sent, so the asserts below show the defaults syncContacts
        // writes for what was left out: "[]" for notification contacts and "false" for
        // location_share.
        value("syncContacts", mapOf("user_name" to "Ayşe", "user_email" to "a@example.org",
            "emergency_contacts" to "[{\"email\":\"b@example.org\"}]"))
        assertEquals("Ayşe", nativePrefs().getString("native_user_name", null))
        assertEquals("[{\"email\":\"b@example.org\"}]", nativePrefs().getString("native_emergency_contacts", null))
        assertEquals("[]", nativePrefs().getString("native_notification_contacts", null))
        assertEquals("false", nativePrefs().getString("location_share", null))

        // Templates go into the Flutter plugin's preferences file under the "flutter." prefix, and
        // tmpl_reminder_body is stored as tmpl_waiting_body.
        value("syncTemplates", mapOf("tmpl_alert_title" to "Yardım", "tmpl_reminder_body" to "Kontrol"))
        val flutter = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals("Yardım", flutter.getString("flutter.tmpl_alert_title", null))
        assertEquals("Kontrol", flutter.getString("flutter.tmpl_waiting_body", null))

        // Clearing the Flutter preferences file is refused with the error code BAD_NAME, while the
        // native file may be cleared and answers true.
        val bad = await(call("clearNativePrefs", mapOf("name" to "FlutterSharedPreferences")))
        assertEquals("error" to "BAD_NAME", bad.kind to bad.value)
        assertEquals(true, value("clearNativePrefs", mapOf("name" to "iam_ok_native")))
        assertNull(value("getNativePref", mapOf("key" to "fall_detection_enabled")))
    }

    // Job 10 through the channel: clearing all reminders disarms their pre-warnings too.
    @Test fun clearAllRemindersDisarmsPreWarnings() {
        // Exact alarms are allowed first, so scheduleAndRegister actually arms alarms for reminder
        // 42, an hour ahead, before the activity exists.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ReminderReceiver.scheduleAndRegister(app, 42, System.currentTimeMillis() + 3_600_000L, "İlaç al", 2, false,
            "surekli", "1111111", "10:00", false, "[]", true)
        start()
        value("clearAllReminders")
        // Each scheduled alarm's PendingIntent is mapped back to the receiver class it targets;
        // none may still be ReminderReceiver or PreReminderReceiver.
        val armed = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent.component?.className }
        assertTrue(armed.toString(), armed.none { it == ReminderReceiver::class.java.name || it == PreReminderReceiver::class.java.name })
    }

    // Job 27: device and permission queries answer what the device says.
    @Test fun deviceQueriesAnswerFromTheDevice() {
        start()
        // Every shadow is put into a known state, so each answer below can be traced to one device
        // source; exact alarms are set to false, unlike the others.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(AccountManager.get(app)).addAccount(Account("ayse.yilmaz@gmail.com", "com.google"))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        ShadowBuild.setManufacturer("Xiaomi")

        assertEquals(true, value("checkNotificationPermission"))
        assertEquals(true, value("checkBatteryOptimization"))
        assertEquals(true, value("isDeviceSecure"))
        assertEquals(false, value("checkExactAlarm"))
        // Nothing configures the recent-app lock, so the expected answer is false.
        assertEquals(false, value("checkRecentAppLock"))
        assertEquals("ayse.yilmaz@gmail.com", value("getGoogleEmail"))
        // The expected name is the account email's local part split at the dot, with each word
        // capitalized.
        assertEquals("Ayse Yilmaz", value("getGoogleName"))
        assertEquals("Xiaomi", value("getManufacturer"))
        assertEquals(true, value("hasOemBackgroundScreen"))
        // Both SDK answers must equal the API level Robolectric runs this class under.
        assertEquals(35, value("getSdkVersion"))
        assertEquals(35, (value("getOemManufacturer") as Map<*, *>)["sdk"])
    }

    // Job 28: each settings call starts its screen.
    @Test fun settingsCallsStartTheirScreens() {
        start()
        // Each method maps to the intent action its started screen must carry; two of them share
        // the battery-optimization settings action.
        val expected = mapOf(
            "openLocationSettings" to "android.settings.LOCATION_SOURCE_SETTINGS",
            "openExactAlarmSettings" to "android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
            "openBatterySettings" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            "openOemBackgroundScreen" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            "openNotificationSettings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "openAppSettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "openLocationPermissionSettings" to "android.intent.action.MANAGE_APP_PERMISSION",
            "openXiaomiSpecificSettings" to "miui.intent.action.APP_PERM_EDITOR",
        )
        for ((method, action) in expected) {
            assertEquals(method, "success", await(call(method)).kind)
            // Some screens are started from the application context and others from the activity,
            // so both are checked. nextStartedActivity consumes the intent, so each loop sees only
            // its own start.
            val started = shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity
            assertEquals(method, action, started?.action)
        }
    }

    // Job 29: app control and the torch.
    @Test fun appControlAndTorch() {
        val cameras = app.getSystemService(CameraManager::class.java)
        // The camera must be registered before start(), so the torch calls find camera "0".
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        start()
        value("flashOn")
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        value("flashOff")
        assertFalse(shadowOf(cameras).getTorchMode("0"))

        val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // Vibrating directly through the system service gives stopVibration something to cancel.
        vibrator.vibrate(60_000)
        value("stopVibration")
        assertFalse(shadowOf(vibrator).isVibrating)

        value("setShowOverLockScreen", mapOf("show" to true))
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        value("moveToBackground")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        value("launchApp")
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // closeAppSafely answers true at once but finishes the activity only later; advancing the
        // main looper clock by 150 ms is enough for the finish to run.
        assertEquals(true, value("closeAppSafely"))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertTrue(activity.isFinishing)
    }

    // Every method handleMethodCall knows is answered (now or later), never notImplemented and never
    // by an exception escaping the handler (the stand-in reports those with the code "error").
    @Test fun everyKnownMethodIsAnswered() {
        // The source is read relative to the test's working directory. Only quoted names at
        // exactly 16 spaces of indent followed by "->" between the handler's signature and its
        // notImplemented branch count, so reformatting that when block changes what is found.
        val names = File("src/main/java/com/veltelix/iam_ok/MainActivity.kt").readText()
            .substringAfter("fun handleMethodCall(").substringBefore("else -> result.notImplemented()")
            .let { src -> Regex("\n {16}\"(\\w+)\" ->").findAll(src).map { it.groupValues[1] }.toList() }
        // Guards against the regex quietly matching nothing, or too little, after the source
        // layout changes.
        assertTrue(names.size > 150)
        start()
        for (name in names) {
            val r = call(name)
            // The sound pickers answer when the picker returns: cancel it.
            if (r.kind == null) shadowOf(activity).nextStartedActivityForResult?.let {
                // Answering the pending picker with RESULT_CANCELED completes its reply, so
                // await() does not wait out the full 15 seconds.
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_CANCELED, null)
            }
            await(r)
            assertNotEquals(name, "notImplemented", r.kind)
            // Other error codes count as proper answers; only the code "error" marks an exception
            // that escaped.
            assertFalse("$name threw: ${r.value}", r.kind == "error" && r.value == "error")
        }
        // A control case: an unknown method must still reach the notImplemented branch.
        assertEquals("notImplemented", await(call("noSuchMethod")).kind)
    }

    // Job 23 through the channel: the wallet calls answer maps of values Dart's codec carries.
    @Test fun walletCallsAnswerMaps() {
        start()
        // Every value in the answer map must be null, a String, a Boolean or a Number, the scalar
        // kinds asserted here.
        fun map(method: String, args: Map<String, Any?>) = (value(method, args) as Map<*, *>).also { m ->
            assertTrue("$method: $m", m.values.all { it == null || it is String || it is Boolean || it is Number })
        }
        val setup = map("setupWallet", mapOf("nickname" to "Ayse", "pin" to "1234"))
        assertEquals(true, setup["success"])
        // Kept for the PIN reset further down, which needs the backup code issued at setup.
        val backupCode = setup["backupCode"] as String
        assertEquals(true, map("loginWallet", mapOf("nickname" to "Ayse", "pin" to "1234"))["success"])
        // checkNickname answers a JSON string, and a nickname that differs only in case is
        // reported as taken.
        assertFalse(JSONObject(value("checkNickname", mapOf("nickname" to "ayse")) as String).getBoolean("available"))
        assertEquals(true, value("verifyPin", mapOf("pin" to "1234")))
        assertEquals(true, value("changePin", mapOf("oldPin" to "1234", "newPin" to "5678")))
        // After the PIN changed to 5678, the backup code resets it to 2468 and issues a new backup
        // code, so 5678 then fails to verify.
        val reset = map("resetPinWithBackup", mapOf("backupCode" to backupCode, "newPin" to "2468"))
        assertEquals(true, reset["success"])
        assertTrue((reset["newBackupCode"] as String).isNotEmpty())
        assertEquals(false, value("verifyPin", mapOf("pin" to "5678")))
        // The wallet has a backup code already: the backend refuses, the answer is still a map.
        assertEquals(false, map("migrateAddBackupCode", mapOf("pin" to "2468"))["success"])
        // Syncs against the stub backend started in setUp.
        assertEquals(true, map("manualCoinSync", emptyMap())["success"])
        // A wrong PIN still answers a map, with success false, not an error.
        val wrong = map("loginWallet", mapOf("nickname" to "Ayse", "pin" to "0000"))
        assertEquals(false, wrong["success"])
    }

    private companion object {
        /**
         * These names must match the event channels MainActivity registers, since start() listens
         * on each one.
         */
        const val PHASE = "iam_ok/phase_events"
        const val REMINDER = "iam_ok/reminder_events"
        const val TZ = "iam_ok/tz_events"
        val CHANNELS = listOf(PHASE, REMINDER, TZ)
    }
}
