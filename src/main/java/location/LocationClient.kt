package location

/** A client of the location service. */
open class LocationClient(private val service: LocationService) {
    fun getService(): LocationService = service
}
