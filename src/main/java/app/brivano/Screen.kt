/*
 * Lists every screen the app can show, from sign-in through chats to settings.
 */
package app.brivano

enum class Screen {
    Login, Register, Verify, Chats, Chat, Invite, Accept, Settings, Language, ServerGate,
}
