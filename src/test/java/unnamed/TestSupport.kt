package unnamed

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
            if (collector.emit(item, k) === SuspendMarker.COROUTINE_SUSPENDED) {
                return SuspendMarker.COROUTINE_SUSPENDED
            }
        }
        return UnitValue.INSTANCE
    }
}
