// Stand-in for the engine's messenger, the other side of every channel; the engine is not rebuilt.
// It keeps each channel's handler and hands each message sent on a channel to that handler,
// through its task queue when it has one; with no handler it answers null.
package unnamed

import java.nio.ByteBuffer

class LocalMessenger : Messenger {
    private val handlers = HashMap<String?, Pair<CallWrapper, TaskQueue?>>()

    override fun send(channel: String?, message: ByteBuffer?, reply: ReplyAdapter?) {
        val entry = handlers[channel]
        if (entry == null) {
            reply?.reply(null)
            return
        }
        val (handler, taskQueue) = entry
        if (taskQueue == null) {
            handler.onMessage(message, reply)
        } else {
            taskQueue.execute { handler.onMessage(message, reply) }
        }
    }

    override fun setHandler(channel: String?, handler: CallWrapper?) = register(channel, handler, null)

    override fun setHandlerWithQueue(channel: String?, handler: CallWrapper?, taskQueue: TaskQueue) =
        register(channel, handler, taskQueue)

    private fun register(channel: String?, handler: CallWrapper?, taskQueue: TaskQueue?) {
        if (handler == null) {
            handlers.remove(channel)
        } else {
            handlers[channel] = handler to taskQueue
        }
    }
}
