package c1

/** The location service a client calls. */
interface LocationService
