package unnamed

import java.util.concurrent.atomic.AtomicInteger

/**
 * Loads through the [loader] that the program hands it: the loader gets the flag and the
 * continuation, and returns a LoadResult?, the marker, or throws.
 */
class SessionController(private val loader: (Boolean, SuspendContinuation) -> Any?) {
    @JvmField
    val resultSink = ResultSink()
    private val provider = StatusProvider()

    fun statusProvider(): StatusProvider = provider

    companion object {
        @JvmStatic
        fun load(controller: SessionController, flag: Boolean, k: SuspendContinuation): Any? =
            controller.loader(flag, k)
    }
}

/** Runs load tasks and counts them; the count is its status. */
class StatusProvider {
    private val count = AtomicInteger()

    fun execute(task: LoadTask, k: SuspendContinuation): Any? {
        count.incrementAndGet()
        return task.invoke(k)
    }

    fun currentStatus(): Any? = count.get()
}

/** Keeps the latest published result for whoever reads it. */
class ResultSink {
    @Volatile
    @JvmField
    var latest: LoadResult? = null

    fun publish(result: LoadResult?) {
        latest = result
    }
}
