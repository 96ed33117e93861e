package uniffi.els

import com.sun.jna.Pointer

/**
 * Bridges Rust log calls to the registered UniLogCallback, one object per vtable slot.
 */
internal object uniffiCallbackInterfaceUniLogCallback {
    internal object onLog : UniffiCallbackInterfaceUniLogCallbackMethod0 {
        override fun callback(uniffiHandle: Long, `level`: RustBuffer.ByValue, `tag`: RustBuffer.ByValue, `message`: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            val uniffiObj = FfiConverterTypeUniLogCallback.handleMap.get(uniffiHandle)
            // All three buffers are lifted inside the lambda, so a decoding failure is reported
            // through the call status.
            val makeCall = { -> uniffiObj.onLog(
                    FfiConverterTypeUniLogLevel.lift(`level`),
                    FfiConverterString.lift(`tag`),
                    FfiConverterString.lift(`message`),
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
            FfiConverterTypeUniLogCallback.handleMap.remove(handle)
        }
    }

    /**
     * Slot order must match the Rust vtable: onLog first, then free.
     */
    internal var vtable = UniffiVTableCallbackInterfaceUniLogCallback.UniffiByValue(
        onLog,
        uniffiFree,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_els_fn_init_callback_vtable_unilogcallback(vtable)
    }
}
