package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

object ResultChecks {
    /** What a continuation resumes its completion with when its step threw. */
    class Failure(@JvmField val exception: Throwable)

    /** Throws the exception inside a [Failure]; any other result passes. */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is Failure) {
            throw result.exception
        }
    }
}

/**
 * A suspended call's continuation. [resume] runs its step; unless the step suspends again, its
 * value, or a [ResultChecks.Failure] with what it threw, goes on to [completion].
 */
abstract class SuspendContinuation(@JvmField val completion: SuspendContinuation?) {
    abstract fun invokeSuspend(result: Any?): Any?

    fun resume(result: Any?) {
        val outcome = try {
            invokeSuspend(result)
        } catch (e: Throwable) {
            ResultChecks.Failure(e)
        }
        if (outcome !== COROUTINE_SUSPENDED) {
            completion?.resume(outcome)
        }
    }
}

typealias BlockContinuation = SuspendContinuation

interface SuspendFunction {
    /** Runs the function; [completion] is the caller's continuation. */
    fun invoke(completion: Any?): Any?
}

/** Base of suspend blocks: a continuation whose step is the block's body. */
abstract class SuspendBlock(
    @JvmField val arity: Int,
    completion: BlockContinuation?
) : SuspendContinuation(completion)
