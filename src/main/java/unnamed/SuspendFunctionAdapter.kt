/*
 * Sits between an upstream source and a downstream ValueCollector, and decides what reaches the
 * downstream for each emitted value. Modes 0 to 3 come from the key constructor: they treat the
 * value as a ValueMap and forward its entry for the key. Any other mode, including the 4 set by
 * the predicate constructor, runs a suspending predicate and forwards the original value only when
 * it returns true. Every emit returns Unit or COROUTINE_SUSPENDED, and resumes through a
 * continuation class specific to its mode.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class SuspendFunctionAdapter : ValueCollector {
    /**
     * Set by the constructor. The predicate constructor always sets 4, while the key constructor
     * takes the caller's number, which FlowTransformer passes as 0 to 3.
     */
    @JvmField
    val mode: Int
    /**
     * Holds either a ValueKey or a SuspendPredicate depending on the constructor. emit casts it
     * according to mode, so a mode that does not match the constructor throws on the first value.
     */
    @JvmField
    val input: Any?
    @JvmField
    val delegate: ValueCollector

    constructor(predicate: SuspendPredicate, delegate: ValueCollector) {
        this.mode = 4
        this.input = predicate
        this.delegate = delegate
    }

    constructor(delegate: ValueCollector, key: ValueKey, mode: Int) {
        this.mode = mode
        this.delegate = delegate
        this.input = key
    }

    override fun emit(value: Any?, k: SuspendContinuation): Any? {
        var owner: SuspendFunctionAdapter = this
        var item = value
        var done: Any? = Unit
        val suspended = COROUTINE_SUSPENDED
        var emitted = 1
        when (mode) {
            0 -> {
                val cont: MapEmitContinuation
                // A matching continuation with the sign bit set on label is a resumption, so it is
                // reused after the bit is cleared.
                if (k is MapEmitContinuation && (k.label and Int.MIN_VALUE) != 0) {
                    k.label = k.label - Int.MIN_VALUE
                    cont = k
                } else {
                    cont = MapEmitContinuation(this, k)
                }
                val result = cont.result
                val label = cont.label
                // On the label 1 resume only the downstream result is checked; the lookup is not
                // repeated.
                if (label != 0) {
                    if (label == 1) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    // A value that is not a ValueMap fails this cast before anything is emitted.
                    val mapped = (item as ValueMap).get(input as ValueKey)
                    // Set before emitting so that a suspended downstream resumes into label 1.
                    // Modes 1 to 3 below follow the same steps.
                    cont.label = 1
                    if (delegate.emit(mapped, cont) === suspended) {
                        done = suspended
                    }
                }
                return done
            }
            1 -> {
                val cont: SelectEmitContinuation
                if (k is SelectEmitContinuation && (k.label and Int.MIN_VALUE) != 0) {
                    k.label = k.label - Int.MIN_VALUE
                    cont = k
                } else {
                    cont = SelectEmitContinuation(this, k)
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
                    val mapped = (item as ValueMap).get(input as ValueKey)
                    cont.label = 1
                    if (delegate.emit(mapped, cont) === suspended) {
                        done = suspended
                    }
                }
                return done
            }
            2 -> {
                val cont: ProjectEmitContinuation
                if (k is ProjectEmitContinuation && (k.label and Int.MIN_VALUE) != 0) {
                    k.label = k.label - Int.MIN_VALUE
                    cont = k
                } else {
                    cont = ProjectEmitContinuation(this, k)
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
                    val mapped = (item as ValueMap).get(input as ValueKey)
                    cont.label = 1
                    if (delegate.emit(mapped, cont) === suspended) {
                        done = suspended
                    }
                }
                return done
            }
            3 -> {
                val cont: ExtractEmitContinuation
                if (k is ExtractEmitContinuation && (k.label and Int.MIN_VALUE) != 0) {
                    k.label = k.label - Int.MIN_VALUE
                    cont = k
                } else {
                    cont = ExtractEmitContinuation(this, k)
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
                    val mapped = (item as ValueMap).get(input as ValueKey)
                    cont.label = 1
                    if (delegate.emit(mapped, cont) === suspended) {
                        done = suspended
                    }
                }
                return done
            }
            else -> {
                // Forwards the value only while the predicate accepts it, otherwise aborts collection.
                val cont: FilterEmitContinuation
                if (k is FilterEmitContinuation && (k.label and Int.MIN_VALUE) != 0) {
                    k.label = k.label - Int.MIN_VALUE
                    cont = k
                } else {
                    cont = FilterEmitContinuation(this, k)
                }
                var result = cont.result
                val label = cont.label
                // tested becomes true only when a predicate answer is available, either on the
                // first run or on the label 1 resume. The label 2 resume leaves it false and
                // returns Unit.
                var tested = false
                if (label != 0) {
                    if (label != 1) {
                        if (label == 2) {
                            owner = cont.owner
                            ResultChecks.throwOnFailure(result)
                        } else {
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                    } else {
                        // Restores the value and owner saved before the predicate suspended;
                        // result now holds the predicate's answer.
                        item = cont.value
                        owner = cont.owner
                        ResultChecks.throwOnFailure(result)
                        tested = true
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val predicate = input as SuspendPredicate
                    cont.owner = this
                    // Saved so the label 1 resume forwards the same item that was tested.
                    cont.value = item
                    cont.label = 1
                    result = predicate.test(item, cont)
                    if (result === suspended) {
                        return suspended
                    }
                    tested = true
                }
                if (tested) {
                    if (!(result as Boolean)) {
                        // A false answer marks the item as not emitted, which leads to the
                        // CollectionAbortedException below.
                        emitted = 0
                    } else {
                        val next = owner.delegate
                        cont.owner = owner
                        // The saved value is cleared because the label 2 resume never reads it.
                        cont.value = null
                        cont.label = 2
                        if (next.emit(item, cont) === suspended) {
                            return suspended
                        }
                    }
                }
                if (emitted == 0) {
                    // The exception carries this adapter as owner. For example, a predicate
                    // returning false for the first item throws before the downstream receives
                    // anything.
                    throw CollectionAbortedException(owner)
                }
                return done
            }
        }
    }
}
