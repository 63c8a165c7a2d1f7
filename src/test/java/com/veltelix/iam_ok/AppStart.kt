package com.veltelix.iam_ok

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The start command (not a test; `mvn test` leaves it out): starts the app under Robolectric, the
 * Android host — IamOkApplication, then MainActivity as the launcher starts it, through the Flutter
 * stand-in of stubs/ — and plays the Dart side: listens on the three event channels, sends each call
 * of -Dcalls (a JSON array of [method, arguments]) to iam_ok/oem, and prints every reply, error and
 * event, also those that come later, for -Dwait seconds (3) after the last call. As the host it
 * also delivers the alarms that come due, runs the services the app starts, creates the screens it
 * opens and prints what they and its overlay windows show, and gives the location of
 * -Dlocation=<lat>,<lng> to Play services' fused provider.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFusedLocation::class])
class AppStart {
    @Test fun run() {
        // The wallet calls reach the coin backend's stand-in, unless -Diam_ok.coin_backend_url names another.
        if (System.getProperty(CoinEngine.BACKEND_URL_PROPERTY) == null) {
            System.setProperty(CoinEngine.BACKEND_URL_PROPERTY, CoinBackendStub().start().url)
        }
        // Secure clipboard entries need the AndroidKeyStore provider, which Robolectric lacks.
        com.veltelix.iam_ok.standin.AndroidKeyStoreStandIn.install()
        // Robolectric has no audio device: every sound the app plays lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // The user has let the app draw over other apps, as it asks on a device.
        ShadowSettings.setCanDrawOverlays(true)
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("location")?.split(",")?.let { (lat, lng) ->
            ShadowFusedLocation.fix = ShadowFusedLocation.at(lat.trim().toDouble(), lng.trim().toDouble())
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        main = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = main.get()
        println("started ${app.javaClass.simpleName}, ${activity.javaClass.simpleName}")
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        for (ch in listOf("iam_ok/phase_events", "iam_ok/reminder_events", "iam_ok/tz_events")) {
            messenger.listen(ch, null, object : EventChannel.EventSink {
                override fun success(event: Any?) = println("event $ch: ${show(event)}")
                override fun error(code: String?, message: String?, details: Any?) = println("event $ch error: $code $message")
                override fun endOfStream() = println("event $ch: end")
            })
        }
        val open = AtomicInteger()
        val calls = JSONArray(System.getProperty("calls") ?: "[]")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONArray(i)
            val method = call.getString(0)
            open.incrementAndGet()
            messenger.invokeMethod("iam_ok/oem", method, dart(call.opt(1)), object : MethodChannel.Result {
                override fun success(result: Any?) = done { println("reply $method: ${show(result)}") }
                override fun error(code: String?, message: String?, details: Any?) = done { println("error $method: $code $message") }
                override fun notImplemented() = done { println("notImplemented $method") }
                fun done(print: () -> Unit) { print(); open.decrementAndGet() }
            })
            host(app)
        }
        // Later replies and events come through the main looper (and the app's own threads).
        val until = System.currentTimeMillis() + (System.getProperty("wait") ?: "3").toLong() * 1000
        while (System.currentTimeMillis() < until) {
            host(app)
            Thread.sleep(20)
        }
        if (open.get() > 0) println("still unanswered: ${open.get()}")
    }

    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0
    private var clock = System.currentTimeMillis()
    private lateinit var main: ActivityController<MainActivity>
    private val shown = mutableMapOf<Any, String>()

    /**
     * Runs the main looper (its clock kept with real time, so delayed work comes due), delivers the
     * alarms whose time has passed, starts and stops the services the app asked for, creates the
     * screens it opened and prints what each screen and overlay window shows whenever that changes.
     */
    @Suppress("UNCHECKED_CAST")
    private fun host(app: Application) {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
        clock = now
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.filter {
            it.triggerAtMs <= if (it.type == AlarmManager.RTC || it.type == AlarmManager.RTC_WAKEUP) now else SystemClock.elapsedRealtime()
        }.forEach { alarms.fireAlarm(it) }
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            println("service started: ${cls.simpleName} ${intent.action ?: ""}")
            services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }
                .withIntent(intent).startCommand(0, ++startId)
        }
        generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component?.className)?.destroy() }
        generateSequence<Intent> { shadow.nextStartedActivity }.forEach { intent ->
            val cls = intent.component?.takeIf { it.packageName == app.packageName }?.className
            when (cls) {
                null -> println("screen opened: $intent")
                MainActivity::class.java.name -> main.newIntent(intent)
                else -> shown[Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup().get()] = ""
            }
        }
        // The windows the app added over other apps: the floating button, quick menu, flash notes, clipboard panel.
        val overlays = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
            .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
        overlays.forEach { shown.putIfAbsent(it, "") }
        for ((what, before) in shown.entries.toList()) {
            val name = if (what is Activity) "screen ${what.javaClass.simpleName}" else "overlay"
            if (if (what is Activity) what.isFinishing || what.isDestroyed else what !in overlays) {
                println("$name closed"); shown.remove(what); continue
            }
            val text = shows(if (what is Activity) what.window.decorView else what as View).joinToString("\n  ", "  ") { it.replace("\n", "\n  ") }
            if (text != before) { println("$name shows:\n$text"); shown[what] = text }
        }
    }

    /** A window's texts, buttons ([…]) and fields (<…>) in order. */
    private fun shows(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is EditText -> listOf("<${v.text.ifEmpty { v.hint ?: "" }}>")
        v is TextView -> if (v.text.isBlank()) emptyList() else listOf(if (v.hasOnClickListeners()) "[${v.text}]" else "${v.text}")
        v is ViewGroup -> (0 until v.childCount).flatMap { shows(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** JSON as Dart's codec delivers it: objects as maps, arrays as lists, whole numbers as Int/Long. */
    private fun dart(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { dart(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { dart(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }

    private fun show(v: Any?): String = if (v is Map<*, *> || v is List<*>) JSONObject.wrap(v).toString() else "$v"
}
