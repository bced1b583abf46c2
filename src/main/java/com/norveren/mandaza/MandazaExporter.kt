/*
 * Renders a generated pattern into a bitmap on the default dispatcher and stores it as a PNG image
 * through MediaStore. Each loop from the engine is stroked as one path of cubic curves, in its own
 * palette colour and with an optional glow shadow. The bitmap is then compressed into a new
 * MediaStore entry and recycled, and the display name is returned.
 */
package com.norveren.mandaza

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.provider.MediaStore
import com.norveren.mandaza.core.EngineConfig
import com.norveren.mandaza.core.MandazaEngine
import com.norveren.mandaza.core.MandazaPalettes
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MandazaExporter {
    suspend fun save(
        context: Context,
        seed: String,
        paletteId: String,
        config: EngineConfig,
        width: Int = 1440,
        height: Int = 2560
    ): String = withContext(Dispatchers.Default) {
        val mandaza = MandazaEngine(config).generate(width.toDouble(), height.toDouble(), seed)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(if (config.glow) 0xFF030308.toInt() else 0xFF05060A.toInt())
        val palette = MandazaPalettes.byId(paletteId)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            // Stroke width follows the pattern's radius; for example, radius 600 with lineWidth
            // 1.5 gives 600 / 30 * 1.5 = 30 pixels.
            strokeWidth = (mandaza.radius / 30 * config.lineWidth).toFloat()
        }
        // t spreads colour indices evenly over [0, 1], so index 2 of 5 gives 0.5; a loop with one
        // colour sits at 0.5 instead of dividing by zero. The sine term moves t by at most 0.18,
        // abs mirrors negative sums, and 1.1 becomes 0.9.
        mandaza.loops.forEach { loop ->
            val t = if (loop.colorTotal > 1) loop.colorIndex.toDouble() / (loop.colorTotal - 1) else 0.5
            // Reflect the wobbled palette position back into [0, 1]
            paint.color = palette.colorAt(abs(t + sin(loop.colorIndex * 0.6) * 0.18).let { if (it > 1.0) 2.0 - it else it }).toInt()
            // The shadow is set again for every loop because its colour follows that loop's stroke
            // colour, and its blur radius scales with the pattern radius times glowStrength.
            if (config.glow) paint.setShadowLayer((mandaza.radius / 5 * config.glowStrength).toFloat(), 0f, 0f, paint.color)
            else paint.clearShadowLayer()
            // Only the first curve starts a contour, so each later curve continues from wherever
            // the previous cubicTo ended and its own start point is ignored.
            canvas.drawPath(Path().apply {
                loop.curves.forEachIndexed { index, curve ->
                    if (index == 0) moveTo(curve.start.x.toFloat(), curve.start.y.toFloat())
                    cubicTo(
                        curve.control1.x.toFloat(), curve.control1.y.toFloat(),
                        curve.control2.x.toFloat(), curve.control2.y.toFloat(),
                        curve.end.x.toFloat(), curve.end.y.toFloat()
                    )
                }
            }, paint)
        }
        val fileName = "Mandaza-${System.currentTimeMillis()}.png"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // Builds older than Q do not set RELATIVE_PATH, so the image lands in the store's
            // default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Mandaza")
        }
        // A failed insert throws from save, so the caller must handle the exception.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("Unable to create image in MediaStore")
        // use closes the stream once compress returns.
        context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            ?: error("Unable to open image output")
        // The bitmap must not be touched after recycle.
        bitmap.recycle()
        fileName
    }
}
