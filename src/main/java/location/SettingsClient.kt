package location

/** The location client as the settings call reaches it. */
typealias SettingsClient = LocationClient
