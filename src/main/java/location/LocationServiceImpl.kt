package location

import android.os.IBinder
import android.os.Parcel

/** The location service behind [remote], whose calls carry [descriptor] as interface token. */
class LocationServiceImpl(private val remote: IBinder, private val descriptor: String) : LocationService, ParcelService {
    override fun obtainParcel(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    override fun transact(code: Int, parcel: Parcel) {
        try {
            remote.transact(code, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            parcel.recycle()
        }
    }
}
