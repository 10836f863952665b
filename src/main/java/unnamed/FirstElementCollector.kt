/*
 * Stores one flow element in a shared reference, then stops collection by throwing
 * AbortFlowException.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException

// Stores the emitted element and aborts the flow.
class FirstElementCollector(val result: Ref.ObjectRef<Any>) : FlowCollector<Any> {
    override suspend fun emit(element: Any) {
        result.element = element
        throw AbortFlowException(this)
    }
}
