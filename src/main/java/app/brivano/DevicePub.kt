package app.brivano

// ===================== 数据模型 =====================

/** 对方一台设备的公钥。 */
data class DevicePub(val deviceId: String, val publicKeyB64: String)
