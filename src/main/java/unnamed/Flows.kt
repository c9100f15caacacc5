package unnamed

import java.util.concurrent.CancellationException

interface ValueSource {
    fun collect(collector: ValueCollector, k: SuspendContinuation): Any?
}

fun interface ValueCollector {
    fun emit(value: Any?, k: SuspendContinuation): Any?
}

data class ValueKey(val name: String)

/** The values of a flow item, each under its key. */
class ValueMap(private val values: Map<ValueKey, Any?>) {
    fun get(key: ValueKey): Any? = values[key]
}

fun interface SuspendPredicate {
    /** Returns a Boolean, or the marker when the answer comes later through [k]. */
    fun test(value: Any?, k: SuspendContinuation): Any?
}

/** Ends a collection early; [owner] lets the collector tell its own abort from another's. */
class CollectionAbortedException(@JvmField val owner: SuspendFunctionAdapter) :
    CancellationException("Collection aborted")
