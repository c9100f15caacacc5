package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** A caller's continuation that keeps what it is resumed with. */
class Recorder : SuspendContinuation(null) {
    @JvmField
    val results = ArrayList<Any?>()

    override fun invokeSuspend(result: Any?): Any? {
        results.add(result)
        return result
    }
}

/** Emits its items in order; it stops at an emit that suspends. */
class ListSource(private vararg val items: Any?) : ValueSource {
    override fun collect(collector: ValueCollector, k: SuspendContinuation): Any? {
        for (item in items) {
            if (collector.emit(item, k) === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        return Unit
    }
}
