/*
 * Checks that RunCatchingContinuation pairs each load's outcome with true. A LoadResult passes as
 * loaded. A thrown error becomes a FailedOutcome carrying the status provider's count. A load that
 * suspends and fails later gives the same kind of outcome, and a null load gives null.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class RunCatchingContinuationTest {
    @Test
    fun loadedResultAndFailedLoadArePairedWithTrue() {
        val error = IllegalStateException("no session")
        val flags = ArrayList<Boolean>()
        val controller = SessionController { flag, _ ->
            flags.add(flag)
            // Only the fourth call throws: the first true load makes size 1, the two LoadTasks add
            // false, and the next true load finds size 4.
            if (flag && flags.size > 1) throw error
            LoadResult("session")
        }
        assertEquals(Pair(LoadResult("session"), true), RunCatchingContinuation(controller, null).invoke(Recorder()))
        // Two tasks run by the status provider make its count 2; they load with false.
        val handler = SpanTextHandler()
        controller.statusProvider().execute(LoadTask(controller, handler, null), Recorder())
        controller.statusProvider().execute(LoadTask(controller, handler, null), Recorder())
        // The count 2 comes from the two execute calls above; the suspended test below runs no
        // tasks and so gets 0.
        assertEquals(Pair(FailedOutcome(error, 2), true), RunCatchingContinuation(controller, null).invoke(Recorder()))
        assertEquals(listOf(true, false, false, true), flags)
    }

    @Test
    fun loadThatSuspendsThenFailsStillGivesFailedOutcome() {
        var held: SuspendContinuation? = null
        val controller = SessionController { _, k -> held = k; COROUTINE_SUSPENDED }
        val caller = Recorder()
        assertSame(COROUTINE_SUSPENDED, RunCatchingContinuation(controller, null).invoke(caller))
        val error = RuntimeException("lost")
        // Resuming with a Failure hands the error in as the load's result, and the caller then
        // receives exactly one pair.
        held!!.resume(ResultChecks.Failure(error))
        assertEquals(listOf(Pair(FailedOutcome(error, 0), true)), caller.results)
    }

    @Test
    fun nullLoadGivesNullOutcome() {
        val controller = SessionController { _, _ -> null }
        assertEquals(Pair(null, true), RunCatchingContinuation(controller, null).invoke(Recorder()))
    }
}
