package unnamed

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The audio bridge's stream worker: serves the phone's microphone and speaker on 127.0.0.1:PORT,
 * where the bridge's relay client connects a guest. Each direction carries 48 kHz stereo 16-bit
 * PCM in 20 ms frames: captured frames go out, frames that come in are played. One peer at a time.
 */
class AudioStreamWorker(private val statusCallback: (String) -> Unit) {
    val running = AtomicBoolean(false)
    var thread: Thread? = null
    @Volatile private var server: ServerSocket? = null
    @Volatile private var peer: Socket? = null

    fun runLoop() {
        try {
            val listener = ServerSocket()
            listener.reuseAddress = true
            listener.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT))
            server = listener
            // A stop that ran before the bind could not close this socket, so it is closed here
            // and the loop never starts.
            if (!running.get()) listener.close()
            while (running.get()) {
                // Blocks until a peer connects. stop closing the server throws here, and with
                // running already false no error is reported.
                val client = listener.accept()
                peer = client
                statusCallback("🎧 Audio peer connected")
                stream(client)
                peer = null
                if (running.get()) statusCallback("Audio peer disconnected")
            }
        } catch (e: Exception) {
            if (running.get()) statusCallback("Audio bridge error: ${e.message}")
        } finally {
            running.set(false)
            runCatching { server?.close() }
        }
    }

    fun stop() {
        running.set(false)
        runCatching { server?.close() }
        runCatching { peer?.close() }
        thread?.interrupt()
    }

    @SuppressLint("MissingPermission")
    private fun stream(client: Socket) {
        val output = client.getOutputStream()
        val input = client.getInputStream()
        // FRAME_BYTES is 48000/50 × 2 channels × 2 bytes = 3840. So each buffer is at least 15360
        // bytes, or the platform minimum if that is larger.
        val recordSize = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_STEREO, ENCODING), FRAME_BYTES * 4)
        val playSize = maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO, ENCODING), FRAME_BYTES * 4)
        // Without the microphone permission the recorder does not initialise; playback still runs.
        val record = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_STEREO, ENCODING, recordSize)
        }.getOrNull()?.takeIf { it.state == AudioRecord.STATE_INITIALIZED }
        @Suppress("DEPRECATION")
        val track = AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_STEREO, ENCODING, playSize, AudioTrack.MODE_STREAM)
        val capture = record?.let {
            it.startRecording()
            // Capture runs on its own thread because the playback loop below blocks on the socket
            // read.
            thread(name = "NullPortAudioCapture") {
                val frame = ByteArray(FRAME_BYTES)
                try {
                    while (running.get() && !client.isClosed) {
                        val count = it.read(frame, 0, FRAME_BYTES)
                        if (count < 0) break
                        if (count > 0) output.write(frame, 0, count)
                    }
                } catch (_: Exception) {
                }
            }
        }
        try {
            track.play()
            val frame = ByteArray(FRAME_BYTES)
            while (running.get()) {
                val count = input.read(frame)
                // Returns -1 when the peer closes, which ends the stream.
                if (count < 0) break
                // A read can return less than a full frame; only the bytes received are played.
                track.write(frame, 0, count)
            }
        } catch (_: Exception) {
        } finally {
            runCatching { client.close() }
            // Closing the client first makes the capture thread's write fail, so it exits within
            // the one-second join.
            capture?.join(1000)
            record?.run { runCatching { stop() }; release() }
            runCatching { track.stop() }
            track.release()
        }
    }

    companion object {
        const val PORT = 49225
        private const val RATE = 48000
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        /** 20 ms of 48 kHz stereo 16-bit PCM. */
        private const val FRAME_BYTES = RATE / 50 * 2 * 2
    }
}
