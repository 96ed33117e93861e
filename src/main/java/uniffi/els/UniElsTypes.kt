/*
 * Declares the Kotlin side of the els native connection API: enums and a sealed exception type
 * that cross the FFI, a connection interface whose methods all suspend, three callback interfaces
 * that native code calls back into, and the JNA structures that carry those callbacks as vtables.
 * Each vtable has one function slot per callback method, in declaration order, followed by a
 * uniffiFree slot. UniffiLib registers all three vtables when the library is first loaded. Errors
 * reported through a call status are turned into UniElsException by its ErrorHandler.
 */
package uniffi.els

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Reaches reportAppEvent's native function inside a RustBuffer, not as an integer.
 */
enum class UniAppEventType {
    FOREGROUND,
    BACKGROUND;
    companion object
}

// How the receiver of a biz message replies: with an answer payload, a bare ack, or not at all.
enum class UniBizMode {
    NEED_ANSWER,
    NEED_ACK,
    NO_REPLY;
    companion object
}

// Why the server or the user ended a connection for good; no reconnect follows.
enum class UniElsCloseReason {
    USER,
    INVALID_DEVICE_ID,
    BLACK_LIST_DEVICE_ID,
    KICKED_OUT;
    companion object
}

// The last connection event.
enum class UniElsEvent {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    CLOSED;
    companion object
}

enum class UniLogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR;
    companion object
}

/**
 * The only serialization choice that sendBizMessage accepts.
 */
enum class UniSerializeAlg {
    PROTO_BUF;
    companion object
}

/**
 * When a call that declares this error gets status code 1, uniffiCheckCallStatus passes the error
 * buffer to ErrorHandler.lift, which yields one of the three subclasses. Codes 0 and 2 never reach
 * it.
 */
sealed class UniElsException(message: String): kotlin.Exception(message) {

    class ConnectFailed(message: String) : UniElsException(message)

    class NotConnected(message: String) : UniElsException(message)

    class Timeout(message: String) : UniElsException(message)

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<UniElsException> {
        override fun lift(error_buf: RustBuffer.ByValue): UniElsException = FfiConverterTypeUniElsException.lift(error_buf)
    }
}

/**
 * Each matching native function returns a Long future handle and takes no call status, so results
 * and errors arrive only when that future is completed.
 */
public interface UniElsConnectionInterface {

    suspend fun `disconnect`()

    suspend fun `genMessageId`(): UInt

    suspend fun `queryCurrentEvent`(): UniElsEvent

    suspend fun `reportAppEvent`(`eventType`: UniAppEventType, `writeTimeout`: UInt)

    /**
     * writeTimeout defaults to 5000 here and in sendAnswer. reportAppEvent, sendBizMessage and
     * sendPing make the caller pass every timeout.
     */
    suspend fun `sendAck`(`bizId`: UByte, `messageId`: UInt, `writeTimeout`: UInt = 5000u)

    // Replies to the biz message messageId with data.
    suspend fun `sendAnswer`(`bizId`: UByte, `data`: kotlin.ByteArray, `messageId`: UInt, `writeTimeout`: UInt = 5000u)

    suspend fun `sendBizMessage`(`bizId`: UByte, `data`: kotlin.ByteArray, `serializeAlg`: UniSerializeAlg, `bizMode`: UniBizMode, `msgId`: UInt, `writeTimeout`: UInt, `readTimeout`: UInt): kotlin.ByteArray

    suspend fun `sendPing`(`writeTimeout`: UInt, `readTimeout`: UInt)

    /**
     * The native function receives the callback as a Long, not as an object, so native code can
     * reach the Kotlin object only through the registered UniEventCallback vtable.
     */
    suspend fun `setUniEventCallBack`(`uniEventCallback`: UniEventCallback)

    suspend fun `setUniMsgCallBack`(`uniMsgCallback`: UniMsgCallback)

    companion object
}

/**
 * Native code calls these methods through the vtable registered at library load. The slot order in
 * UniffiVTableCallbackInterfaceUniEventCallback follows the declaration order here, with onClosed
 * first.
 */
public interface UniEventCallback {

    fun `onClosed`(`reason`: UniElsCloseReason)

    /**
     * Unlike onClosed, the reason here is free text rather than an enum.
     */
    fun `onDisconnected`(`reason`: kotlin.String)

    fun `onConnecting`()

    fun `onConnected`()

    companion object
}

public interface UniLogCallback {

    fun `onLog`(`level`: UniLogLevel, `tag`: kotlin.String, `message`: kotlin.String)

    companion object
}

public interface UniMsgCallback {

    /**
     * A NEED_ANSWER message is replied to with sendAnswer and a NEED_ACK message with sendAck;
     * both take back this messageId and bizId.
     */
    fun `onBizMessageReceived`(`messageId`: UInt, `bizId`: UByte, `data`: kotlin.ByteArray, `bizMode`: UniBizMode)

    companion object
}

// The native signatures of the vtable slots; every slot ends with the out-return and the status.

internal interface UniffiCallbackInterfaceUniEventCallbackMethod0 : Callback {
    /**
     * The enum argument arrives serialized in a RustBuffer. uniffiOutReturn and uniffiCallStatus
     * let the Kotlin side hand a result or an error back to the native caller.
     */
    fun callback(`uniffiHandle`: Long,`reason`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
internal interface UniffiCallbackInterfaceUniEventCallbackMethod1 : Callback {
    fun callback(`uniffiHandle`: Long,`reason`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
internal interface UniffiCallbackInterfaceUniEventCallbackMethod2 : Callback {
    /**
     * The two callbacks without arguments share this shape: only the handle that names the Kotlin
     * object.
     */
    fun callback(`uniffiHandle`: Long,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
internal interface UniffiCallbackInterfaceUniEventCallbackMethod3 : Callback {
    fun callback(`uniffiHandle`: Long,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
internal interface UniffiCallbackInterfaceUniLogCallbackMethod0 : Callback {
    fun callback(`uniffiHandle`: Long,`level`: RustBuffer.ByValue,`tag`: RustBuffer.ByValue,`message`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
internal interface UniffiCallbackInterfaceUniMsgCallbackMethod0 : Callback {
    /**
     * JNA has no unsigned types, so the UInt messageId and UByte bizId arrive as a signed Int and
     * Byte with the same bits. For example, a bizId of 200 arrives as -56.
     */
    fun callback(`uniffiHandle`: Long,`messageId`: Int,`bizId`: Byte,`data`: RustBuffer.ByValue,`bizMode`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}

/**
 * JNA lays the fields out in this FieldOrder, which must match the native vtable slot by slot. A
 * field left null becomes a null function pointer. uniffiFree receives only the handle.
 */
@Structure.FieldOrder("onClosed", "onDisconnected", "onConnecting", "onConnected", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceUniEventCallback(
    @JvmField internal var `onClosed`: UniffiCallbackInterfaceUniEventCallbackMethod0? = null,
    @JvmField internal var `onDisconnected`: UniffiCallbackInterfaceUniEventCallbackMethod1? = null,
    @JvmField internal var `onConnecting`: UniffiCallbackInterfaceUniEventCallbackMethod2? = null,
    @JvmField internal var `onConnected`: UniffiCallbackInterfaceUniEventCallbackMethod3? = null,
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    /**
     * JNA passes a Structure parameter by pointer unless it implements Structure.ByValue. This
     * subclass has the same fields for by-value use.
     */
    class UniffiByValue(
        `onClosed`: UniffiCallbackInterfaceUniEventCallbackMethod0? = null,
        `onDisconnected`: UniffiCallbackInterfaceUniEventCallbackMethod1? = null,
        `onConnecting`: UniffiCallbackInterfaceUniEventCallbackMethod2? = null,
        `onConnected`: UniffiCallbackInterfaceUniEventCallbackMethod3? = null,
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceUniEventCallback(`onClosed`,`onDisconnected`,`onConnecting`,`onConnected`,`uniffiFree`,), Structure.ByValue
}

/**
 * Follows the same layout rule, with a single method slot before uniffiFree.
 */
@Structure.FieldOrder("onLog", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceUniLogCallback(
    @JvmField internal var `onLog`: UniffiCallbackInterfaceUniLogCallbackMethod0? = null,
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    class UniffiByValue(
        `onLog`: UniffiCallbackInterfaceUniLogCallbackMethod0? = null,
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceUniLogCallback(`onLog`,`uniffiFree`,), Structure.ByValue
}

@Structure.FieldOrder("onBizMessageReceived", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceUniMsgCallback(
    @JvmField internal var `onBizMessageReceived`: UniffiCallbackInterfaceUniMsgCallbackMethod0? = null,
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
) : Structure() {
    class UniffiByValue(
        `onBizMessageReceived`: UniffiCallbackInterfaceUniMsgCallbackMethod0? = null,
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    ): UniffiVTableCallbackInterfaceUniMsgCallback(`onBizMessageReceived`,`uniffiFree`,), Structure.ByValue
}

// Routes the native library's logs to callback; a later call replaces the earlier callback.
fun `setLogCallback`(`callback`: UniLogCallback)
    = uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_els_fn_func_set_log_callback(
        FfiConverterTypeUniLogCallback.lower(`callback`),_status)
}
