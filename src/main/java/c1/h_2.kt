package c1

import com.google.android.gms.location.FusedLocationProviderClient

/**
 * The fused location client under the name the glue casts to (TaskRunnable mode 0): every call
 * goes to the Play services client it wraps.
 */
class h_2(client: FusedLocationProviderClient) : FusedLocationProviderClient by client
