// Stand-in for the device's part of Google Play services' fused location provider, which has no program
// under Robolectric: a shadow of LocationServices whose FusedLocationProviderClient answers the last
// location and each location request with [fix] (none while it is null). The tests set [fix]; the start
// command sets it from -Dlocation=<lat>,<lng>.
package com.veltelix.iam_ok

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class ShadowFusedLocation {
    companion object {
        @JvmStatic var fix: Location? = null

        private val client = Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader,
            arrayOf(FusedLocationProviderClient::class.java)) { proxy, m, args ->
            when (m.name) {
                "getLastLocation" -> Tasks.forResult(fix)
                "requestLocationUpdates" -> {
                    val cb = args.firstOrNull { it is LocationCallback } as LocationCallback?
                    fix?.let { f -> Handler(Looper.getMainLooper()).post { cb?.onLocationResult(LocationResult.create(listOf(f))) } }
                    Tasks.forResult<Void>(null)
                }
                "removeLocationUpdates" -> Tasks.forResult<Void>(null)
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                else -> null
            }
        } as FusedLocationProviderClient

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = client

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = client

        fun at(lat: Double, lng: Double, acc: Float = 10f) = Location("fused").apply {
            latitude = lat; longitude = lng; accuracy = acc; time = System.currentTimeMillis()
        }
    }
}
