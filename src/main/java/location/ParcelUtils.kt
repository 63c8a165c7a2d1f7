package location

import android.os.Parcel
import android.os.Parcelable

object ParcelUtils {
    /** Writes 1 and [value], or 0 when it is null. */
    @JvmStatic
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}
