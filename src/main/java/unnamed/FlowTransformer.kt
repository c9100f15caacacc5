/*
 * Collects an upstream ValueSource for a downstream collector by wrapping that collector in a
 * SuspendFunctionAdapter built from key and a mode number, then handing the adapter to
 * upstream.collect. The mode picks one of four branches that differ only in continuation class and
 * in the adapter mode passed on. Each branch is a two-state machine: state 0 starts the upstream
 * collection, and state 1 is the resumption after it suspended. The result is Unit once collection
 * finishes, or COROUTINE_SUSPENDED while it is parked.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class FlowTransformer(
    upstream: ValueSource,
    key: ValueKey,
    mode: Int
) : ValueSource {
    /**
     * Chooses the collect branch. Values 0, 1 and 2 pass the same number to the adapter, while
     * every other value, for example 7, falls to the last branch and passes 3.
     */
    @JvmField
    val mode: Int = mode
    @JvmField
    val upstream: ValueSource = upstream
    @JvmField
    val key: ValueKey = key

    /**
     * Returns either Unit or COROUTINE_SUSPENDED; an upstream failure is thrown from
     * throwOnFailure rather than returned.
     */
    override fun collect(collector: ValueCollector, k: SuspendContinuation): Any? {
        var done: Any? = Unit
        val suspended = COROUTINE_SUSPENDED
        when (mode) {
            0 -> {
                val cont: MapCollectContinuation
                // A continuation of this branch's own type with the sign bit set on label is a
                // resumption of this same call, so it is reused after clearing that bit. Anything
                // else is the caller's continuation and is wrapped in a fresh one.
                if (k is MapCollectContinuation && (k.label and Int.MIN_VALUE) != 0) {
                    k.label = k.label - Int.MIN_VALUE
                    cont = k
                } else {
                    cont = MapCollectContinuation(this, k)
                }
                val result = cont.result
                val label = cont.label
                // Label 1 means upstream.collect suspended earlier and has now resumed; its result
                // is only checked for failure, and Unit is returned. Any other nonzero label is an
                // invalid resume and throws.
                if (label != 0) {
                    if (label == 1) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val adapter = SuspendFunctionAdapter(collector, key, 0)
                    // Set before the call so that, if upstream.collect suspends, the resumption
                    // enters the label 1 path instead of starting collection again.
                    cont.label = 1
                    // Only an identity match with the suspension marker is propagated; any other
                    // return value is ignored and Unit is returned.
                    if (upstream.collect(adapter, cont) === suspended) {
                        done = suspended
                    }
                }
                return done
            }
            1 -> {
                val cont: SelectCollectContinuation
                if (k is SelectCollectContinuation && (k.label and Int.MIN_VALUE) != 0) {
                    k.label = k.label - Int.MIN_VALUE
                    cont = k
                } else {
                    cont = SelectCollectContinuation(this, k)
                }
                val result = cont.result
                val label = cont.label
                if (label != 0) {
                    if (label == 1) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val adapter = SuspendFunctionAdapter(collector, key, 1)
                    cont.label = 1
                    if (upstream.collect(adapter, cont) === suspended) {
                        done = suspended
                    }
                }
                return done
            }
            2 -> {
                val cont: ProjectCollectContinuation
                if (k is ProjectCollectContinuation && (k.label and Int.MIN_VALUE) != 0) {
                    k.label = k.label - Int.MIN_VALUE
                    cont = k
                } else {
                    cont = ProjectCollectContinuation(this, k)
                }
                val result = cont.result
                val label = cont.label
                if (label != 0) {
                    if (label == 1) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val adapter = SuspendFunctionAdapter(collector, key, 2)
                    cont.label = 1
                    if (upstream.collect(adapter, cont) === suspended) {
                        done = suspended
                    }
                }
                return done
            }
            else -> {
                // Reached for mode 3 and for any mode outside 0 to 2, and all of these use adapter
                // mode 3.
                val cont: ExtractCollectContinuation
                if (k is ExtractCollectContinuation && (k.label and Int.MIN_VALUE) != 0) {
                    k.label = k.label - Int.MIN_VALUE
                    cont = k
                } else {
                    cont = ExtractCollectContinuation(this, k)
                }
                val result = cont.result
                val label = cont.label
                if (label != 0) {
                    if (label == 1) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val adapter = SuspendFunctionAdapter(collector, key, 3)
                    cont.label = 1
                    if (upstream.collect(adapter, cont) === suspended) {
                        done = suspended
                    }
                }
                return done
            }
        }
    }
}
