package unnamed

import java.nio.ByteBuffer

/** Decodes an answer's bytes with the owner's codec for a MessageReply (tag 0) or a Reply (tag 1). */
class ReplyAdapter(
    @JvmField val tag: Int,
    @JvmField val owner: SpanTextHandler,
    @JvmField val reply: Any
) {
    fun reply(message: ByteBuffer?) {
        val value = (owner.url as MessageCodec).decode(message)
        if (tag == 0) {
            (reply as MessageReply).reply(value)
        } else {
            (reply as Reply).onResult(value)
        }
    }
}
