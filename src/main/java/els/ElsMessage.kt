/*
 * Holds one message's id, bizId and payload, compared by value.
 */
package els

internal class ElsMessage(
    override val bizId: Int,
    override val data: ByteArray,
    override val messageId: Int
) : Message {
    
    /**
     * Payloads compare by content, so two messages with equal bytes in separate arrays are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ElsMessage) return false
        return messageId == other.messageId &&
               bizId == other.bizId &&
               data.contentEquals(other.data)
    }
    
    override fun hashCode(): Int {
        var result = messageId
        // With messageId 1 and bizId 2, this step gives 33 before the payload hash is mixed in.
        result = 31 * result + bizId
        result = 31 * result + data.contentHashCode()
        return result
    }
    
    override fun toString(): String {
        return "ElsMessage(messageId=$messageId, bizId=$bizId, dataSize=${data.size})"
    }
}
