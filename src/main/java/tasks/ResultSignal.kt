/*
 * A callback that carries no value and is invoked through signal().
 */
package tasks

interface ResultSignal {
    fun signal()
}
