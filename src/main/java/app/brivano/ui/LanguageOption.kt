package app.brivano.ui

/** 语言选项 */
data class LanguageOption(val tag: String, val nativeName: String)
