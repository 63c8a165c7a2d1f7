/*
 * Packs one of several deferred calls into a single Runnable, holding every argument untyped and
 * casting it back in run() according to mode.
 */
package com.veltelix.iam_ok

import android.content.Context
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import com.google.android.gms.location.FusedLocationProviderClient
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import kotlin.jvm.internal.Ref

// Ortak Runnable: mode, run() içinde çağrılacak işi seçer
// (0: konum, 1: adım sayar, 2 ve 3: WebView istemcisi).
class TaskRunnable(val owner: Any?, val target: Any?, val callback: Any?, val context: Any?, val extra: Any?, val mode: Int) : Runnable {

    /**
     * Step-counter constructor: it reorders the arguments so the listener lands in callback and
     * the context in context, and fixes mode to 1.
     */
    constructor(owner: Ref.BooleanRef, sensorManager: SensorManager, listener: SensorEventListener, extra: (Any?) -> Any?, context: Context) :
        this(owner, sensorManager, listener, context, extra, 1)

    override fun run() {
        // Any mode outside 0–2, not only 3, falls to the last branch.
        when (mode) {
            // Casts are checked only when run executes, so a mode that doesn't match the stored
            // objects throws ClassCastException then, not at construction.
            0 -> GeofenceManager.onPollTimeout(owner as Ref.BooleanRef, target as FusedLocationProviderClient, callback, context as Context, extra as List<String>)
            1 -> StepCounterManager.onReadTimeout(owner as Ref.BooleanRef, target as SensorManager, callback as SensorEventListener, extra as (Any?) -> Any?, context as Context)
            2 -> WebViewClientProxyApi.WebViewClientImpl.v(owner as WebViewClientProxyApi.WebViewClientImpl, target as WebView, callback as String?, context as String?, extra as String?)
            else -> WebViewClientProxyApi.WebViewClientImpl.l(owner as WebViewClientProxyApi.WebViewClientImpl, target as WebView, callback as HttpAuthHandler, context as String?, extra as String?)
        }
    }
}
