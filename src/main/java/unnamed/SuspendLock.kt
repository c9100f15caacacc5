package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** A lock for suspending calls: a caller that finds it held waits in line, and gets it on unlock. */
class SuspendLock {
    private var held = false
    private val waiters = ArrayDeque<SuspendContinuation>()

    /** Returns Unit with the lock taken, or the marker once [k] is queued. */
    fun lock(k: SuspendContinuation): Any? {
        synchronized(this) {
            if (held) {
                waiters.addLast(k)
                return COROUTINE_SUSPENDED
            }
            held = true
        }
        return Unit
    }

    /** Hands the lock to the next waiter and resumes it, or frees the lock. */
    fun unlock(owner: Any?) {
        val next = synchronized(this) {
            waiters.removeFirstOrNull().also { if (it == null) held = false }
        }
        next?.resume(Unit)
    }
}
