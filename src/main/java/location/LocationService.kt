package location

/** The location service a client calls. */
interface LocationService
