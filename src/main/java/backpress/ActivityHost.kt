package backpress

/** The activity whose back presses are dispatched. */
typealias ActivityHost = android.app.Activity
