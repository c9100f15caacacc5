package unnamed

/** What a load ends in. */
interface Outcome

data class LoadResult(@JvmField val value: Any?) : Outcome

data class FailedOutcome(@JvmField val error: Throwable?, @JvmField val count: Int) : Outcome
