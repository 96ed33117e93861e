package uniffi.els

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The Rust buffer struct: capacity, length and data, passed by value across the FFI. Buffers are
 * allocated and freed only by the native library.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue: RustBuffer(), Structure.ByValue

    companion object {
        internal fun alloc(size: ULong = 0UL) = uniffiRustCall() { status ->
            UniffiLib.INSTANCE.ffi_els_rustbuffer_alloc(size.toLong(), status)
        }.also {
            if(it.data == null) {
               throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
           }
        }

        internal fun free(buf: RustBuffer.ByValue) = uniffiRustCall() { status ->
            UniffiLib.INSTANCE.ffi_els_rustbuffer_free(buf, status)
        }
    }

    // Multi-byte values in the buffer are big-endian.
    fun asByteBuffer() =
        this.data?.getByteBuffer(0, this.len.toLong())?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }
}

/**
 * The status every FFI call fills in: 0 success, 1 an error serialized in error_buf, 2 an
 * unexpected error whose message (if any) is in error_buf.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean {
        return code == UNIFFI_CALL_SUCCESS
    }

    fun isError(): Boolean {
        return code == UNIFFI_CALL_ERROR
    }

    fun isPanic(): Boolean {
        return code == UNIFFI_CALL_UNEXPECTED_ERROR
    }

    companion object {
        const val UNIFFI_CALL_SUCCESS: Byte = 0
        const val UNIFFI_CALL_ERROR: Byte = 1
        const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2
    }
}

class InternalException(message: String) : kotlin.Exception(message)

// Each error type lifts its own error buffer into an exception.
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E;
}

// Calls that declare no error get this handler: an error status there is itself a fault.
object UniffiNullRustCallStatusErrorHandler: UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

// Calls a native function with a fresh status and throws what the status reports.
internal inline fun <U, E: kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    var status = UniffiRustCallStatus()
    val return_value = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

internal fun<E: kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // The message buffer is optional: an empty one gives a generic message.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: $status.code")
    }
}

internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Keeps Kotlin objects that native code refers to by a Long handle. Handles start at 0 and are
 * never reused.
 */
internal class UniffiHandleMap<T: Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(0)

    fun insert(obj: T): Long {
        val handle = counter.getAndAdd(1)
        map.put(handle, obj)
        return handle
    }

    fun get(handle: Long): T {
        return map.get(handle) ?: throw InternalException("UniffiHandleMap.get: Invalid handle")
    }

    fun remove(handle: Long): T {
        return map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
    }
}

// The name of the native library; -Duniffi.component.els.libraryOverride names another file.
private fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "els"
}

private inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

internal interface UniffiCallbackInterfaceFree : Callback {
    fun callback(`handle`: Long,)
}

// A call from native code that wakes a suspended call: READY, or MAYBE_READY to poll again.
internal interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(`data`: Long,`pollResult`: Byte,)
}

/**
 * The native library. Loading it registers the three callback vtables.
 */
internal interface UniffiLib : Library {
    companion object {
        internal val INSTANCE: UniffiLib by lazy {
            loadIndirect<UniffiLib>(componentName = "els")
            .also { lib: UniffiLib ->
                uniffiCallbackInterfaceUniEventCallback.register(lib)
                uniffiCallbackInterfaceUniLogCallback.register(lib)
                uniffiCallbackInterfaceUniMsgCallback.register(lib)
            }
        }

        // The Cleaner for the whole library
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    fun uniffi_els_fn_clone_unielsconnection(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_els_fn_free_unielsconnection(`ptr`: Pointer,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_els_fn_constructor_unielsconnection_build_connection(`host`: RustBuffer.ByValue,`appKey`: Long,`isIos`: Byte,`deviceId`: RustBuffer.ByValue,`appVersion`: RustBuffer.ByValue,`bundleId`: RustBuffer.ByValue,`osVersion`: RustBuffer.ByValue,`networkType`: RustBuffer.ByValue,`appSecret`: RustBuffer.ByValue,`brand`: RustBuffer.ByValue,`model`: RustBuffer.ByValue,`logLevel`: Int,`connectTimeout`: Int,`wrapperVersion`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_els_fn_method_unielsconnection_disconnect(`ptr`: Pointer,
    ): Long
    fun uniffi_els_fn_method_unielsconnection_gen_message_id(`ptr`: Pointer,
    ): Long
    fun uniffi_els_fn_method_unielsconnection_query_current_event(`ptr`: Pointer,
    ): Long
    fun uniffi_els_fn_method_unielsconnection_report_app_event(`ptr`: Pointer,`eventType`: RustBuffer.ByValue,`writeTimeout`: Int,
    ): Long
    fun uniffi_els_fn_method_unielsconnection_send_ack(`ptr`: Pointer,`bizId`: Byte,`messageId`: Int,`writeTimeout`: Int,
    ): Long
    fun uniffi_els_fn_method_unielsconnection_send_answer(`ptr`: Pointer,`bizId`: Byte,`data`: RustBuffer.ByValue,`messageId`: Int,`writeTimeout`: Int,
    ): Long
    fun uniffi_els_fn_method_unielsconnection_send_biz_message(`ptr`: Pointer,`bizId`: Byte,`data`: RustBuffer.ByValue,`serializeAlg`: RustBuffer.ByValue,`bizMode`: RustBuffer.ByValue,`msgId`: Int,`writeTimeout`: Int,`readTimeout`: Int,
    ): Long
    fun uniffi_els_fn_method_unielsconnection_send_ping(`ptr`: Pointer,`writeTimeout`: Int,`readTimeout`: Int,
    ): Long
    fun uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(`ptr`: Pointer,`uniEventCallback`: Long,
    ): Long
    fun uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(`ptr`: Pointer,`uniMsgCallback`: Long,
    ): Long
    fun uniffi_els_fn_init_callback_vtable_unieventcallback(`vtable`: UniffiVTableCallbackInterfaceUniEventCallback,
    ): Unit
    fun uniffi_els_fn_init_callback_vtable_unilogcallback(`vtable`: UniffiVTableCallbackInterfaceUniLogCallback,
    ): Unit
    fun uniffi_els_fn_init_callback_vtable_unimsgcallback(`vtable`: UniffiVTableCallbackInterfaceUniMsgCallback,
    ): Unit
    fun uniffi_els_fn_func_set_log_callback(`callback`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun ffi_els_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun ffi_els_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_els_fn_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun uniffi_els_fn_complete_void(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_els_fn_free_void(`handle`: Long,
    ): Unit
    fun uniffi_els_fn_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun uniffi_els_fn_complete_u32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun uniffi_els_fn_free_u32(`handle`: Long,
    ): Unit
    fun uniffi_els_fn_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun uniffi_els_fn_complete_rust_buffer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_els_fn_free_rust_buffer(`handle`: Long,
    ): Unit
}

// Public interface members begin here.

interface Disposable {
    fun destroy()
}

/**
 * Placeholder object used to signal that we're constructing an interface with a FFI handle.
 */
object NoPointer

/**
 * Runs a task once its object becomes unreachable, or earlier through clean(). The native objects
 * use it to release their pointer.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object
}

// The cleaner that JNA already runs; it works on the JVM and on every Android version.
private class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        UniffiJnaCleanable(cleaner.register(value, cleanUpTask))
}

private class UniffiJnaCleanable(
    private val cleanable: com.sun.jna.internal.Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}

private fun UniffiCleaner.Companion.create(): UniffiCleaner = UniffiJnaCleaner()

// Async support

internal const val UNIFFI_RUST_FUTURE_POLL_READY = 0.toByte()

internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

/**
 * Suspends until the native future is ready, then completes it and lifts the result. The future
 * is freed in every case, also when the caller is cancelled.
 */
internal suspend fun<T, F, E: kotlin.Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>
): T {
    try {
        do {
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                pollFunc(
                    rustFuture,
                    uniffiRustFutureContinuationCallbackImpl,
                    uniffiContinuationHandleMap.insert(continuation)
                )
            }
        } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY);

        return liftFunc(
            uniffiRustCallWithError(errorHandler, { status -> completeFunc(rustFuture, status) })
        )
    } finally {
        freeFunc(rustFuture)
    }
}

internal object uniffiRustFutureContinuationCallbackImpl: UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        uniffiContinuationHandleMap.remove(data).resume(pollResult)
    }
}
