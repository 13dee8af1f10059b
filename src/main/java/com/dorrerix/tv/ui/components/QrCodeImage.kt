/*
 * Draws a QR code on a Canvas. ZXing encodes the text once for each content value, and the
 * resulting bit matrix is painted module by module onto a white square scaled to the canvas.
 */
package com.dorrerix.tv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** The QR code of content, its dark modules on white with a quiet zone, drawn at size. */
@Composable
fun QrCodeImage(content: String, size: Dp, modifier: Modifier = Modifier) {
    val matrix = remember(content) {
        // With a requested size of 0 by 0, the writer returns one matrix cell per module plus the
        // two-module quiet zone on each side.
        QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2))
    }
    Canvas(modifier = modifier.size(size)) {
        // The white fill supplies the quiet zone and the light modules, so only dark cells are
        // drawn.
        drawRect(Color.White)
        // For example, a 25-module code plus the margins gives 29 cells, so a 290 px canvas gets
        // 10 px per module.
        val module = this.size.minDimension / matrix.width
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix[x, y]) drawRect(Color.Black, Offset(x * module, y * module), Size(module, module))
            }
        }
    }
}
