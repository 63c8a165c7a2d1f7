package location

import com.google.android.gms.common.api.Api
import com.google.android.gms.location.LocationServices

object LocationApi {
    /** The Play services location API handle. */
    @JvmField
    val instance: Api<Api.ApiOptions.NoOptions> = LocationServices.API
}
