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

/** Re-enters FlowTransformer.collect; each mode has its own subclass, so it knows its own resume. */
abstract class CollectContinuation(@JvmField val owner: FlowTransformer, k: SuspendContinuation?) : StateContinuation(k) {
    override fun reenter() = owner.collect(UNUSED_COLLECTOR, this)
}

class MapCollectContinuation(owner: FlowTransformer, k: SuspendContinuation?) : CollectContinuation(owner, k)

class SelectCollectContinuation(owner: FlowTransformer, k: SuspendContinuation?) : CollectContinuation(owner, k)

class ProjectCollectContinuation(owner: FlowTransformer, k: SuspendContinuation?) : CollectContinuation(owner, k)

class ExtractCollectContinuation(owner: FlowTransformer, k: SuspendContinuation?) : CollectContinuation(owner, k)

/** Re-enters SuspendFunctionAdapter.emit; each mode has its own subclass, so it knows its own resume. */
abstract class EmitContinuation(@JvmField var owner: SuspendFunctionAdapter, k: SuspendContinuation?) : StateContinuation(k) {
    override fun reenter() = owner.emit(null, this)
}

class MapEmitContinuation(owner: SuspendFunctionAdapter, k: SuspendContinuation?) : EmitContinuation(owner, k)

class SelectEmitContinuation(owner: SuspendFunctionAdapter, k: SuspendContinuation?) : EmitContinuation(owner, k)

class ProjectEmitContinuation(owner: SuspendFunctionAdapter, k: SuspendContinuation?) : EmitContinuation(owner, k)

class ExtractEmitContinuation(owner: SuspendFunctionAdapter, k: SuspendContinuation?) : EmitContinuation(owner, k)

/** [value] keeps the tested value across a suspended predicate. */
class FilterEmitContinuation(owner: SuspendFunctionAdapter, k: SuspendContinuation?) : EmitContinuation(owner, k) {
    @JvmField
    var value: Any? = null
}

class LaunchContinuation(@JvmField var owner: SpanTextHandler, k: SuspendContinuation?) : StateContinuation(k) {
    lateinit var lock: SuspendLock

    override fun reenter() = owner.launchSuspended(this)
}

class ResumeLaunchContinuation(@JvmField var owner: SpanTextHandler, k: SuspendContinuation?) : StateContinuation(k) {
    override fun reenter() = owner.resumeLaunch(this)
}
