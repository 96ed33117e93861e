package uniffi.els

import com.sun.jna.Pointer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Moves one Kotlin type across the FFI: lift/lower for a direct argument or return value,
 * read/write for its form inside a RustBuffer.
 */
public interface FfiConverter<KotlinType, FfiType> {
    // Convert an FFI type to a Kotlin type
    fun lift(value: FfiType): KotlinType

    // Convert an Kotlin type to an FFI type
    fun lower(value: KotlinType): FfiType

    // Read a Kotlin type from a `ByteBuffer`
    fun read(buf: ByteBuffer): KotlinType

    // The number of bytes write() will use; enough for the buffer to be allocated in one go.
    fun allocationSize(value: KotlinType): ULong

    // Write a Kotlin type to a `ByteBuffer`
    fun write(value: KotlinType, buf: ByteBuffer)

    // Lower a value into a `RustBuffer`
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also {
                it.order(ByteOrder.BIG_ENDIAN)
            }
            write(value, bbuf)
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            RustBuffer.free(rbuf)
            throw e
        }
    }

    // Lift a value from a `RustBuffer`, which is freed afterwards.
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
           val item = read(byteBuf)
           if (byteBuf.hasRemaining()) {
               throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
           }
           return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }
}

// For types that cross the FFI inside a RustBuffer.
public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

public object FfiConverterUByte: FfiConverter<UByte, Byte> {
    override fun lift(value: Byte): UByte {
        return value.toUByte()
    }

    override fun read(buf: ByteBuffer): UByte {
        return lift(buf.get())
    }

    override fun lower(value: UByte): Byte {
        return value.toByte()
    }

    override fun allocationSize(value: UByte) = 1UL

    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}

public object FfiConverterUInt: FfiConverter<UInt, Int> {
    override fun lift(value: Int): UInt {
        return value.toUInt()
    }

    override fun read(buf: ByteBuffer): UInt {
        return lift(buf.getInt())
    }

    override fun lower(value: UInt): Int {
        return value.toInt()
    }

    override fun allocationSize(value: UInt) = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}

public object FfiConverterInt: FfiConverter<Int, Int> {
    override fun lift(value: Int): Int {
        return value
    }

    override fun read(buf: ByteBuffer): Int {
        return buf.getInt()
    }

    override fun lower(value: Int): Int {
        return value
    }

    override fun allocationSize(value: Int) = 4UL

    override fun write(value: Int, buf: ByteBuffer) {
        buf.putInt(value)
    }
}

public object FfiConverterLong: FfiConverter<Long, Long> {
    override fun lift(value: Long): Long {
        return value
    }

    override fun read(buf: ByteBuffer): Long {
        return buf.getLong()
    }

    override fun lower(value: Long): Long {
        return value
    }

    override fun allocationSize(value: Long) = 8UL

    override fun write(value: Long, buf: ByteBuffer) {
        buf.putLong(value)
    }
}

public object FfiConverterBoolean: FfiConverter<Boolean, Byte> {
    override fun lift(value: Byte): Boolean {
        return value.toInt() != 0
    }

    override fun read(buf: ByteBuffer): Boolean {
        return lift(buf.get())
    }

    override fun lower(value: Boolean): Byte {
        return if (value) 1.toByte() else 0.toByte()
    }

    override fun allocationSize(value: Boolean) = 1UL

    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}

/**
 * A direct String argument or return value is the raw UTF-8 bytes of its RustBuffer; inside
 * another buffer it is an i32 length followed by the bytes.
 */
public object FfiConverterString: FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val byteArr = value.toByteArray(Charsets.UTF_8)
        val rbuf = RustBuffer.alloc(byteArr.size.toULong())
        rbuf.asByteBuffer()!!.put(byteArr)
        return rbuf
    }

    override fun allocationSize(value: String): ULong {
        return 4UL + value.toByteArray(Charsets.UTF_8).size.toULong()
    }

    override fun write(value: String, buf: ByteBuffer) {
        val byteArr = value.toByteArray(Charsets.UTF_8)
        buf.putInt(byteArr.size)
        buf.put(byteArr)
    }
}

public object FfiConverterByteArray: FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }

    override fun allocationSize(value: ByteArray): ULong {
        return 4UL + value.size.toULong()
    }

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

public object FfiConverterTypeUniElsConnection: FfiConverter<UniElsConnection, Pointer> {
    // Lowering hands native code its own reference, which the callee consumes.
    override fun lower(value: UniElsConnection): Pointer {
        return value.uniffiClonePointer()
    }

    override fun lift(value: Pointer): UniElsConnection {
        return UniElsConnection(value)
    }

    override fun read(buf: ByteBuffer): UniElsConnection {
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: UniElsConnection) = 8UL

    override fun write(value: UniElsConnection, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}

/**
 * A callback object crosses the FFI as a handle into handleMap. The native side calls the vtable's
 * free slot when it lets go of the handle.
 */
public abstract class FfiConverterCallbackInterface<CallbackInterface: Any>: FfiConverter<CallbackInterface, Long> {
    internal val handleMap = UniffiHandleMap<CallbackInterface>()

    override fun lift(value: Long): CallbackInterface {
        return handleMap.get(value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun lower(value: CallbackInterface) = handleMap.insert(value)

    override fun allocationSize(value: CallbackInterface) = 8UL

    override fun write(value: CallbackInterface, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

public object FfiConverterTypeUniEventCallback: FfiConverterCallbackInterface<UniEventCallback>()

public object FfiConverterTypeUniLogCallback: FfiConverterCallbackInterface<UniLogCallback>()

public object FfiConverterTypeUniMsgCallback: FfiConverterCallbackInterface<UniMsgCallback>()

// Enums cross as their 1-based position in declaration order.
public open class FfiConverterEnum<T: Enum<T>>(private val values: Array<T>): FfiConverterRustBuffer<T> {
    override fun read(buf: ByteBuffer) = try {
        values[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: T) = 4UL

    override fun write(value: T, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}

public object FfiConverterTypeUniAppEventType: FfiConverterEnum<UniAppEventType>(UniAppEventType.values())

public object FfiConverterTypeUniBizMode: FfiConverterEnum<UniBizMode>(UniBizMode.values())

public object FfiConverterTypeUniElsCloseReason: FfiConverterEnum<UniElsCloseReason>(UniElsCloseReason.values())

public object FfiConverterTypeUniElsEvent: FfiConverterEnum<UniElsEvent>(UniElsEvent.values())

public object FfiConverterTypeUniLogLevel: FfiConverterEnum<UniLogLevel>(UniLogLevel.values())

public object FfiConverterTypeUniSerializeAlg: FfiConverterEnum<UniSerializeAlg>(UniSerializeAlg.values())

// A flat error: the i32 variant position, then its message as a length-prefixed string.
public object FfiConverterTypeUniElsException : FfiConverterRustBuffer<UniElsException> {
    override fun read(buf: ByteBuffer): UniElsException {
        return when(buf.getInt()) {
            1 -> UniElsException.ConnectFailed(FfiConverterString.read(buf))
            2 -> UniElsException.NotConnected(FfiConverterString.read(buf))
            3 -> UniElsException.Timeout(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: UniElsException): ULong {
        return 4UL
    }

    override fun write(value: UniElsException, buf: ByteBuffer) {
        when(value) {
            is UniElsException.ConnectFailed -> buf.putInt(1)
            is UniElsException.NotConnected -> buf.putInt(2)
            is UniElsException.Timeout -> buf.putInt(3)
        }
    }
}
