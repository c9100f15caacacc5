package unnamed

import java.nio.ByteBuffer
import java.util.concurrent.Executor

/** Carries messages between channel handlers; a null handler unregisters its channel. */
interface Messenger {
    fun send(channel: String?, message: ByteBuffer?, reply: ReplyAdapter?)

    fun setHandler(channel: String?, handler: CallWrapper?)

    fun setHandlerWithQueue(channel: String?, handler: CallWrapper?, taskQueue: TaskQueue)
}

typealias TaskQueue = Executor

interface MessageCodec {
    fun encode(message: Any?): ByteBuffer?

    fun decode(message: ByteBuffer?): Any?
}

/** Results travel as messages, so a method codec is a message codec too. */
interface MethodCodec : MessageCodec {
    fun encodeCall(call: CallWrapper): ByteBuffer?

    fun decodeCall(message: ByteBuffer?): CallWrapper
}

fun interface Reply {
    fun onResult(result: Any?)
}

fun interface MessageReply {
    fun reply(message: Any?)
}

fun interface MethodHandler {
    fun onMethodCall(call: CallWrapper, reply: Reply)
}

fun interface MessageHandler {
    fun onMessage(message: Any?, reply: MessageReply)
}
