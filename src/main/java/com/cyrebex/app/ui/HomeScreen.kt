/*
 * Builds the landing screen as one scrollable column over a canvas-drawn backdrop, in this order:
 * header, headline, subtitle, animated preview, pick button, hint line, feature strip, note card
 * and footer. The only outward path is onPickImage, which is handed unchanged to PrimaryPickButton
 * and fires on tap. The only state is the infinite transition inside HeroPreview, whose value
 * moves the scan line and makes that canvas redraw. Sizing reads the available width from
 * BoxWithConstraints: the column is capped on wide screens and the headline shrinks on narrow
 * ones. Colors come from the shared theme constants.
 */
package com.cyrebex.app.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.ImageSearch
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrebex.app.R
import com.cyrebex.app.ui.theme.Accent
import com.cyrebex.app.ui.theme.Hairline
import com.cyrebex.app.ui.theme.Ink
import com.cyrebex.app.ui.theme.Lime
import com.cyrebex.app.ui.theme.MutedInk
import com.cyrebex.app.ui.theme.Paper
import com.cyrebex.app.ui.theme.PaperDeep

@Composable
fun HomeScreen(
    onPickImage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints puts maxWidth in scope, and both width decisions below read it;
    // BackgroundDecoration is emitted first so every later child paints over it.
    BoxWithConstraints(modifier.fillMaxSize().background(Paper)) {
        BackgroundDecoration()
        // Wide screens get a fixed, centered column: at 800dp the column is 560dp with 120dp free
        // on each side, while at 400dp it takes the full 400dp.
        val contentWidth = if (maxWidth > 600.dp) 560.dp else maxWidth
        // Below 380dp of available width the headline drops from 48/54sp to 42/48sp.
        val compactWidth = maxWidth < 380.dp

        // Width is fixed before verticalScroll, so scrolling happens inside the capped width. The
        // bar insets and the two paddings come after the scroll, so they become part of the
        // scrolled content and move with it. The total is 24dp on each side, 16dp plus the status
        // bar at top, and 24dp plus the navigation bar at bottom.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .width(contentWidth)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 0.dp)
                .padding(top = 16.dp, bottom = 24.dp),
        ) {
            Header()
            Spacer(Modifier.height(34.dp))
            Text(
                text = buildAnnotatedString {
                    // Only the single character appended inside withStyle takes Accent; the rest
                    // falls back to Ink from color. The newline breaks the headline into two
                    // lines.
                    append("该藏的，\n一键")
                    withStyle(SpanStyle(color = Accent)) { append("藏") }
                    append("好。")
                },
                color = Ink,
                style = MaterialTheme.typography.displayLarge.copy(
                    fontSize = if (compactWidth) 42.sp else 48.sp,
                    lineHeight = if (compactWidth) 48.sp else 54.sp,
                ),
            )
            Spacer(Modifier.height(14.dp))
            Text(
                text = "自动识别二维码与文字行，\n点一下，敏感信息原地消失。",
                color = MutedInk,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(26.dp))
            // The preview's canvas anchors several shapes to its bottom and right edges, so
            // changing this 206dp height moves them relative to the document card.
            HeroPreview(
                Modifier
                    .fillMaxWidth()
                    .height(206.dp),
            )
            Spacer(Modifier.height(22.dp))
            PrimaryPickButton(onPickImage)
            Spacer(Modifier.height(10.dp))
            Text(
                text = "无需授予相册权限 · 支持 JPG / PNG / WEBP",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = MutedInk,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp, fontFamily = FontFamily.SansSerif, letterSpacing = 0.2.sp),
            )
            Spacer(Modifier.height(26.dp))
            FeatureStrip()
            Spacer(Modifier.height(22.dp))
            PrivacyCard()
            Spacer(Modifier.height(20.dp))
            Text(
                text = "DAMA-A  ·  v0.2.0  ·  MADE FOR ONE TAP",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = MutedInk.copy(alpha = .72f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Draws the backdrop: a faint accent circle whose center lies just past the right edge, so only
 * its left part shows, and a 4x4 grid of faint rounded squares near the bottom right.
 */
@Composable
private fun BackgroundDecoration() {
    Canvas(Modifier.fillMaxSize()) {
        // The radius is 42% of the shorter side. On a 400x800 canvas that gives radius 168 and
        // center (408, 24), so the visible arc reaches in to about x = 240.
        drawCircle(
            color = Accent.copy(alpha = .055f),
            radius = size.minDimension * .42f,
            center = Offset(size.width * 1.02f, size.height * .03f),
        )
        // The square pitch is dotSize plus gap, 24dp. Four columns span 18 + 3 × 24 = 90dp from a
        // start 96dp in from the right, leaving a 6dp margin. Rows start 180dp above the bottom
        // and span the same 90dp.
        val dotSize = 18.dp.toPx()
        val gap = 6.dp.toPx()
        repeat(4) { row ->
            repeat(4) { col ->
                drawRoundRect(
                    color = Ink.copy(alpha = .035f),
                    topLeft = Offset(size.width - 96.dp.toPx() + col * (dotSize + gap), size.height - 180.dp.toPx() + row * (dotSize + gap)),
                    size = Size(dotSize, dotSize),
                    cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
                )
            }
        }
    }
}

/**
 * Lays out the wordmark and the round logo badge on the left and pushes the label to the right
 * edge.
 */
@Composable
private fun Header() {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "DAMA—A",
            color = Ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 2.5.sp,
        )
        Spacer(Modifier.width(10.dp))
        Surface(
            shape = CircleShape,
            color = Ink,
        ) {
            // Color.Unspecified keeps the drawable's own colors instead of tinting it with the
            // Surface's content color.
            Icon(
                painter = painterResource(R.drawable.dama_logo),
                contentDescription = null,
                modifier = Modifier.padding(5.dp).size(18.dp),
                tint = Color.Unspecified,
            )
        }
        // A weight of 1 takes all leftover width in the Row, so the label always sits flush right.
        Spacer(Modifier.weight(1f))
        Text("NO CLOUD", color = MutedInk, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Paints a static illustration on one canvas and animates only the scan line. The layers are a
 * faint grid, a document card with text bars and a color strip, a QR-like tile with a mosaic
 * block, corner brackets, the moving scan line, and a status pill with captions drawn through the
 * Android canvas.
 */
@Composable
private fun HeroPreview(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "scanner")
    // The value runs linearly from 0.16 to 0.84 in 2800ms and then back, a 5600ms round trip.
    // Reading it inside the Canvas lambda makes the canvas redraw on every frame.
    val scanY by transition.animateFloat(
        initialValue = .16f,
        targetValue = .84f,
        animationSpec = infiniteRepeatable(tween(2800, easing = LinearEasing), RepeatMode.Reverse),
        label = "scanY",
    )
    // Clipping comes before background so the Ink fill has rounded corners. The 1dp padding
    // shrinks the canvas to 204dp tall, the height used in the sums below.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(28.dp))
            .background(Ink)
            .padding(1.dp),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val small = 28.dp.toPx()
            val paperPad = 22.dp.toPx()
            val topPad = 24.dp.toPx()

            // Subtle background grid.
            val grid = 26.dp.toPx()
            // Vertical lines are drawn every 26dp from x = 0 while x is still less than the width,
            // then horizontal ones the same way; both are 1px wide, not 1dp.
            var x = 0f
            while (x < w) { drawLine(Color.White.copy(alpha = .025f), Offset(x, 0f), Offset(x, h), 1f); x += grid }
            var y = 0f
            while (y < h) { drawLine(Color.White.copy(alpha = .025f), Offset(0f, y), Offset(w, y), 1f); y += grid }

            // The card is 57% of the canvas width and 49% of its height. The bars below reuse w *
            // .57f as the card width, so they scale with it.
            drawRoundRect(Paper, Offset(paperPad, topPad), Size(w * .57f, h * .49f), CornerRadius(16.dp.toPx()))
            drawCircle(Accent, 8.dp.toPx(), Offset(paperPad + 18.dp.toPx(), topPad + 18.dp.toPx()))
            drawRoundRect(Ink.copy(alpha = .10f), Offset(paperPad + 32.dp.toPx(), topPad + 14.dp.toPx()), Size(w * .57f * .48f, 7.dp.toPx()), CornerRadius(4.dp.toPx()))
            // The three bars are 19dp apart, with widths of 74%, 65% and 56% of the card width.
            repeat(3) {
                drawRoundRect(Ink.copy(alpha = .09f), Offset(paperPad + 18.dp.toPx(), topPad + 42.dp.toPx() + it * 19.dp.toPx()), Size(w * .57f * (.74f - it * .09f), 8.dp.toPx()), CornerRadius(4.dp.toPx()))
            }
            val barW = 10.dp.toPx()
            // The six blocks sit at a 12dp pitch (10dp bar plus 2dp gap). Indices 2 and 4 are Ink
            // and the rest are Accent; they are drawn after the text bars and cover any they
            // overlap.
            repeat(6) { i ->
                drawRect(
                    color = if (i == 2 || i == 4) Ink else Accent,
                    topLeft = Offset(paperPad + 18.dp.toPx() + i * (barW + 2.dp.toPx()), topPad + 58.dp.toPx()),
                    size = Size(barW, 13.dp.toPx()),
                )
            }

            // The tile is 98dp square, 24dp from the right and 58dp from the bottom. On the 204dp
            // canvas, qrY = 204 − 98 − 58 = 48dp.
            val qrSize = 98.dp.toPx()
            val qrX = w - qrSize - 24.dp.toPx()
            val qrY = h - qrSize - 58.dp.toPx()
            drawRoundRect(Paper, Offset(qrX, qrY), Size(qrSize, qrSize), CornerRadius(14.dp.toPx()))
            val module = 6.dp.toPx()
            val qrInset = 12.dp.toPx()
            // Each pair is (column, row) in 6dp modules inset 12dp, so indices 0 to 7 cover 48dp
            // of the 98dp tile. The first eight pairs form a 3x3 ring with an empty center.
            listOf(
                0 to 0, 1 to 0, 2 to 0,
                0 to 1, 2 to 1,
                0 to 2, 1 to 2, 2 to 2,
                5 to 1, 6 to 1, 6 to 2, 7 to 2,
                4 to 4, 5 to 4, 7 to 4,
                4 to 5, 6 to 5,
                5 to 6, 7 to 6,
                4 to 7, 6 to 7,
            ).forEach { (cx, cy) ->
                drawRect(Ink, Offset(qrX + qrInset + cx * module, qrY + qrInset + cy * module), Size(module, module))
            }
            // The mosaic starts at 52% across and 46% down the tile, with 4x4 cells of 9dp. It
            // spans 36dp, ending near 87dp across, inside the 98dp tile.
            val maskX = qrX + qrSize * .52f
            val maskY = qrY + qrSize * .46f
            repeat(4) { r -> repeat(4) { c ->
                val palette = (r + c) % 3
                drawRect(
                    color = when (palette) { 0 -> Accent; 1 -> Ink; else -> PaperDeep },
                    topLeft = Offset(maskX + c * 9.dp.toPx(), maskY + r * 9.dp.toPx()),
                    size = Size(9.dp.toPx(), 9.dp.toPx()),
                )
            } }

            // The brackets sit 7dp outside the tile. Each corner gets two 14dp round-capped
            // strokes running inward along its edges.
            val cornerLen = 14.dp.toPx()
            val cornerStroke = 2.5.dp.toPx()
            val cp = 7.dp.toPx()
            val l = qrX - cp
            val t = qrY - cp
            val r = qrX + qrSize + cp
            val b = qrY + qrSize + cp
            drawLine(Accent, Offset(l, t), Offset(l + cornerLen, t), cornerStroke, cap = StrokeCap.Round)
            drawLine(Accent, Offset(l, t), Offset(l, t + cornerLen), cornerStroke, cap = StrokeCap.Round)
            drawLine(Accent, Offset(r, t), Offset(r - cornerLen, t), cornerStroke, cap = StrokeCap.Round)
            drawLine(Accent, Offset(r, t), Offset(r, t + cornerLen), cornerStroke, cap = StrokeCap.Round)
            drawLine(Accent, Offset(l, b), Offset(l + cornerLen, b), cornerStroke, cap = StrokeCap.Round)
            drawLine(Accent, Offset(l, b), Offset(l, b - cornerLen), cornerStroke, cap = StrokeCap.Round)
            drawLine(Accent, Offset(r, b), Offset(r - cornerLen, b), cornerStroke, cap = StrokeCap.Round)
            drawLine(Accent, Offset(r, b), Offset(r, b - cornerLen), cornerStroke, cap = StrokeCap.Round)

            // scanY is a fraction of the bracket span, 98 + 14 = 112dp. At 0.16 the line is about
            // 17.9dp below the top bracket, and at 0.84 about 94.1dp below it.
            val scanLineY = t + (b - t) * scanY
            // The wide translucent stroke is drawn first and the thin solid one on top, giving the
            // line a glow.
            drawLine(Accent.copy(alpha = .22f), Offset(l, scanLineY), Offset(r, scanLineY), 10.dp.toPx())
            drawLine(Accent, Offset(l, scanLineY), Offset(r, scanLineY), 1.5.dp.toPx())

            // The pill is 28dp tall, with its top 42dp above the canvas bottom. The dash pattern
            // of 6 on, 5 off is in pixels, not dp.
            val resultY = h - 42.dp.toPx()
            drawRoundRect(Color.White.copy(alpha = .07f), Offset(22.dp.toPx(), resultY), Size(w * .62f, 28.dp.toPx()), CornerRadius(14.dp.toPx()), style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f), 0f)))
            drawCircle(Lime, 4.dp.toPx(), Offset(38.dp.toPx(), resultY + 14.dp.toPx()))
            // The Android canvas drawText takes the baseline as y, so resultY + 18.2dp sets the
            // text's baseline inside the 28dp pill, right of the dot at 38dp.
            drawContext.canvas.nativeCanvas.drawText(
                "识别完成 · 2 处已隐藏",
                50.dp.toPx(),
                resultY + 18.2.dp.toPx(),
                Paint().apply {
                    // The alpha is 225 of 255, so the caption is nearly opaque.
                    color = android.graphics.Color.argb(225, 246, 242, 233)
                    textSize = 10.5.sp.toPx()
                    isAntiAlias = true
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                },
            )
            // The caption starts 117dp in from the right edge, with its baseline 22dp from the
            // top.
            drawContext.canvas.nativeCanvas.drawText(
                "AUTO / ON-DEVICE",
                w - 117.dp.toPx(),
                22.dp.toPx(),
                Paint().apply {
                    color = android.graphics.Color.argb(120, 244, 240, 232)
                    textSize = 8.sp.toPx()
                    // Paint.letterSpacing is measured in ems, so 0.12 adds 0.12 of the text size
                    // between letters.
                    letterSpacing = .12f
                    isAntiAlias = true
                    typeface = Typeface.MONOSPACE
                },
            )
        }
    }
}

@Composable
private fun PrimaryPickButton(onClick: () -> Unit) {
    // This Surface overload makes the whole rounded shape clickable and calls onClick on tap. The
    // icon and label set White explicitly, so Ink applies only to content that sets no color of
    // its own.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(20.dp),
        color = Accent,
        contentColor = Ink,
    ) {
        // The height is fixed at 58dp and the width wraps the content plus 30dp on each side, so
        // the button does not fill the column.
        Row(
            modifier = Modifier
                .height(58.dp)
                .padding(horizontal = 30.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.AddPhotoAlternate, null, modifier = Modifier.size(22.dp), tint = Color.White)
            Spacer(Modifier.width(10.dp))
            Text("选择图片开始脱敏", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Three labeled features are separated by 1dp dividers inside a transparent, bordered Surface. The
 * items are not weighted, so the Row packs them from the start edge.
 */
@Composable
private fun FeatureStrip() {
    Surface(
        shape = RoundedCornerShape(22.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, Hairline),
    ) {
        Row(Modifier.fillMaxWidth().padding(vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Feature(Icons.Filled.QrCodeScanner, "二维码")
            VerticalDivider()
            Feature(Icons.Filled.TextFields, "文字行")
            VerticalDivider()
            Feature(Icons.Filled.ImageSearch, "实时预览")
        }
    }
}

/**
 * Each feature is an icon and label pair with 14dp of padding on both sides, which also sets the
 * distance to the dividers.
 */
@Composable
private fun Feature(icon: ImageVector, label: String) {
    Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, modifier = Modifier.size(17.dp), tint = Ink)
        Spacer(Modifier.width(7.dp))
        Text(label, color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * FeatureStrip calls this private composable, a 1dp by 16dp Hairline bar.
 */
@Composable
private fun VerticalDivider() {
    Box(Modifier.width(1.dp).height(16.dp).background(Hairline))
}

/**
 * Shows an icon tile next to two lines of text. Top alignment keeps the tile level with the first
 * line when the text wraps.
 */
@Composable
private fun PrivacyCard() {
    Surface(shape = RoundedCornerShape(22.dp), color = PaperDeep) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.size(34.dp).background(Ink, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Shield, null, modifier = Modifier.size(18.dp), tint = Accent)
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text("一次性完成，请务必保存", color = Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text("输出为独立文件，原图保持完整。", color = MutedInk, fontSize = 12.sp, lineHeight = 18.sp)
            }
        }
    }
}
