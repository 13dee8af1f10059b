/*
 * Shrinks a poster to at most 96 pixels wide, keeping its aspect ratio, then blurs it in place
 * with repeated running-sum box blurs over a packed ARGB int array. transform first makes sure it
 * holds a mutable ARGB_8888 bitmap. In each pass the horizontal blur reads pixels and writes temp,
 * then the vertical blur reads temp and writes back into pixels, so the result is always in pixels
 * after a pass. Every output pixel has its alpha forced to opaque.
 */
package com.dorrerix.tv.ui.screens.home

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation

/**
 * 轻量环境光模糊：对海报缩到小尺寸后做多轮（默认 3 轮）水平+垂直盒式模糊，不依赖 RenderEffect / RenderScript。
 */
internal class AmbientBlurTransformation(
    private val radius: Int = 6,
    private val passes: Int = 3,
) : Transformation {

    /**
     * The key includes radius and passes, so differently configured instances never share a cached
     * result.
     */
    override val cacheKey: String = "dorrerix_ambient_blur_${radius}_$passes"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val srcW = input.width.coerceAtLeast(1)
        val srcH = input.height.coerceAtLeast(1)
        val targetW = srcW.coerceAtMost(96).coerceAtLeast(1)
        // Height follows the width ratio; for example, 400x600 becomes targetW 96 and targetH
        // 600*96/400 = 144.
        val targetH = (srcH.toFloat() * targetW / srcW).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(input, targetW, targetH, true)
        val argb = if (scaled.config == Bitmap.Config.ARGB_8888 && scaled.isMutable) {
            scaled
        } else {
            scaled.copy(Bitmap.Config.ARGB_8888, true).also {
                // createScaledBitmap may return the input itself, and this check keeps the
                // caller's bitmap from being recycled.
                if (scaled !== input) {
                    scaled.recycle()
                }
            }
        }
        val w = argb.width
        val h = argb.height
        // Very small images or a non-positive radius come back scaled but unblurred.
        if (w <= 2 || h <= 2 || radius <= 0) return argb
        val pixels = IntArray(w * h)
        val temp = IntArray(w * h)
        argb.getPixels(pixels, 0, w, 0, 0, w, h)
        repeat(passes) {
            boxBlurHorizontal(pixels, temp, w, h, radius)
            boxBlurVertical(temp, pixels, w, h, radius)
        }
        argb.setPixels(pixels, 0, w, 0, 0, w, h)
        return argb
    }

    private fun boxBlurHorizontal(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val diameter = r * 2 + 1
        for (y in 0 until h) {
            val rowIndex = y * w
            var sumR = 0
            var sumG = 0
            var sumB = 0
            // Seeds the window sum for x = 0, with clamping at the edges. Offsets below zero reuse
            // the first pixel, so that pixel counts r+1 times.
            for (i in -r..r) {
                val x = i.coerceIn(0, w - 1)
                val c = src[rowIndex + x]
                sumR += (c shr 16) and 0xFF
                sumG += (c shr 8) and 0xFF
                sumB += c and 0xFF
            }
            for (x in 0 until w) {
                // Writes the window average, then slides the window one step: the pixel at x-r
                // leaves and the pixel at x+r+1 enters, both clamped to the row.
                dst[rowIndex + x] = (0xFF shl 24) or
                    ((sumR / diameter) shl 16) or
                    ((sumG / diameter) shl 8) or
                    (sumB / diameter)
                val leftX = (x - r).coerceIn(0, w - 1)
                val rightX = (x + r + 1).coerceIn(0, w - 1)
                val leftC = src[rowIndex + leftX]
                val rightC = src[rowIndex + rightX]
                sumR += ((rightC shr 16) and 0xFF) - ((leftC shr 16) and 0xFF)
                sumG += ((rightC shr 8) and 0xFF) - ((leftC shr 8) and 0xFF)
                sumB += (rightC and 0xFF) - (leftC and 0xFF)
            }
        }
    }

    /**
     * Does the same as the horizontal pass but down each column, with clamping at the top and
     * bottom rows.
     */
    private fun boxBlurVertical(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val diameter = r * 2 + 1
        for (x in 0 until w) {
            var sumR = 0
            var sumG = 0
            var sumB = 0
            for (i in -r..r) {
                val y = i.coerceIn(0, h - 1)
                val c = src[y * w + x]
                sumR += (c shr 16) and 0xFF
                sumG += (c shr 8) and 0xFF
                sumB += c and 0xFF
            }
            for (y in 0 until h) {
                dst[y * w + x] = (0xFF shl 24) or
                    ((sumR / diameter) shl 16) or
                    ((sumG / diameter) shl 8) or
                    (sumB / diameter)
                val topY = (y - r).coerceIn(0, h - 1)
                val bottomY = (y + r + 1).coerceIn(0, h - 1)
                val topC = src[topY * w + x]
                val bottomC = src[bottomY * w + x]
                sumR += ((bottomC shr 16) and 0xFF) - ((topC shr 16) and 0xFF)
                sumG += ((bottomC shr 8) and 0xFF) - ((topC shr 8) and 0xFF)
                sumB += (bottomC and 0xFF) - (topC and 0xFF)
            }
        }
    }
}
