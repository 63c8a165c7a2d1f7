package location

import android.os.Binder
import android.os.Parcel
import com.google.android.gms.location.LocationSettingsResult
import tasks.TaskSource

/**
 * The binder the location service answers a settings check on ([kind] 0): its first call carries
 * the LocationSettingsResult (written as ParcelUtils writes it) that completes [source].
 */
class SettingsResultBinder(private val kind: Int, private val source: TaskSource) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        source.setResult(if (data.readInt() != 0) LocationSettingsResult.CREATOR.createFromParcel(data) else null)
        return true
    }
}
