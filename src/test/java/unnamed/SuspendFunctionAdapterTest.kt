/*
 * Checks that SuspendFunctionAdapter forwards values only while its first function returns true,
 * then throws CollectionAbortedException owned by the adapter. It also checks that when that
 * function suspends, emit returns COROUTINE_SUSPENDED until the held continuation is resumed.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class SuspendFunctionAdapterTest {
    @Test
    fun forwardsWhileThePredicateHoldsThenAborts() {
        val seen = ArrayList<Any?>()
        val adapter = SuspendFunctionAdapter(
            { value, _ -> value != 3 },
            { value, _ -> seen.add(value); Unit }
        )
        // The predicate is false for 3, so emit throws there and 4 is never emitted.
        val aborted = assertThrows(CollectionAbortedException::class.java) {
            ListSource(1, 2, 3, 4).collect(adapter, Recorder())
        }
        assertSame(adapter, aborted.owner)
        assertEquals(listOf(1, 2), seen)
    }

    @Test
    fun suspendedPredicateIsResumedAndTheStoredValueForwarded() {
        var held: SuspendContinuation? = null
        val seen = ArrayList<Any?>()
        val caller = Recorder()
        val adapter = SuspendFunctionAdapter(
            { _, k -> held = k; COROUTINE_SUSPENDED },
            { value, _ -> seen.add(value); Unit }
        )
        assertSame(COROUTINE_SUSPENDED, adapter.emit("a", caller))
        // Resuming with true acts as the predicate's answer, so the adapter forwards the stored
        // "a" and resumes caller with Unit.
        held!!.resume(true)
        assertEquals(listOf("a"), seen)
        assertEquals(listOf(Unit), caller.results)
    }
}
