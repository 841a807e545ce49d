/*
 * After the capture consent arrives, onStartCommand goes foreground, replaces any earlier capture
 * and gets the projection. It then opens the relay and starts one capture thread. The virtual
 * display draws into the ImageReader, and each new image passes through toBitmap and publish,
 * which sends a keyframe or a delta. On the same thread, keyframeTask resends the last frame every
 * two seconds. lastFrame is shared only among code on that thread. stopCapture releases everything
 * and nulls each field, and onDestroy pairs it with cancelling the share on a fresh IO scope.
 */
package app.nullport.endpoint.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AuthStore
import unnamed.NotificationBuilder
import unnamed.PeerSession
import unnamed.cancelSessionWithTimeout
import unnamed.watchShareStatus
import java.io.ByteArrayOutputStream

/**
 * Foreground service (type mediaProjection) for a screen broadcast. After the user's capture
 * consent it mirrors the screen into an ImageReader and sends it to the guests on the relay path
 * /ws/screen/{session} in the form RemoteScreenController.applyFrame reads: a "keyframe" with the
 * whole frame, a "delta" with the changed tiles. It stops when the coordinator ends the share and
 * cancels the share when it stops.
 */
class ScreenBroadcastService : Service() {
    private val tag = "NullPortScreen"
    private val channelId = "nullport_screen_channel"
    /**
     * The id startForeground posts the ongoing notification under.
     */
    private val notificationId = 8770
    /**
     * SupervisorJob keeps a failing child from cancelling the scope; onDestroy cancels the scope
     * as a whole.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Set only once a projection was obtained, so onDestroy cancels the share only for a capture
     * that actually started.
     */
    private var sessionId: String? = null
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var relay: PeerSession? = null
    private var captureThread: HandlerThread? = null
    /**
     * The ImageReader listener, the projection callback and keyframeTask all run on this handler's
     * thread.
     */
    private var captureHandler: Handler? = null

    // Touched only on the capture thread.
    private var lastFrame: Bitmap? = null

    // Guests that join later get the whole frame within this interval, even from a still screen.
    private val keyframeTask = object : Runnable {
        override fun run() {
            // Sends nothing until publish has stored a first frame.
            lastFrame?.let { relay?.send(keyframe(it).toString()) }
            // Reposts itself with no end condition; only removeCallbacksAndMessages in stopCapture
            // ends the cycle.
            captureHandler?.postDelayed(this, KEYFRAME_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Creating a channel with an id that already exists does not add a second channel, so
        // running this on each onCreate is harmless.
        val channel = NotificationChannel(channelId, "NullPort Screen Broadcast", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra(EXTRA_SESSION_ID)
        // getParcelableExtra(String) is deprecated from API 33 but still works there.
        @Suppress("DEPRECATION")
        val consent = intent?.getParcelableExtra<Intent>(EXTRA_PROJECTION_DATA)
        // Without both extras there is nothing to capture, so the service ends before it goes
        // foreground.
        if (id.isNullOrBlank() || consent == null) {
            Log.e(tag, "Screen broadcast needs a session id and the capture consent")
            stopSelf()
            return START_NOT_STICKY
        }

        val builder = NotificationBuilder(this, channelId)
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("NullPort Screen Broadcast")
        builder.contentText = NotificationBuilder.limitCharSequenceLength("Your screen is being shared")
        builder.notification.icon = android.R.drawable.ic_menu_share
        builder.addFlag(Notification.FLAG_ONGOING_EVENT)
        builder.priority = Notification.PRIORITY_LOW
        // The projection may only be taken once the service runs in the foreground with this type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            // Before Q, startForeground has no service-type argument.
            startForeground(notificationId, builder.build())
        }

        // A second start command tears down the earlier projection, relay and thread before
        // building new ones.
        stopCapture()
        val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The consent intent is the result data of the capture prompt, so the result code passed
        // here is RESULT_OK.
        val projection = manager.getMediaProjection(Activity.RESULT_OK, consent)
        if (projection == null) {
            Log.e(tag, "Capture consent was not usable")
            stopSelf()
            return START_NOT_STICKY
        }
        this.projection = projection
        sessionId = id
        // A signed-out store gives a null token. The empty listener means anything the relay sends
        // back is ignored.
        relay = PeerSession("/ws/screen/$id", AuthStore(this).session()?.accessToken, object : WebSocketListener() {})

        // The thread has to be started before its looper exists for the Handler.
        val thread = HandlerThread("ScreenCapture").also { it.start() }
        val handler = Handler(thread.looper)
        captureThread = thread
        captureHandler = handler
        // From Android 14 a callback must be registered before createVirtualDisplay, so this comes
        // first. onStop leads through stopSelf to onDestroy.
        projection.registerCallback(object : MediaProjection.Callback() {
            // The user or the system revoked the capture.
            override fun onStop() {
                stopSelf()
            }
        }, handler)

        val metrics = resources.displayMetrics
        // Two buffers let acquireLatestImage drop an older pending image instead of queueing it.
        val imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        imageReader.setOnImageAvailableListener({ source ->
            val image = source.acquireLatestImage()
            if (image != null) publish(toBitmap(image))
        }, handler)
        reader = imageReader
        // AUTO_MIRROR shows the default display's content on this display. Its frames land in the
        // reader's surface.
        display = projection.createVirtualDisplay(
            "NullPortScreen", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.surface, null, handler,
        )
        // The first periodic keyframe comes 2000 ms after the start; before that only publish
        // sends.
        handler.postDelayed(keyframeTask, KEYFRAME_INTERVAL_MS)

        scope.launch {
            try {
                watchShareStatus(id)
            } catch (e: Exception) {
                Log.w(tag, "Share status watch ended: ${e.message}")
            }
        }
        // Not restarted after the process dies, since a fresh consent would be needed anyway.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling first stops the share-status watch before the capture is torn down.
        scope.cancel()
        stopCapture()
        val id = sessionId
        sessionId = null
        if (id != null) {
            val quiet = CoroutineExceptionHandler { _, e -> Log.w(tag, "Failed to cancel screen session $id: ${e.message}") }
            // The service's own scope is already cancelled, so the cancel call gets a new IO
            // scope. Its handler logs a failure instead of letting it propagate.
            CoroutineScope(Dispatchers.IO + quiet).launch(block = cancelSessionWithTimeout(id))
        }
        super.onDestroy()
    }

    // Sends the first frame (and one of another size) whole, later ones as the tiles that changed.
    private fun publish(frame: Bitmap) {
        val previous = lastFrame
        // Example: a first 1080×2400 frame is sent as a keyframe, and the next 1080×2400 frame as
        // a delta. After rotation, a 2400×1080 frame is a keyframe again.
        val message = if (previous == null || previous.width != frame.width || previous.height != frame.height) {
            keyframe(frame)
        } else {
            delta(previous, frame)
        }
        // Replaced even when the delta is null, so the next delta and keyframeTask use the newest
        // frame.
        lastFrame = frame
        // A null message means no tile changed, so a still screen sends nothing here.
        if (message != null) relay?.send(message.toString())
    }

    private fun stopCapture() {
        // Drops keyframeTask and any queued image work before the thread is told to quit.
        captureHandler?.removeCallbacksAndMessages(null)
        // The display is released before the reader whose surface it draws into is closed.
        display?.release()
        reader?.close()
        projection?.stop()
        relay?.close()
        captureThread?.quitSafely()
        // Nulling each field makes a repeat call do nothing and lets a new start build from
        // scratch.
        display = null
        reader = null
        projection = null
        relay = null
        captureThread = null
        captureHandler = null
    }

    companion object {
        const val EXTRA_SESSION_ID = "extra_session_id"
        const val EXTRA_PROJECTION_DATA = "extra_projection_data"
        const val KEYFRAME_INTERVAL_MS = 2000L
        /**
         * Tile edge in pixels for the deltas.
         */
        const val TILE = 64

        /** The pixels of an RGBA_8888 image, without the row padding; closes the image. */
        fun toBitmap(image: Image): Bitmap = image.use {
            val plane = it.planes[0]
            // Rows can be padded. For example, a 1080-pixel-wide image with rowStride 4352 and
            // pixelStride 4 gives 1088 pixels per row. The 1088-wide bitmap is then cropped to
            // 1080.
            val rowPixels = plane.rowStride / plane.pixelStride
            val padded = Bitmap.createBitmap(rowPixels, it.height, Bitmap.Config.ARGB_8888)
            // ARGB_8888 bitmaps store their bytes in RGBA order, so the RGBA_8888 plane copies
            // across unchanged.
            padded.copyPixelsFromBuffer(plane.buffer)
            if (rowPixels == it.width) padded else Bitmap.createBitmap(padded, 0, 0, it.width, it.height)
        }

        /**
         * The whole frame is sent with its size so the receiver can size its canvas.
         */
        fun keyframe(frame: Bitmap): JSONObject = JSONObject().put("type", "keyframe")
            .put("width", frame.width).put("height", frame.height).put("data_b64", encode(frame))

        /** The tiles of current that differ from previous (same size), or null when none does. */
        fun delta(previous: Bitmap, current: Bitmap): JSONObject? {
            val tiles = JSONArray()
            for (y in 0 until current.height step TILE) {
                for (x in 0 until current.width step TILE) {
                    // Edge tiles are narrower. With width 1080, the last column starts at x 1024
                    // and has w = min(64, 56) = 56.
                    val w = minOf(TILE, current.width - x)
                    val h = minOf(TILE, current.height - y)
                    val before = IntArray(w * h)
                    val after = IntArray(w * h)
                    // Each tile is read with stride w into a flat array, so the two arrays compare
                    // pixel for pixel.
                    previous.getPixels(before, 0, w, x, y, w, h)
                    current.getPixels(after, 0, w, x, y, w, h)
                    if (before.contentEquals(after)) continue
                    // Copies just the changed tile out of the frame. It is recycled once encoded.
                    val tile = Bitmap.createBitmap(current, x, y, w, h)
                    tiles.put(JSONObject().put("x", x).put("y", y).put("data_b64", encode(tile)))
                    tile.recycle()
                }
            }
            // Null instead of an empty delta, so publish sends nothing.
            if (tiles.length() == 0) return null
            return JSONObject().put("type", "delta").put("width", current.width).put("height", current.height).put("tiles", tiles)
        }

        private fun encode(bitmap: Bitmap): String {
            val out = ByteArrayOutputStream()
            // PNG is lossless, so the quality value has no effect. NO_WRAP keeps the Base64 on one
            // line for the JSON.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    }
}
