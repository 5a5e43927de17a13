/*
 * Receives one result, such as the outcome of the licence check or a built screen root.
 */
package app.callbacks

fun interface Callback<T> {
    fun onResult(value: T)
}
