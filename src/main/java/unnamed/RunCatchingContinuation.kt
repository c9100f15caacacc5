/*
 * Runs a load through SessionController inside a restartable suspend block, and turns both success
 * and failure into a Pair whose second element is true. A failed load is not rethrown. Its
 * exception is kept in cause while the owner's status provider is queried, and the pair then
 * carries a FailedOutcome built from that exception and the returned count.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class RunCatchingContinuation(
    owner: SessionController,
    completion: BlockContinuation?
) : SuspendBlock(1, completion),
    SuspendFunction {
    @JvmField
    var cause: Throwable? = null
    @JvmField
    var label = 0
    @JvmField
    val owner: SessionController = owner

    /**
     * Each invocation builds a new instance bound to the same owner, so label and cause start
     * fresh for every run.
     */
    override fun invoke(completion: Any?): Any? {
        return RunCatchingContinuation(
            owner,
            completion as BlockContinuation?
        ).invokeSuspend(Unit)
    }

    // Loads the outcome; on failure, pairs the error with the provider's current status.
    override fun invokeSuspend(result: Any?): Any? {
        val label = this.label
        val suspended = COROUTINE_SUSPENDED
        val outcome: Outcome?
        if (label == 2) {
            // This is the resume after currentStatus suspended: the count arrives as result, and
            // the stored cause supplies the error.
            ResultChecks.throwOnFailure(result)
            outcome = FailedOutcome(cause, (result as Number).toInt())
        } else {
            var loaded: Outcome? = null
            var error: Throwable? = null
            if (label == 1) {
                try {
                    // Because this runs inside the try, a failed load delivered on resume becomes
                    // error instead of being thrown.
                    ResultChecks.throwOnFailure(result)
                    loaded = result as Outcome?
                } catch (e: Throwable) {
                    error = e
                }
            } else if (label == 0) {
                // This runs outside the try, so a failure passed into the first run is thrown
                // rather than wrapped in a FailedOutcome.
                ResultChecks.throwOnFailure(result)
                try {
                    this.label = 1
                    val returned = SessionController.load(owner, true, this)
                    if (returned === suspended) {
                        return suspended
                    }
                    loaded = returned as Outcome?
                } catch (e: Throwable) {
                    error = e
                }
            } else {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            if (error == null) {
                outcome = loaded
            } else {
                val provider = owner.statusProvider()
                this.cause = error
                this.label = 2
                val count: Any? = provider.currentStatus()
                if (count === suspended) {
                    return suspended
                }
                outcome = FailedOutcome(error, (count as Number).toInt())
            }
        }
        return Pair(outcome, true)
    }
}
