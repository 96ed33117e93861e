package els

/**
 * One named connection to the ELS server, as ConnectionManager hands it out.
 */
interface ElsConnection {
    /**
     * A message for bizId carrying data, under a new id from the native side.
     */
    fun createMessage(bizId: Int, data: ByteArray): Message

    /**
     * Sends message and blocks for the server's answer. A missing answer is waited for timeoutMs
     * once per try, the first and timeoutRetry more.
     */
    fun sendRequest(message: Message, timeoutMs: Int, timeoutRetry: Int): ByteArray
}

interface Message {
    val bizId: Int
    val data: ByteArray
    val messageId: Int
}

/**
 * Receives the biz messages of one bizId. The returned bytes answer a message that needs an
 * answer; null sends none.
 */
interface MessageCallback {
    fun onBizMessageReceived(message: Message): ByteArray?
}

interface ConnectionListener {
    fun onConnected()

    fun onConnecting()

    fun onDisconnected(reason: String)

    fun onClosed(reason: CloseReason)
}

enum class CloseReason {
    CLOSED_BY_USER,
    INVALID_DEVICE_ID,
    BLACK_DEVICE_ID,
    KICKED_OUT
}
