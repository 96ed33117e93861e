package els

import uniffi.els.UniElsException

enum class ErrorCode {
    CONNECTION_ALREADY_EXISTED,
    CONNECTION_ALREADY_CLOSED,
    CONNECT_FAILED,
    NOT_CONNECTED,
    TIMEOUT,
    INTERNAL_ERROR
}

class ElsException(private val errorCode: ErrorCode, message: String) : Exception(message) {

    fun getErrorCode(): ErrorCode = errorCode

    companion object {
        /**
         * An ElsException passes unchanged; a native error keeps its kind; anything else is an
         * INTERNAL_ERROR.
         */
        fun Exception.toElsException(): ElsException = when (this) {
            is ElsException -> this
            is UniElsException.ConnectFailed -> ElsException(ErrorCode.CONNECT_FAILED, message ?: "")
            is UniElsException.NotConnected -> ElsException(ErrorCode.NOT_CONNECTED, message ?: "")
            is UniElsException.Timeout -> ElsException(ErrorCode.TIMEOUT, message ?: "")
            else -> ElsException(ErrorCode.INTERNAL_ERROR, message ?: toString())
        }
    }
}
