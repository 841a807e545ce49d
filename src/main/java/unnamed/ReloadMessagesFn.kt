package unnamed

/** The room's history fetched once more, after the first fetch has been shown. */
object ReloadMessagesFn {
    suspend operator fun invoke(client: ChatClient, roomCode: String): List<ChatMessage> = client.fetchMessages(roomCode)
}
