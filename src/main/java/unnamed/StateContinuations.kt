package unnamed

/**
 * A state machine's continuation: its step stores the result, sets the sign bit of [label] to mark
 * a resume and re-enters the owner's method with itself.
 */
abstract class StateContinuation(completion: SuspendContinuation?) : SuspendContinuation(completion) {
    @JvmField
    var label = 0
    @JvmField
    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return reenter()
    }

    protected abstract fun reenter(): Any?
}

/** A resumed collect only rethrows a stored failure, so the collector it is given is never used. */
private val UNUSED_COLLECTOR = ValueCollector { _, _ -> throw IllegalStateException("resumed collect emitted") }

class MapCollectContinuation(@JvmField val owner: FlowTransformer, k: SuspendContinuation?) : StateContinuation(k) {
    override fun reenter() = owner.collect(UNUSED_COLLECTOR, this)
}

class SelectCollectContinuation(@JvmField val owner: FlowTransformer, k: SuspendContinuation?) : StateContinuation(k) {
    override fun reenter() = owner.collect(UNUSED_COLLECTOR, this)
}

class ProjectCollectContinuation(@JvmField val owner: FlowTransformer, k: SuspendContinuation?) : StateContinuation(k) {
    override fun reenter() = owner.collect(UNUSED_COLLECTOR, this)
}

class ExtractCollectContinuation(@JvmField val owner: FlowTransformer, k: SuspendContinuation?) : StateContinuation(k) {
    override fun reenter() = owner.collect(UNUSED_COLLECTOR, this)
}

class MapEmitContinuation(@JvmField val owner: SuspendFunctionAdapter, k: SuspendContinuation?) : StateContinuation(k) {
    override fun reenter() = owner.emit(null, this)
}

class SelectEmitContinuation(@JvmField val owner: SuspendFunctionAdapter, k: SuspendContinuation?) : StateContinuation(k) {
    override fun reenter() = owner.emit(null, this)
}

class ProjectEmitContinuation(@JvmField val owner: SuspendFunctionAdapter, k: SuspendContinuation?) : StateContinuation(k) {
    override fun reenter() = owner.emit(null, this)
}

class ExtractEmitContinuation(@JvmField val owner: SuspendFunctionAdapter, k: SuspendContinuation?) : StateContinuation(k) {
    override fun reenter() = owner.emit(null, this)
}

/** [value] keeps the tested value across a suspended predicate. */
class FilterEmitContinuation(@JvmField var owner: SuspendFunctionAdapter, k: SuspendContinuation?) : StateContinuation(k) {
    @JvmField
    var value: Any? = null

    override fun reenter() = owner.emit(null, this)
}

class LaunchContinuation(@JvmField var owner: SpanTextHandler, k: SuspendContinuation?) : StateContinuation(k) {
    lateinit var lock: SuspendLock

    override fun reenter() = owner.launchSuspended(this)
}

class ResumeLaunchContinuation(@JvmField var owner: SpanTextHandler, k: SuspendContinuation?) : StateContinuation(k) {
    override fun reenter() = owner.resumeLaunch(this)
}
