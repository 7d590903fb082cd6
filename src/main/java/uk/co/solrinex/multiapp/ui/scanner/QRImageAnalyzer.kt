package uk.co.solrinex.multiapp.ui.scanner

import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Looks for a QR code in each camera frame's luminance (Y) plane and hands its text to onRead on
 * the main thread, where navigation has to happen. Frames without a readable code are dropped.
 */
class QRImageAnalyzer(private val onRead: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun analyze(image: ImageProxy) {
        try {
            val plane = image.planes[0]
            val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
            val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
            val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
            mainHandler.post { onRead(text) }
        } catch (e: ReaderException) {
        } finally {
            image.close()
        }
    }
}
