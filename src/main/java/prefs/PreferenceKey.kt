package prefs

/** The key of one stored preference, known by its [name]. */
class PreferenceKey(val name: String)
