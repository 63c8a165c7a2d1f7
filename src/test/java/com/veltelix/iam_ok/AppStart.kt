package com.veltelix.iam_ok

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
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
import org.robolectric.android.controller.ServiceController

/**
 * The start command (not a test; `mvn test` leaves it out): starts the app under Robolectric, the
 * Android host — IamOkApplication, then MainActivity as the launcher starts it, through the Flutter
 * stand-in of stubs/ — and plays the Dart side: listens on the three event channels, sends each call
 * of -Dcalls (a JSON array of [method, arguments]) to iam_ok/oem, and prints every reply, error and
 * event, also those that come later, for -Dwait seconds (3) after the last call. As the host it
 * also runs the services the app starts (Robolectric only records them) and names the screens it
 * opens.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun run() {
        // The wallet calls reach the coin backend's stand-in, unless -Diam_ok.coin_backend_url names another.
        if (System.getProperty(CoinEngine.BACKEND_URL_PROPERTY) == null) {
            System.setProperty(CoinEngine.BACKEND_URL_PROPERTY, CoinBackendStub().start().url)
        }
        // Secure clipboard entries need the AndroidKeyStore provider, which Robolectric lacks.
        com.veltelix.iam_ok.standin.AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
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

    /**
     * Runs the main looper (its clock kept with real time, so delayed work comes due), starts and
     * stops the services the app asked for, names the screens it opened.
     */
    @Suppress("UNCHECKED_CAST")
    private fun host(app: Application) {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
        clock = now
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            println("service started: ${cls.simpleName} ${intent.action ?: ""}")
            services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }
                .withIntent(intent).startCommand(0, ++startId)
        }
        generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component?.className)?.destroy() }
        generateSequence<Intent> { shadow.nextStartedActivity }.forEach { println("screen opened: $it") }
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
