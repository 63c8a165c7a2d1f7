/*
 * Receives activity-recognition broadcasts, reduces the detected activities to two peak confidence
 * scores (vehicle or bicycle, and walking, running or on foot) and passes both to
 * StepCounterManager. Intents without a usable result end the call early, so the manager is never
 * notified for them.
 */
package com.veltelix.iam_ok

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

class StepActivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Intent bir aktivite sonucu ya da dolu bir sonuç listesi taşımıyorsa işlem yapılmaz
        var bestVehicle = 0
        var bestNonVehicle = 0
        try {
            if (!intent.hasExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT")) {
                val aggregated = if (intent.hasExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT_LIST")) {
                    SafeParcelableSerializer.deserializeIterableFromIntentExtra(
                        intent,
                        "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT_LIST",
                        ActivityRecognitionResult.CREATOR
                    )
                } else {
                    null
                }
                // The list is deserialized only to confirm it is non-empty; the result actually
                // used is still read by extractResult below.
                if (aggregated == null || aggregated.isEmpty()) return
            }
            val result = ActivityRecognitionResult.extractResult(intent)
                    ?: return
            val activities = result.probableActivities

            for (activity in activities) {
                var type = activity.type
                // Out-of-range types become UNKNOWN, which matches neither branch, so a type of
                // 30, for example, adds nothing to either maximum.
                if (type > 22 || type < 0) {
                    type = DetectedActivity.UNKNOWN
                }
                val confidence = activity.confidence

                // Taşıt ve yürüyüş türleri için en yüksek güven değeri tutulur, diğer türler yok sayılır
                when (type) {
                    DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE -> {
                        // For IN_VEHICLE 60, ON_BICYCLE 75 and WALKING 20, the loop ends with
                        // bestVehicle 75 and bestNonVehicle 20.
                        bestVehicle = maxOf(bestVehicle, confidence)
                    }
                    DetectedActivity.WALKING, DetectedActivity.RUNNING, DetectedActivity.ON_FOOT -> {
                        bestNonVehicle = maxOf(bestNonVehicle, confidence)
                    }
                }

            }

            StepCounterManager.onActivityResult(context.applicationContext, bestVehicle, bestNonVehicle)
        } catch (e: Exception) {
            // Aktivite sınıflandırması sırasında oluşan hatalar yok sayılır.
        }
    }
}
