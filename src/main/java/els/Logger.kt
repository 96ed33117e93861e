package els

import uniffi.els.UniLogCallback
import uniffi.els.UniLogLevel

/**
 * SDK internal logger manager
 * Provides logging interface for SDK and sets up log forwarding to Android logcat
 */
class Logger private constructor() {
    
    /**
     * Log forwarder that forwards native logs to the current LogInterface
     */
    class LogForwarder : UniLogCallback {
        /**
         * Every Throwable is swallowed so that a logging failure never propagates back into the
         * native caller.
         */
        override fun onLog(level: UniLogLevel, tag: String, message: String) {
            try {
                val taggedMessage = "[$tag] $message"
                when (level) {
                    // The interface is read on every call, so a later setInterface also applies to
                    // forwarded native logs.
                    UniLogLevel.DEBUG -> getInstance().d(taggedMessage)
                    UniLogLevel.INFO -> getInstance().i(taggedMessage)
                    UniLogLevel.WARN -> getInstance().w(taggedMessage)
                    UniLogLevel.ERROR -> getInstance().e(taggedMessage)
                }
            } catch (_: Throwable) {
                // Logging errors are ignored
            }
        }
    }

    companion object {

        /**
         * Volatile so that an interface set on one thread is seen by logging threads.
         * AndroidLogger is the default.
         */
        @Volatile
        private var instance: LogInterface = AndroidLogger()

        /**
         * Registers the log forwarder with the native library
         */
        fun init() {
            // Each call registers a fresh forwarder with the native library.
            uniffi.els.setLogCallback(LogForwarder())
        }

        /**
         * Set custom log interface
         * @param logInterface Custom log interface implementation
         */
        fun setInterface(logInterface: LogInterface) {
            instance = logInterface
        }
        
        /**
         * Get current log interface
         * @return Current log interface
         */
        fun getInstance(): LogInterface {
            return instance
        }

        fun logV(tag: String, message: String) {
            // Output has the form "message @tag".
            getInstance().v("$message @$tag")
        }
    }
}
