package unnamed

import java.nio.ByteBuffer

/**
 * Either a method call (tag 14, [method] with its [arguments]) or what the messenger hands an
 * incoming message to: tag 5 decodes a message for a MessageHandler, tag 15 a call for a
 * MethodHandler. Each handler's answer is encoded with the owner's codec and handed back to the
 * messenger's reply.
 */
class CallWrapper {
    @JvmField
    val tag: Int
    @JvmField
    val method: String?
    @JvmField
    val arguments: Any?
    @JvmField
    val owner: SpanTextHandler?
    @JvmField
    val handler: Any?
    @JvmField
    val flag: Boolean

    constructor(tag: Int, method: String, arguments: Any?) {
        this.tag = tag
        this.method = method
        this.arguments = arguments
        this.owner = null
        this.handler = null
        this.flag = false
    }

    constructor(owner: SpanTextHandler, handler: Any, tag: Int, flag: Boolean) {
        this.tag = tag
        this.method = null
        this.arguments = null
        this.owner = owner
        this.handler = handler
        this.flag = flag
    }

    fun onMessage(message: ByteBuffer?, reply: ReplyAdapter?) {
        val codec = owner!!.url as MessageCodec
        if (tag == 5) {
            (handler as MessageHandler).onMessage(codec.decode(message)) { reply?.reply(codec.encode(it)) }
        } else {
            val call = (codec as MethodCodec).decodeCall(message)
            (handler as MethodHandler).onMethodCall(call) { reply?.reply(codec.encode(it)) }
        }
    }
}
