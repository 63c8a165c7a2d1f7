package f1

typealias SettingsRequest = com.google.android.gms.location.LocationSettingsRequest
