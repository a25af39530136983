/*
 * A contact with an optional public key and per-device keys, empty by default.
 */
package app.brivano

data class Friend(
    val id: String,
    val displayName: String,
    val publicKeyB64: String?,
    val deviceKeys: List<DevicePub> = emptyList(),
)
