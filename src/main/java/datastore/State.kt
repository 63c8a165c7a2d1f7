package datastore

/** A state of a stored value, with the [version] it was read at. */
abstract class State(@JvmField val version: Int)

/** Not read yet. */
class Unset(version: Int) : State(version)

/** The initial state: nothing there. */
class Absent private constructor() : State(-1) {
    companion object {
        @JvmField
        val instance = Absent()
    }
}

/** A value read at [version]. */
class Counted(version: Int) : State(version)

/** A state that a newer one does not replace. */
class Final(version: Int) : State(version)

/** A state after which no update is valid. */
class Broken(version: Int) : State(version)
