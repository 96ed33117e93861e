/*
 * Wraps one native connection and bridges its callbacks to the Kotlin listener and to the
 * per-bizId message callbacks. An open flag gates incoming callbacks and sendRequest. close clears
 * the flag first, then closes the native side and cancels the coroutine scope that carries
 * replies. Incoming messages are routed by bizId and answered or acknowledged according to their
 * mode, while sendRequest blocks until its reply arrives.
 */
package els

import els.ElsException.Companion.toElsException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import uniffi.els.UniBizMode
import uniffi.els.UniElsCloseReason
import uniffi.els.UniElsConnection
import uniffi.els.UniElsException
import uniffi.els.UniEventCallback
import uniffi.els.UniMsgCallback
import uniffi.els.UniSerializeAlg

internal class ElsConnectionImpl(
    private val tag: String,
    private val connection: UniElsConnection,
    private val config: ConnectionConfig,
    private val listener: ConnectionListener?
) : ElsConnection {

    private val messageCallbacks = ConcurrentHashMap<Int, MessageCallback>()
    private val open = AtomicBoolean(true)

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * This only acts when the given tag matches this connection's own tag.
     */
    fun close(connTag: String) {
        if (connTag != tag) {
            return
        }

        // The flag is cleared before the native close, so callbacks that arrive while it runs are
        // dropped.
        open.set(false)

        try {
            runBlocking(Dispatchers.IO) {
                withContext(NonCancellable) {
                    connection.close()
                }
            }
        } catch (_: Exception) {
            // Errors during cleanup are non-fatal
        } finally {
            // Cancelling the scope stops any pending answer or ack launches, even when the native
            // close threw.
            scope.cancel()
        }
    }

    fun startListening() {
        // Both registrations run asynchronously on the IO scope, so this returns before either
        // callback is set.
        scope.launch {
            registerMessageCallback()
        }

        scope.launch {
            registerEventCallback()
        }
    }

    private suspend fun registerMessageCallback() {
        connection.setUniMsgCallBack(object : UniMsgCallback {
            override fun onBizMessageReceived(
                messageId: UInt,
                bizId: UByte,
                data: ByteArray,
                bizMode: UniBizMode
            ) {
                if (!open.get()) {
                    return
                }
                
                val bizIdInt = bizId.toInt()
                val message = ElsMessage(
                    bizId = bizIdInt,
                    data = data,
                    messageId = messageId.toInt()
                )
                // With no callback for this bizId, the message gets neither an answer nor an ack.
                // The callback runs on the thread the native layer calls from, and its return
                // value is the answer payload.
                val callback = messageCallbacks[bizIdInt]
                callback?.let { cb ->
                    val answerData = cb.onBizMessageReceived(message)
                    when (bizMode) {
                        UniBizMode.NEED_ANSWER -> {
                            // For a NEED_ANSWER message, a null answer means nothing is sent back.
                            if (answerData != null) {
                                scope.launch {
                                    try {
                                        connection.sendAnswer(bizId, answerData, messageId)
                                    } catch (_: UniElsException) {
                                        // The connection is lost or closing, so the reply is dropped.
                                    }
                                }
                            }
                        }
                        // The ack is sent whatever the callback returned.
                        UniBizMode.NEED_ACK -> {
                            scope.launch {
                                try {
                                    connection.sendAck(bizId, messageId)
                                } catch (_: UniElsException) {
                                    // The connection is lost or closing, so the reply is dropped.
                                }
                            }
                        }
                        else -> {
                            // Other modes need no reply
                        }
                    }
                }
            }
        })
    }

    override fun createMessage(bizId: Int, data: ByteArray): Message {
        return runBlocking {
            val messageId = connection.genMessageId().toInt()
            ElsMessage(
                bizId = bizId,
                data = data,
                messageId = messageId
            )
        }
    }

    /**
     * The write timeout is timeoutMs, and the read timeout covers the first try plus every retry:
     * timeoutMs 1000 with timeoutRetry 2 gives 3000. bizId is narrowed to UByte, so 256 would be
     * sent as 0.
     */
    override fun sendRequest(message: Message, timeoutMs: Int, timeoutRetry: Int): ByteArray {
        ensureOpen()
        try {
            val result = runBlocking {
                connection.sendBizMessage(
                    bizId = message.bizId.toUByte(),
                    data = message.data,
                    serializeAlg = UniSerializeAlg.PROTO_BUF,
                    bizMode = UniBizMode.NEED_ANSWER,
                    msgId = message.messageId.toUInt(),
                    writeTimeout = timeoutMs.toUInt(),
                    readTimeout = (timeoutMs * (timeoutRetry + 1)).toUInt()
                )
            }
            // A null reply becomes INTERNAL_ERROR. Only native exceptions are converted in the
            // catch, so this one passes through unchanged.
            return result ?: throw ElsException(ErrorCode.INTERNAL_ERROR, "Failed to get reply from server")
        } catch (e: UniElsException) {
            throw e.toElsException()
        }
    }

    /**
     * A later call with the same bizId replaces the earlier callback. The concurrent map lets this
     * run while messages are being dispatched.
     */
    fun setCallback(bizId: Int, callback: MessageCallback): ElsConnection {
        messageCallbacks[bizId] = callback
        return this
    }

    private fun ensureOpen() {
        if (!open.get()) {
            throw ElsException(ErrorCode.CONNECTION_ALREADY_CLOSED, "Connection is closed")
        }
    }

    private suspend fun registerEventCallback() {
        connection.setUniEventCallBack(object : UniEventCallback {
            override fun onConnected() {
                if (open.get()) {
                    listener?.onConnected()
                }
            }

            override fun onConnecting() {
                if (open.get()) {
                    listener?.onConnecting()
                }
            }

            override fun onDisconnected(reason: String) {
                if (open.get()) {
                    listener?.onDisconnected(reason)
                }
            }

            override fun onClosed(reason: UniElsCloseReason) {
                if (open.get()) {
                    val closeReason = when (reason) {
                        UniElsCloseReason.USER -> CloseReason.CLOSED_BY_USER
                        UniElsCloseReason.INVALID_DEVICE_ID -> CloseReason.INVALID_DEVICE_ID
                        UniElsCloseReason.BLACK_LIST_DEVICE_ID -> CloseReason.BLACK_DEVICE_ID
                        UniElsCloseReason.KICKED_OUT -> CloseReason.KICKED_OUT
                    }

                    // This call closes the connection and clears open, but the listener below is
                    // still told, because the flag was checked before the call.
                    ConnectionManager.getInstance().disconnect(tag)

                    listener?.onClosed(closeReason)
                }
            }
        })
    }
}
