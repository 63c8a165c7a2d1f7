package effects

/** An object the fragment effects code names in its log text (only its toString is used). */
open class LogSubject
