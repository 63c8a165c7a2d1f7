package markers

/** The marker Kotlin puts on its read-only collection types seen from Java. */
typealias MappedMarker = kotlin.jvm.internal.markers.KMappedMarker
