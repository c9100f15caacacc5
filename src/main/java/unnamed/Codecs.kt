/*
 * Provides one shared method codec built on Java object serialization. Encode and decode turn any
 * serializable value into a byte buffer and back, and a call travels through them as a two-element
 * array.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer

object Codecs {
    /** Writes values with Java serialization, and a call as its method name and arguments. */
    @JvmField
    val STANDARD: MethodCodec = object : MethodCodec {
        override fun encode(message: Any?): ByteBuffer? {
            val bytes = ByteArrayOutputStream()
            ObjectOutputStream(bytes).use { it.writeObject(message) }
            return ByteBuffer.wrap(bytes.toByteArray())
        }

        // A null buffer decodes to null. Otherwise the buffer's remaining bytes are read, so its
        // position ends at its limit.
        override fun decode(message: ByteBuffer?): Any? {
            if (message == null) {
                return null
            }
            val bytes = ByteArray(message.remaining())
            message.get(bytes)
            return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
        }

        override fun encodeCall(call: CallWrapper): ByteBuffer? = encode(arrayOf(call.method, call.arguments))

        override fun decodeCall(message: ByteBuffer?): CallWrapper {
            // The array is [method, arguments] as encodeCall writes it, and the rebuilt call is
            // tagged 14 like any call.
            val parts = decode(message) as Array<*>
            return CallWrapper(14, parts[0] as String, parts[1])
        }
    }
}
