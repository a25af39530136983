/*
 * Holds one snapshot of all screen data: the session token and user, the friend list, maps keyed
 * by string (remarks, last chat times, unread counts, previews), the open chat and its messages,
 * status flags, verification progress, call state and transcripts.
 */
package app.brivano

import app.brivano.call.CallState

/**
 * Every field has a default, so UiState() starts on the Login screen with no token or user.
 */
data class UiState(
    val screen: Screen = Screen.Login,
    val baseUrl: String = "https://server.example/app",
    val token: String = "",
    val me: Me? = null,
    val friends: List<Friend> = emptyList(),

    val remarks: Map<String, String> = emptyMap(),
    val lastChatAt: Map<String, Long> = emptyMap(),

    val unread: Map<String, Int> = emptyMap(),
    val previews: Map<String, ChatMessage> = emptyMap(),
    val chatFriend: Friend? = null,
    val messages: List<ChatMessage> = emptyList(),
    val now: Long = System.currentTimeMillis(),
    val busy: Boolean = false,
    val error: String? = null,
    val info: String? = null,
    val recording: Boolean = false,
    val verifyChannel: String = "email",
    val verifyTarget: String = "",
    val verifySentAt: Long = 0L,
    val verifyDevice: Boolean = false,
    val pendingInvite: String? = null,
    val call: CallState = CallState(),
    val transcripts: Map<String, String> = emptyMap(),
    val transcriptBusyId: String? = null,
    // Pinned server long-term identity public key (base64), or null if none is pinned.
    val serverIdentityPubB64: String? = null
)
