/*
 * Wraps a native connection handle in a Kotlin object whose suspend methods each borrow the handle
 * through callWithPointer, hand a cloned pointer and lowered arguments to a native method, and
 * then drive the returned future with uniffiRustCallAsync using the matching poll, complete and
 * free functions plus a lift step. The handle's lifetime is governed by callCounter: the object
 * itself holds one count, each call in progress holds one more, and destroy gives up the object's
 * own count. Whichever decrement reaches zero calls cleanable.clean(), which runs
 * UniffiCleanAction to free the native object. buildConnection creates the native object
 * synchronously and wraps the handle it returns.
 */
package uniffi.els

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class UniElsConnection: Disposable, AutoCloseable, UniElsConnectionInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    public constructor(withPointer: Pointer) {
        this.pointer = withPointer
        // The cleanable registered here is what destroy and callWithPointer invoke once the
        // counter reaches zero, so it must exist before any call can run.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    public constructor(noPointer: NoPointer) {
        this.pointer = null
        // The action gets a null pointer, so its run() skips the native free and cleaning this
        // fake object does nothing.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // Null only for objects built with NoPointer, and in that case uniffiClonePointer's `!!`
    // throws NullPointerException on the first call.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Worked example: a new object has a count of 1, and one call in progress raises it to 2. If
    // destroy runs during that call, the count drops to 1, and the call's own decrement then
    // brings it to 0 and frees the handle.
    private val callCounter: AtomicLong = AtomicLong(1)

    // A second call does nothing. If calls are still in progress, the free is put off until the
    // last of them finishes.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Lets the object be used with `use { }` or try-with-resources, which release the native
    // handle on exit.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Runs block while holding one count, so the handle cannot be freed during the call. Each
    // suspend method below uses it to start its native call.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means the count was already released and cleaning has run or is running.
            // Raising it again would let a call use a freed handle.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping around to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // In the suspend methods, block only starts the native call and returns its future
            // handle. The count is therefore released as soon as that handle comes back, before
            // the awaited result arrives, and the native side works from the cloned pointer passed
            // here.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Static nested class, so the cleanup action holds no reference to `this`.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * Does nothing when the pointer is null, which is the case for fake objects built with
         * NoPointer.
         */
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_els_fn_free_unielsconnection(ptr, status)
                }
            }
        }
    }

    // Returns a fresh native reference from the clone function instead of the stored field, and
    // throws NullPointerException on a NoPointer instance.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_els_fn_clone_unielsconnection(pointer!!, status)
        }
    }

    
    // The result is void and errors go to UniffiNullRustCallStatusErrorHandler, so, unlike the
    // methods below that use UniElsException.ErrorHandler, this one declares no UniElsException.
    override suspend fun `disconnect`()
         = uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_disconnect(
                    it
                )
            },
            UniffiLib.INSTANCE::uniffi_els_fn_poll_void,
            UniffiLib.INSTANCE::uniffi_els_fn_complete_void,
            UniffiLib.INSTANCE::uniffi_els_fn_free_void,
            { },
            UniffiNullRustCallStatusErrorHandler
        )
        

    // The native future produces a u32, which FfiConverterUInt.lift turns into a Kotlin UInt.
    override suspend fun `genMessageId`()
        : UInt
         = uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_gen_message_id(
                    it
                )
            },
            UniffiLib.INSTANCE::uniffi_els_fn_poll_u32,
            UniffiLib.INSTANCE::uniffi_els_fn_complete_u32,
            UniffiLib.INSTANCE::uniffi_els_fn_free_u32,
            { FfiConverterUInt.lift(it) },
            UniffiNullRustCallStatusErrorHandler
        )
        

    
    // The result comes back as a native buffer, and FfiConverterTypeUniElsEvent.lift decodes it
    // into a UniElsEvent.
    override suspend fun `queryCurrentEvent`()
        : UniElsEvent
         = uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_query_current_event(
                    it
                )
            },
            UniffiLib.INSTANCE::uniffi_els_fn_poll_rust_buffer,
            UniffiLib.INSTANCE::uniffi_els_fn_complete_rust_buffer,
            UniffiLib.INSTANCE::uniffi_els_fn_free_rust_buffer,
            { FfiConverterTypeUniElsEvent.lift(it) },
            UniffiNullRustCallStatusErrorHandler
        )
        

    
    // Native errors are mapped through UniElsException.ErrorHandler, which is why @Throws names
    // UniElsException. Each argument is lowered in the order the native function expects.
    @Throws(UniElsException::class) override suspend fun `reportAppEvent`(`eventType`: UniAppEventType, `writeTimeout`: UInt)
         = uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_report_app_event(
                    it, 
                    FfiConverterTypeUniAppEventType.lower(`eventType`),
                    FfiConverterUInt.lower(`writeTimeout`)
                )
            },
            UniffiLib.INSTANCE::uniffi_els_fn_poll_void,
            UniffiLib.INSTANCE::uniffi_els_fn_complete_void,
            UniffiLib.INSTANCE::uniffi_els_fn_free_void,
            { },
            UniElsException.ErrorHandler
        )
        

    
    // Takes no payload, only the biz id, the message id and a write timeout, each lowered before
    // the call.
    @Throws(UniElsException::class) override suspend fun `sendAck`(`bizId`: UByte, `messageId`: UInt, `writeTimeout`: UInt)
         = uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_send_ack(
                    it, 
                    FfiConverterUByte.lower(`bizId`),
                    FfiConverterUInt.lower(`messageId`),
                    FfiConverterUInt.lower(`writeTimeout`)
                )
            },
            UniffiLib.INSTANCE::uniffi_els_fn_poll_void,
            UniffiLib.INSTANCE::uniffi_els_fn_complete_void,
            UniffiLib.INSTANCE::uniffi_els_fn_free_void,
            { },
            UniElsException.ErrorHandler
        )
        

    
    // The payload is lowered with FfiConverterByteArray and passed alongside the ids and the write
    // timeout.
    @Throws(UniElsException::class) override suspend fun `sendAnswer`(`bizId`: UByte, `data`: kotlin.ByteArray, `messageId`: UInt, `writeTimeout`: UInt)
         = uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_send_answer(
                    it, 
                    FfiConverterUByte.lower(`bizId`),
                    FfiConverterByteArray.lower(`data`),
                    FfiConverterUInt.lower(`messageId`),
                    FfiConverterUInt.lower(`writeTimeout`)
                )
            },
            UniffiLib.INSTANCE::uniffi_els_fn_poll_void,
            UniffiLib.INSTANCE::uniffi_els_fn_complete_void,
            UniffiLib.INSTANCE::uniffi_els_fn_free_void,
            { },
            UniElsException.ErrorHandler
        )
        

    
    // The only method here that returns data: the native buffer it produces is lifted back into a
    // ByteArray. It takes both a write and a read timeout.
    @Throws(UniElsException::class) override suspend fun `sendBizMessage`(`bizId`: UByte, `data`: kotlin.ByteArray, `serializeAlg`: UniSerializeAlg, `bizMode`: UniBizMode, `msgId`: UInt, `writeTimeout`: UInt, `readTimeout`: UInt)
        : kotlin.ByteArray
         = uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_send_biz_message(
                    it, 
                    FfiConverterUByte.lower(`bizId`),
                    FfiConverterByteArray.lower(`data`),
                    FfiConverterTypeUniSerializeAlg.lower(`serializeAlg`),
                    FfiConverterTypeUniBizMode.lower(`bizMode`),
                    FfiConverterUInt.lower(`msgId`),
                    FfiConverterUInt.lower(`writeTimeout`),
                    FfiConverterUInt.lower(`readTimeout`)
                )
            },
            UniffiLib.INSTANCE::uniffi_els_fn_poll_rust_buffer,
            UniffiLib.INSTANCE::uniffi_els_fn_complete_rust_buffer,
            UniffiLib.INSTANCE::uniffi_els_fn_free_rust_buffer,
            { FfiConverterByteArray.lift(it) },
            UniElsException.ErrorHandler
        )
        

    
    // Takes both timeouts, like sendBizMessage, but completes with no value. Failures come back as
    // UniElsException.
    @Throws(UniElsException::class) override suspend fun `sendPing`(`writeTimeout`: UInt, `readTimeout`: UInt)
         = uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_send_ping(
                    it, 
                    FfiConverterUInt.lower(`writeTimeout`),
                    FfiConverterUInt.lower(`readTimeout`)
                )
            },
            UniffiLib.INSTANCE::uniffi_els_fn_poll_void,
            UniffiLib.INSTANCE::uniffi_els_fn_complete_void,
            UniffiLib.INSTANCE::uniffi_els_fn_free_void,
            { },
            UniElsException.ErrorHandler
        )
        

    
    // The callback object is lowered by FfiConverterTypeUniEventCallback before it is passed to
    // the native setter.
    override suspend fun `setUniEventCallBack`(`uniEventCallback`: UniEventCallback)
         = uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(
                    it, 
                    FfiConverterTypeUniEventCallback.lower(`uniEventCallback`)
                )
            },
            UniffiLib.INSTANCE::uniffi_els_fn_poll_void,
            UniffiLib.INSTANCE::uniffi_els_fn_complete_void,
            UniffiLib.INSTANCE::uniffi_els_fn_free_void,
            { },
            UniffiNullRustCallStatusErrorHandler
        )
        

    
    // Works like setUniEventCallBack, but lowers the callback with FfiConverterTypeUniMsgCallback.
    override suspend fun `setUniMsgCallBack`(`uniMsgCallback`: UniMsgCallback)
         = uniffiRustCallAsync(
            callWithPointer {
                UniffiLib.INSTANCE.uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(
                    it, 
                    FfiConverterTypeUniMsgCallback.lower(`uniMsgCallback`)
                )
            },
            UniffiLib.INSTANCE::uniffi_els_fn_poll_void,
            UniffiLib.INSTANCE::uniffi_els_fn_complete_void,
            UniffiLib.INSTANCE::uniffi_els_fn_free_void,
            { },
            UniffiNullRustCallStatusErrorHandler
        )
        

    
    
    
    // Holds the constructor that builds a live native connection, as opposed to the NoPointer
    // fake.
    companion object {
        
        
        // Unlike the methods above, this is not suspend: uniffiRustCallWithError blocks until the
        // native constructor returns a handle, which FfiConverterTypeUniElsConnection.lift wraps
        // in a new instance. The fourteen arguments are lowered in declaration order, and that
        // order must match the native signature.
        @Throws(UniElsException::class)fun `buildConnection`(`host`: kotlin.String, `appKey`: kotlin.Long, `isIos`: kotlin.Boolean, `deviceId`: kotlin.String, `appVersion`: kotlin.String, `bundleId`: kotlin.String, `osVersion`: kotlin.String, `networkType`: kotlin.String, `appSecret`: kotlin.String, `brand`: kotlin.String, `model`: kotlin.String, `logLevel`: kotlin.Int, `connectTimeout`: kotlin.UInt, `wrapperVersion`: kotlin.String): UniElsConnection {
            return FfiConverterTypeUniElsConnection.lift(uniffiRustCallWithError(UniElsException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_els_fn_constructor_unielsconnection_build_connection(FfiConverterString.lower(`host`),FfiConverterLong.lower(`appKey`),FfiConverterBoolean.lower(`isIos`),FfiConverterString.lower(`deviceId`),FfiConverterString.lower(`appVersion`),FfiConverterString.lower(`bundleId`),FfiConverterString.lower(`osVersion`),FfiConverterString.lower(`networkType`),FfiConverterString.lower(`appSecret`),FfiConverterString.lower(`brand`),FfiConverterString.lower(`model`),FfiConverterInt.lower(`logLevel`),FfiConverterUInt.lower(`connectTimeout`),FfiConverterString.lower(`wrapperVersion`),_status)
})
        }
        

    
    }
}
