/*
 * Three interface appearance choices, each with a string key: dark, light, or following the
 * system.
 */
package app.brivano.ui

/** 界面外观 */
enum class Appearance(val key: String) {
    Dark("dark"),
    Light("light"),
    System("system"),
}
