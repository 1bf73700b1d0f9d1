package com.ai.face

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Looper
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import org.robolectric.Shadows.shadowOf

/**
 * Draws people as the stand-ins read them (README, "The drawn face the stand-ins read"): a skin face (square unless
 * narrowed by `wide`) on a blue background, dark eyes and mouth placed in proportion to the face by person.
 */
data class Person(val eyeX: Float, val eyeY: Float, val eyeW: Float, val eyeH: Float,
                  val mouthY: Float, val mouthW: Float, val mouthH: Float)

val ALICE = Person(0.2f, 0.38f, 0.14f, 0.07f, 0.75f, 0.36f, 0.05f)
val BOB = Person(0.14f, 0.34f, 0.10f, 0.09f, 0.66f, 0.26f, 0.08f)
val CAROL = Person(0.25f, 0.45f, 0.16f, 0.06f, 0.82f, 0.44f, 0.04f)

/** One face: centre, height, width share, and how it is posed (dx/dy move the eyes: yaw / pitch). */
data class Face(val person: Person = ALICE, val cx: Int = 320, val cy: Int = 240, val size: Int = 220, val wide: Float = 1f,
                val eyesClosed: Boolean = false, val mouthOpen: Boolean = false, val smile: Boolean = false,
                val dx: Float = 0f, val dy: Float = 0f, val textured: Boolean = false)

fun frame(vararg faces: Face, w: Int = 640, h: Int = 480, bg: Int = Color.rgb(60, 90, 160)): Bitmap {
    val px = IntArray(w * h) { bg }
    fun fill(l: Int, t: Int, r: Int, b: Int, color: (Int) -> Int) {
        for (y in maxOf(t, 0) until minOf(b, h)) for (x in maxOf(l, 0) until minOf(r, w)) px[y * w + x] = color(x)
    }
    for (f in faces) {
        val s = f.size; val sw = (s * f.wide).toInt(); val l = f.cx - sw / 2; val t = f.cy - s / 2; val p = f.person
        fill(l, t, l + sw, t + s) { x -> if (f.textured && x % 2 == 1) Color.rgb(205, 150, 120) else Color.rgb(225, 170, 140) }
        val ew = (p.eyeW * sw).toInt(); val eh = if (f.eyesClosed) 2 else (p.eyeH * s).toInt()
        val ey = t + ((p.eyeY + f.dy) * s).toInt()
        for (ex in listOf(0.5f - p.eyeX + f.dx, 0.5f + p.eyeX + f.dx)) {
            val c = l + (ex * sw).toInt()
            fill(c - ew / 2, ey - eh / 2, c - ew / 2 + ew, ey - eh / 2 + eh) { Color.BLACK }
        }
        val mw = ((if (f.smile) 0.6f else p.mouthW) * sw).toInt()
        val mh = ((if (f.mouthOpen) 0.2f else p.mouthH) * s).toInt()
        val my = t + (p.mouthY * s).toInt()
        fill(f.cx - mw / 2, my - mh / 2, f.cx - mw / 2 + mw, my - mh / 2 + mh) { Color.BLACK }
    }
    return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
}

/** The picture as a camera mounted 90 degrees off delivers it: turning it by 90 gives it back. */
fun sideways(b: Bitmap): Bitmap = Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(-90f) }, false)

fun imageProxy(b: Bitmap, rotation: Int = 0): ImageProxy {
    val stride = b.width * 4 + 16
    val buf = ByteBuffer.allocate(stride * b.height)
    for (y in 0 until b.height) for (x in 0 until b.width) {
        val c = b.getPixel(x, y)
        buf.position(y * stride + x * 4)
        buf.put(Color.red(c).toByte()).put(Color.green(c).toByte()).put(Color.blue(c).toByte()).put(Color.alpha(c).toByte())
    }
    buf.rewind()
    val plane = object : ImageProxy.PlaneProxy {
        override fun getBuffer() = buf
        override fun getRowStride() = stride
        override fun getPixelStride() = 4
    }
    return object : ImageProxy {
        override fun getWidth() = b.width
        override fun getHeight() = b.height
        override fun getImageInfo() = ImageInfo { rotation }
        override fun getPlanes() = arrayOf(plane)
    }
}

/** NV21 bytes of the picture (BT.601), as a camera preview gives them. */
fun nv21(b: Bitmap): ByteArray {
    val w = b.width; val h = b.height; val out = ByteArray(w * h * 3 / 2)
    for (y in 0 until h) for (x in 0 until w) {
        val c = b.getPixel(x, y); val r = Color.red(c); val g = Color.green(c); val bl = Color.blue(c)
        out[y * w + x] = (0.299 * r + 0.587 * g + 0.114 * bl).toInt().coerceIn(0, 255).toByte()
        if (y % 2 == 0 && x % 2 == 0) {
            val i = w * h + (y / 2) * w + x
            out[i] = (0.5 * r - 0.419 * g - 0.081 * bl + 128).toInt().coerceIn(0, 255).toByte()
            out[i + 1] = (-0.169 * r - 0.331 * g + 0.5 * bl + 128).toInt().coerceIn(0, 255).toByte()
        }
    }
    return out
}

/** Lets the main looper and the IO threads run until [done], as the app's main thread would. */
fun waitFor(ms: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
}
