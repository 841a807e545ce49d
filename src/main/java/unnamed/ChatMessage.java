/*
 * Immutable fields of one message. ChatClient fills them from the coordinator's JSON, where
 * timestamp may be an empty string.
 */
package unnamed;

/** One chat message of a room. */
public final class ChatMessage {
    public final long id;
    public final String roomCode;
    public final String sender;
    public final String text;
    public final String timestamp;

    public ChatMessage(long id, String roomCode, String sender, String text, String timestamp) {
        this.id = id;
        this.roomCode = roomCode;
        this.sender = sender;
        this.text = text;
        this.timestamp = timestamp;
    }
}
