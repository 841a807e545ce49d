/*
 * Stand-in for the system side of screen capture under Robolectric (test class path only).
 * ScreenStandIn.consent(view) plays the system's capture-consent dialog: its result carries a
 * projection token (an IMediaProjection, as the real dialog returns), which the framework's own
 * MediaProjectionManager turns into a MediaProjection. The "screen" is the given view.
 * ScreenReaderShadow stands in for the compositor that fills an ImageReader, which Robolectric's
 * legacy graphics cannot do: every 100 ms it draws the view and, when its pixels changed, hands
 * the reader's listener a new RGBA_8888 image of it. Register it with @Config(shadows = ...).
 */
package stubs.screen

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader
import java.lang.reflect.Proxy
import java.nio.ByteBuffer

object ScreenStandIn {
    @Volatile
    var screen: View? = null

    /** The result data of a granted consent, mirroring [screen]. */
    fun consent(screen: View): Intent {
        this.screen = screen
        val binder = Binder()
        val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
            when {
                method.returnType == IBinder::class.java -> binder
                method.name == "applyVirtualDisplayFlags" -> args[0]
                method.returnType == java.lang.Boolean.TYPE -> true
                method.returnType == Integer.TYPE -> -1
                else -> null
            }
        } as IMediaProjection
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR)
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
    }

    /** The screen as it looks now, drawn at the given size. */
    fun capture(width: Int, height: Int): Bitmap? {
        val view = screen ?: return null
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}

@Implements(ImageReader::class)
class ScreenReaderShadow : ShadowImageReader() {
    @RealObject
    lateinit var reader: ImageReader

    @Volatile
    private var frame: Bitmap? = null

    @Volatile
    private var closed = false

    @Implementation
    protected fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
        val target = handler ?: Handler(Looper.myLooper()!!)
        val main = Handler(Looper.getMainLooper())
        main.post(object : Runnable {
            override fun run() {
                if (closed || listener == null) return
                val shot = ScreenStandIn.capture(reader.width, reader.height)
                if (shot != null && frame?.sameAs(shot) != true) {
                    frame = shot
                    target.post { listener.onImageAvailable(reader) }
                }
                main.postDelayed(this, 100)
            }
        })
    }

    @Implementation
    protected fun acquireLatestImage(): Image? = frame?.let { ViewImage(it) }

    @Implementation
    override fun close() {
        closed = true
        super.close()
    }

    private class ViewImage(private val bitmap: Bitmap) : Image() {
        private val pixels = ByteBuffer.allocate(bitmap.byteCount).also { bitmap.copyPixelsToBuffer(it); it.rewind() }

        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getWidth() = bitmap.width
        override fun getHeight() = bitmap.height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = bitmap.width * 4
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = pixels
        })
        override fun close() {}
    }
}
