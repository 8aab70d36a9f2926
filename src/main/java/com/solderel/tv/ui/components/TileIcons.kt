/*
 * Draws three white vector icons for TV tiles on a Compose Canvas. Each composable divides its
 * size in pixels by 72 to get a scale factor s, so every coordinate is written on a 72-unit grid
 * and multiplied by s. Shapes paint in call order, so later calls cover earlier ones.
 */
package com.solderel.tv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun LiveTVIcon(size: Dp = 64.dp) {
    val density = LocalDensity.current
    // With the default 64.dp at density 2 the canvas is 128 px, so s is about 1.78.
    val s = with(density) { size.toPx() } / 72f
    Canvas(modifier = Modifier.size(size)) {
        val baseY = 36f * s
        // Outer wave
        val p1 = Path().apply {
            moveTo(14f * s, baseY)
            // Each pair of cubics approximates a half circle centred on (36, 36), here with radius
            // 22. The control points sit about 0.552 times the radius (12.15 units) from the ends.
            cubicTo(14f * s, 23.85f * s, 23.85f * s, 14f * s, 36f * s, 14f * s)
            cubicTo(48.15f * s, 14f * s, 58f * s, 23.85f * s, 58f * s, 36f * s)
        }
        drawPath(p1, Color.White.copy(alpha = 0.35f), style = Stroke(width = 4.5f * s, cap = StrokeCap.Round))
        // Mid wave
        val p2 = Path().apply {
            moveTo(20f * s, baseY)
            cubicTo(20f * s, 27.16f * s, 27.16f * s, 20f * s, 36f * s, 20f * s)
            cubicTo(44.84f * s, 20f * s, 52f * s, 27.16f * s, 52f * s, 36f * s)
        }
        drawPath(p2, Color.White.copy(alpha = 0.6f), style = Stroke(width = 4.5f * s, cap = StrokeCap.Round))
        // Inner wave
        val p3 = Path().apply {
            // The radii step 22, 16, 10 while alpha rises from 0.35 to 0.9, so the arcs brighten
            // toward the centre.
            moveTo(26f * s, baseY)
            cubicTo(26f * s, 30.48f * s, 30.48f * s, 26f * s, 36f * s, 26f * s)
            cubicTo(41.52f * s, 26f * s, 46f * s, 30.48f * s, 46f * s, 36f * s)
        }
        drawPath(p3, Color.White.copy(alpha = 0.9f), style = Stroke(width = 4.5f * s, cap = StrokeCap.Round))
        // Center dot
        drawCircle(Color.White, radius = 5f * s, center = Offset(36f * s, 36f * s))
        // Stand
        drawLine(Color.White.copy(alpha = 0.5f), Offset(36f * s, 41f * s), Offset(36f * s, 54f * s), strokeWidth = 3.5f * s, cap = StrokeCap.Round)
        drawLine(Color.White.copy(alpha = 0.5f), Offset(28f * s, 54f * s), Offset(44f * s, 54f * s), strokeWidth = 3.5f * s, cap = StrokeCap.Round)
    }
}

@Composable
fun MoviesIcon(size: Dp = 64.dp) {
    val density = LocalDensity.current
    val s = with(density) { size.toPx() } / 72f
    Canvas(modifier = Modifier.size(size)) {
        // The fill and the outline share bounds from 8 to 64, which centres the square on 36. The
        // stroke is drawn second so it sits over the fill edge.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.15f),
            topLeft = Offset(8f * s, 8f * s),
            size = Size(56f * s, 56f * s),
            cornerRadius = CornerRadius(16f * s, 16f * s),
        )
        drawRoundRect(
            color = Color.White.copy(alpha = 0.3f),
            topLeft = Offset(8f * s, 8f * s),
            size = Size(56f * s, 56f * s),
            cornerRadius = CornerRadius(16f * s, 16f * s),
            style = Stroke(width = 1.5f * s),
        )
        // Play triangle
        val tri = Path().apply {
            moveTo(28f * s, 22f * s)
            lineTo(28f * s, 50f * s)
            lineTo(52f * s, 36f * s)
            close()
        }
        drawPath(tri, Color.White)
    }
}

@Composable
fun SeriesIcon(size: Dp = 64.dp) {
    val density = LocalDensity.current
    val s = with(density) { size.toPx() } / 72f
    Canvas(modifier = Modifier.size(size)) {
        // Four 25-unit tiles with a 6-unit gap (33 to 39) fill 8 to 64. Alpha falls from 0.9 at
        // top-left to 0.35 at bottom-right.
        drawRoundRect(Color.White.copy(alpha = 0.9f), Offset(8f * s, 8f * s), Size(25f * s, 25f * s), CornerRadius(7f * s, 7f * s))
        drawRoundRect(Color.White.copy(alpha = 0.6f), Offset(39f * s, 8f * s), Size(25f * s, 25f * s), CornerRadius(7f * s, 7f * s))
        drawRoundRect(Color.White.copy(alpha = 0.6f), Offset(8f * s, 39f * s), Size(25f * s, 25f * s), CornerRadius(7f * s, 7f * s))
        drawRoundRect(Color.White.copy(alpha = 0.35f), Offset(39f * s, 39f * s), Size(25f * s, 25f * s), CornerRadius(7f * s, 7f * s))
        // Play icon in the top-left tile
        val tri = Path().apply {
            // The triangle sits inside the top-left tile, centred on y 19. Translucent black
            // darkens the tile rather than covering it.
            moveTo(16f * s, 14.5f * s)
            lineTo(16f * s, 23.5f * s)
            lineTo(24f * s, 19f * s)
            close()
        }
        drawPath(tri, Color.Black.copy(alpha = 0.35f))
    }
}
