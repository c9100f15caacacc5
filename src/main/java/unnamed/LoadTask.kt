package unnamed

/** A suspend block that loads through the controller with the flag false; invoke runs a fresh one. */
class LoadTask(
    controller: SessionController,
    owner: SpanTextHandler,
    completion: BlockContinuation?
) : SuspendBlock(1, completion),
    SuspendFunction {
    @JvmField
    var label = 0
    @JvmField
    val controller: SessionController = controller
    @JvmField
    val owner: SpanTextHandler = owner

    override fun invoke(completion: Any?): Any? =
        LoadTask(controller, owner, completion as BlockContinuation?).invokeSuspend(Unit)

    // Label 0 starts the load; label 1 resumes it with the loaded result.
    override fun invokeSuspend(result: Any?): Any? {
        ResultChecks.throwOnFailure(result)
        if (label == 1) {
            return result
        }
        label = 1
        return SessionController.load(controller, false, this)
    }
}
