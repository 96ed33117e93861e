/*
 * Delivers business messages from the Rust library to Kotlin. onBizMessageReceived looks up the
 * handle in FfiConverterTypeUniMsgCallback.handleMap, lifts the message id, business id, payload
 * bytes and mode, and calls the user's object. A thrown exception is reported through the call
 * status. register passes the two-entry vtable to the library.
 */
package uniffi.els

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceUniMsgCallback {
    internal object onBizMessageReceived : UniffiCallbackInterfaceUniMsgCallbackMethod0 {
        override fun callback(uniffiHandle: Long, `messageId`: Int, `bizId`: Byte, `data`: RustBuffer.ByValue, `bizMode`: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeUniMsgCallback.handleMap.get(uniffiHandle)
            // messageId arrives as a signed Int and bizId as a Byte; the unsigned converters
            // reinterpret them, so a Byte of -1 becomes a UByte of 255.
            val makeCall = { -> uniffiObj.onBizMessageReceived(
                    FfiConverterUInt.lift(`messageId`),
                    FfiConverterUByte.lift(`bizId`),
                    FfiConverterByteArray.lift(`data`),
                    FfiConverterTypeUniBizMode.lift(`bizMode`),
                )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Unexpected error: hand the exception text back to the Rust side
                uniffiCallStatus.code = UniffiRustCallStatus.UNIFFI_CALL_UNEXPECTED_ERROR
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Drops the map entry for this handle.
            FfiConverterTypeUniMsgCallback.handleMap.remove(handle)
        }
    }

    /**
     * Positional: the message callback comes first and the free function second, matching the
     * structure's field order.
     */
    internal var vtable = UniffiVTableCallbackInterfaceUniMsgCallback.UniffiByValue(
        onBizMessageReceived,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_els_fn_init_callback_vtable_unimsgcallback(vtable)
    }
}
