package unnamed

import java.util.concurrent.atomic.AtomicReference

/** The state of a task that is not complete yet. */
object PendingState

/** Pending until the first [complete]; a later one changes nothing. */
class CompletableTask {
    private val state = AtomicReference<Any?>(PendingState)

    fun currentState(): Any? = state.get()

    fun complete(value: Any?) {
        state.compareAndSet(PendingState, value)
    }
}
