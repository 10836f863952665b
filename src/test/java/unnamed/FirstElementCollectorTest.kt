/*
 * Checks that FirstElementCollector keeps the first element a flow emits in its Ref and ends the
 * collection with an AbortFlowException it owns.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class FirstElementCollectorTest {
    @Test
    fun keepsTheFirstElementAndStopsTheFlow() {
        val first = Ref.ObjectRef<Any>()
        val collector = FirstElementCollector(first)
        var emitted = 0
        val aborted = runBlocking {
            runCatching { flow { repeat(3) { emitted++; emit("element $it") } }.collect(collector) }.exceptionOrNull()
        }
        assertSame(collector, (aborted as AbortFlowException).owner)
        assertEquals("element 0", first.element)
        // emitted stays 1: the abort is thrown from the first emit, before the second count.
        assertEquals(1, emitted)
    }
}
