/*
 * Collects one flow, built from every controller in the wrapper's list that accepts filterSpec,
 * into a D0.k_2 holding context and filterSpec.
 */
package app.compat

import H0.o_2
import kotlin.coroutines.EmptyCoroutineContext

// Collects the combined, de-duplicated state of every controller that applies to [filterSpec].
@Suppress("UNCHECKED_CAST")
internal suspend fun FilterCoroutine(featureState: CompatWrapper, filterSpec: o_2, context: D0.e) {
    // Controllers whose b rejects the spec contribute no flow.
    val controllers = (featureState.delegate as List<E0.e>).filter { it.b(filterSpec) }
    val flows: List<j2.f_2> = controllers.map { j2.b_2(E0.d_2(it, null), EmptyCoroutineContext, -2, 1) }
    val combined = D0.i(flows.toList().toTypedArray<j2.f_2>())
    val flow: j2.f_2 = j2.e(combined)
    flow.a(D0.k_2(context, filterSpec))
}
