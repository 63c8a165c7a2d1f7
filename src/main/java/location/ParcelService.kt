package location

import android.os.Parcel

/** A remote service called with parcels. */
interface ParcelService {
    /** A new request parcel, headed with the service's interface token. */
    fun obtainParcel(): Parcel

    /** Sends [parcel] as call [code] without waiting for a reply, then recycles it. */
    fun transact(code: Int, parcel: Parcel)
}
