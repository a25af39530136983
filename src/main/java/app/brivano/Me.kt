/*
 * A user's profile, with optional email, phone and public key.
 */
package app.brivano

data class Me(
    val id: String,
    val email: String?,
    val phone: String?,
    val displayName: String,
    val disappearSeconds: Int,
    val deleteGesture: String,
    val publicKeyB64: String?,
)
