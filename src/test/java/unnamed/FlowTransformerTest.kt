/*
 * Checks FlowTransformer.collect, which turns a source of ValueMap items into their values at one
 * key. Every mode gives the same values. A downstream suspension resumes through the caller's
 * continuation with either Unit or the rethrown failure. An item that is not a map fails with a
 * ClassCastException before anything is emitted.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FlowTransformerTest {
    private val key = ValueKey("name")

    /**
     * The second key ensures that only the value at key is emitted, not the whole map.
     */
    private fun map(value: Any?) = ValueMap(mapOf(key to value, ValueKey("other") to "x"))

    @Test
    fun collectMapsEachValueMapToItsValueAtTheKey() {
        // Mode 7 is above 3 and so behaves as mode 3.
        for (mode in listOf(0, 1, 2, 3, 7)) {
            val seen = ArrayList<Any?>()
            val flow = FlowTransformer(ListSource(map("a"), map("b")), key, mode)
            val done = flow.collect({ value, _ -> seen.add(value); Unit }, Recorder())
            assertSame(Unit, done)
            assertEquals("mode $mode", listOf("a", "b"), seen)
        }
    }

    @Test
    fun suspendedEmitResumesThroughTheCallerAndRethrowsAFailure() {
        val failure = IllegalStateException("downstream failed")
        // Unit checks a normal resume. A Failure checks that the stored exception reaches the
        // caller, wrapped again in a Failure by SuspendContinuation.resume.
        for (resumedWith in listOf<Any?>(Unit, ResultChecks.Failure(failure))) {
            var held: SuspendContinuation? = null
            val caller = Recorder()
            val flow = FlowTransformer(ListSource(map("a")), key, 0)
            val done = flow.collect({ _, k -> held = k; COROUTINE_SUSPENDED }, caller)
            assertSame(COROUTINE_SUSPENDED, done)
            // Nothing reaches the caller until the held continuation is resumed.
            assertTrue(caller.results.isEmpty())
            held!!.resume(resumedWith)
            val result = caller.results.single()
            if (resumedWith is ResultChecks.Failure) {
                assertSame(failure, (result as ResultChecks.Failure).exception)
            } else {
                assertSame(Unit, result)
            }
        }
    }

    @Test
    fun valueThatIsNotAValueMapFailsBeforeAnythingIsEmitted() {
        val seen = ArrayList<Any?>()
        val flow = FlowTransformer(ListSource("plain"), key, 1)
        assertThrows(ClassCastException::class.java) {
            flow.collect({ value, _ -> seen.add(value); Unit }, Recorder())
        }
        assertTrue(seen.isEmpty())
    }
}
