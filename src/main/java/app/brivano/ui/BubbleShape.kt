/*
 * Builds a chat-bubble outline as one path: a rounded rectangle narrowed by the tail width on one
 * side, plus a triangular tail on that side. The shape is returned as a generic outline.
 */
package app.brivano.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min

/** 气泡形状：自绘圆角矩形 + 小尾巴（发送在右、接收在左） */
internal class BubbleShape(
    private val mine: Boolean,
    private val radiusPx: Float,
    private val tailPx: Float,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val tail = tailPx
        val r = radiusPx
        // The tail width is taken from the bubble's own side, right for mine and left otherwise,
        // so the tail tip lands exactly on the size edge.
        val left = if (mine) 0f else tail
        val right = if (mine) size.width - tail else size.width
        val bottom = size.height
        val path = Path().apply {
            addRoundRect(RoundRect(left, 0f, right, bottom, CornerRadius(r, r)))
            // The tip sits 20dp from the top, or at mid-height on short bubbles; at density 2 and
            // height 30px, min(40, 15) gives 15px.
            val tipY = min(20f * density.density, bottom / 2f)
            if (mine) {
                // 发送：右侧尖角
                moveTo(right - 1f, tipY - tail * 1.1f)
                lineTo(size.width, tipY)
                lineTo(right - 1f, tipY + tail * 1.1f)
            } else {
                // 接收：左侧尖角
                moveTo(left + 1f, tipY - tail * 1.1f)
                lineTo(0f, tipY)
                lineTo(left + 1f, tipY + tail * 1.1f)
            }
            close()
        }
        return Outline.Generic(path)
    }
}
