package unnamed

/** A room's history from the coordinator, oldest first. */
object FetchMessagesFn {
    suspend operator fun invoke(client: ChatClient, roomCode: String): List<ChatMessage> = client.fetchMessages(roomCode)
}
