package app.brivano.ui

import androidx.compose.ui.graphics.Color

/** 主题调色板 */
data class Palette(
    val dark: Boolean,
    val bg: Color,
    val surface: Color,
    val card: Color,
    val line: Color,
    val lineSoft: Color,
    val primary: Color,
    val onPrimary: Color,
    val accentText: Color,
    val bubbleMine: Color,
    val tint: Color,
    val text: Color,
    val text2: Color,
    val text3: Color,
    val amber: Color,
    val error: Color,
    val dangerTint: Color,   // 危险项底色
    val drawerBg: Color,     // 侧边栏底色
    val sheetBg: Color,      // 底部弹层底色
    val badge: Color,        // 新消息角标
    val onBadge: Color,      // 角标上的点色
)
