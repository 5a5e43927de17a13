/*
 * Sends exactly one state to the collector; an empty array sends a_2.a, the same as when every
 * entry is a_2.a.
 */
package app.compat

import D0.a_2
import D0.c_2
import j2.g_2

// Emits the first state that is not the "met" state, or the "met" state when all are met.
internal suspend fun ChainCoroutine(context1: g_2, elements: Array<out c_2>) {
    val element = elements.firstOrNull { it != a_2.a } ?: a_2.a
    context1.a(element)
}
