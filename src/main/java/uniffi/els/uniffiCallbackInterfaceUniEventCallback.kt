/*
 * Carries connection events from the Rust library to Kotlin objects. Each nested callback object
 * gets a handle from native code and finds the Kotlin object for it in
 * FfiConverterTypeUniEventCallback.handleMap. It converts any raw buffer argument into a Kotlin
 * value and then calls the matching method. An exception thrown while converting or calling does
 * not reach native code; it becomes an unexpected-error status that carries the exception text.
 * The five entries go into one vtable, which register passes to the library. The free entry
 * removes handles from the same map that the callbacks read.
 */
package uniffi.els

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceUniEventCallback {
    internal object onClosed : UniffiCallbackInterfaceUniEventCallbackMethod0 {
        override fun callback(uniffiHandle: Long, `reason`: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeUniEventCallback.handleMap.get(uniffiHandle)
            // Lifting reason inside the lambda means a malformed buffer throws inside the try
            // below, so the failure is reported through the call status.
            val makeCall = { -> uniffiObj.onClosed(
                    FfiConverterTypeUniElsCloseReason.lift(`reason`),
                )
            }
            // The callback methods return Unit, so writeReturn does nothing and nothing is written
            // through uniffiOutReturn.
            val writeReturn = { _: Unit -> }
            try {
                // On success uniffiCallStatus is not modified; only the catch branch writes to it.
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Unexpected error: hand the exception text back to the Rust side
                uniffiCallStatus.code = UniffiRustCallStatus.UNIFFI_CALL_UNEXPECTED_ERROR
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    internal object onDisconnected : UniffiCallbackInterfaceUniEventCallbackMethod1 {
        override fun callback(uniffiHandle: Long, `reason`: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeUniEventCallback.handleMap.get(uniffiHandle)
            // Here reason is lifted as a plain String, while onClosed lifts it with the
            // close-reason converter.
            val makeCall = { -> uniffiObj.onDisconnected(
                    FfiConverterString.lift(`reason`),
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

    internal object onConnecting : UniffiCallbackInterfaceUniEventCallbackMethod2 {
        override fun callback(uniffiHandle: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            // onConnecting and onConnected take no arguments, so nothing is lifted and only the
            // user's method can throw inside the try.
            val uniffiObj = FfiConverterTypeUniEventCallback.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.onConnecting(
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

    internal object onConnected : UniffiCallbackInterfaceUniEventCallbackMethod3 {
        override fun callback(uniffiHandle: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeUniEventCallback.handleMap.get(uniffiHandle)
            val makeCall = { -> uniffiObj.onConnected(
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
            // This is the vtable's free slot: it drops the entry for handle from the map shared
            // with the converter and the other callbacks.
            FfiConverterTypeUniEventCallback.handleMap.remove(handle)
        }
    }

    /**
     * The arguments are positional, so their order must match the vtable structure's fields;
     * swapping two would send an event to the wrong method.
     */
    internal var vtable = UniffiVTableCallbackInterfaceUniEventCallback.UniffiByValue(
        onClosed,
        onDisconnected,
        onConnecting,
        onConnected,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        // The library can only call these callbacks after it has this vtable, so this must run
        // first; the vtable stays referenced from this object.
        lib.uniffi_els_fn_init_callback_vtable_unieventcallback(vtable)
    }
}
