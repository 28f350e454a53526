package com.valnonix.moonlight.engine

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import com.valnonix.moonlight.engine.AndroidMicUplinkKt.MIC_FRAME_SAMPLES
import com.valnonix.moonlight.engine.AndroidMicUplinkKt.MIC_MAX_BITRATE
import com.valnonix.moonlight.engine.AndroidMicUplinkKt.MIC_MAX_PACKET_BYTES
import com.valnonix.moonlight.engine.AndroidMicUplinkKt.MIC_MIN_BITRATE
import com.valnonix.moonlight.engine.AndroidMicUplinkKt.MIC_PACKET_AAD_BYTES
import com.valnonix.moonlight.engine.AndroidMicUplinkKt.MIC_PACKET_HEADER_BYTES
import com.valnonix.moonlight.engine.AndroidMicUplinkKt.MIC_PACKET_MAGIC
import com.valnonix.moonlight.engine.AndroidMicUplinkKt.MIC_PACKET_TAG_BYTES
import com.valnonix.moonlight.engine.AndroidMicUplinkKt.MIC_PACKET_VERSION
import com.valnonix.moonlight.engine.AndroidMicUplinkKt.MIC_SAMPLE_RATE
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Microphone uplink: AudioRecord captures 48 kHz PCM in 960-sample (20 ms) frames, each frame is
 * encoded as Opus, sealed with AES-GCM under the session's key and sent as one UDP datagram to
 * the host's mic port.
 *
 * Datagram, big-endian, at most MIC_MAX_PACKET_BYTES:
 *   0 "HMIC", 4 version, 5 channels, 6 reserved (2), 8 session id, 12 key id, 16 sequence (8),
 *   24 timestamp in samples (4); these 28 bytes are the AAD.
 *   28 GCM nonce (12): the first 4 bytes of the host's salt, then the sequence.
 *   40 sealed length (4); 44 the sealed Opus frame, its 16-byte tag last.
 */
class AndroidMicUplink : EngineMicUplink {
    private val lock = Any()

    @Volatile
    private var running = false

    @Volatile
    private var lastError: String? = null

    @Volatile
    private var config: EngineMicUplinkConfig? = null

    private var worker: Thread? = null
    private var audioRecord: AudioRecord? = null
    private val packetsSent = AtomicLong()
    private val bytesSent = AtomicLong()

    override fun start(config: EngineMicUplinkConfig): Boolean {
        stop()
        val key = SecretKeySpec(config.riKey, "AES")
        // Fails here, with the interface's exceptions, when the key or the cipher is unusable.
        Cipher.getInstance(CIPHER).init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(MIC_PACKET_TAG_BYTES * 8, ByteArray(NONCE_BYTES)))
        synchronized(lock) {
            this.config = config
            lastError = null
            packetsSent.set(0)
            bytesSent.set(0)
            var record: AudioRecord? = null
            var socket: DatagramSocket? = null
            try {
                val salt = config.micSaltHex.chunked(2).take(SALT_BYTES).map { it.toInt(16).toByte() }.toByteArray()
                val channelMask = if (config.channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
                val frameBytes = MIC_FRAME_SAMPLES * config.channels * 2
                val minBufferBytes = AudioRecord.getMinBufferSize(MIC_SAMPLE_RATE, channelMask, AudioFormat.ENCODING_PCM_16BIT)
                record = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    MIC_SAMPLE_RATE,
                    channelMask,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minBufferBytes, frameBytes * 4)
                )
                if (record.state != AudioRecord.STATE_INITIALIZED) {
                    throw IllegalStateException("AudioRecord could not be initialized")
                }
                val encoder = OpusEncoder(MIC_SAMPLE_RATE, config.channels, OpusApplication.OPUS_APPLICATION_VOIP)
                encoder.setBitrate(config.bitrate.coerceIn(MIC_MIN_BITRATE, MIC_MAX_BITRATE))
                socket = DatagramSocket()
                val target = InetSocketAddress(config.hostAddress, config.hostPort)
                record.startRecording()
                running = true
                audioRecord = record
                val capture = record
                val udp = socket
                worker = Thread({ captureLoop(capture, encoder, udp, target, key, salt, config) }, "MoonlightMicUplink")
                    .also { it.start() }
                return true
            } catch (exception: Exception) {
                lastError = exception.message ?: exception.javaClass.simpleName
                running = false
                audioRecord = null
                record?.release()
                socket?.close()
                Log.w(TAG, "Mic uplink failed to start: $lastError")
                return false
            }
        }
    }

    override fun stop() {
        val thread: Thread?
        synchronized(lock) {
            running = false
            thread = worker
            worker = null
            // Stopping the recording releases a read that is waiting for samples.
            audioRecord?.let { record -> runCatching { record.stop() } }
            audioRecord = null
        }
        if (thread != null && thread !== Thread.currentThread()) {
            thread.join(STOP_JOIN_TIMEOUT_MS)
        }
    }

    override fun markUnavailable(config: EngineMicUplinkConfig, reason: String) {
        this.config = config
        running = false
        lastError = reason
    }

    override fun state(): Map<String, Any?> {
        val current = config
        return linkedMapOf(
            "backend" to BACKEND,
            "running" to running,
            "hostAddress" to current?.hostAddress,
            "hostPort" to current?.hostPort,
            "sessionId" to current?.sessionId,
            "bitrate" to current?.bitrate,
            "channels" to current?.channels,
            "packetsSent" to packetsSent.get(),
            "bytesSent" to bytesSent.get(),
            "lastError" to lastError
        )
    }

    private fun captureLoop(
        record: AudioRecord,
        encoder: OpusEncoder,
        socket: DatagramSocket,
        target: InetSocketAddress,
        key: SecretKeySpec,
        salt: ByteArray,
        config: EngineMicUplinkConfig
    ) {
        val pcm = ShortArray(MIC_FRAME_SAMPLES * config.channels)
        val opus = ByteArray(MIC_MAX_PACKET_BYTES - MIC_PACKET_HEADER_BYTES - MIC_PACKET_TAG_BYTES)
        val cipher = Cipher.getInstance(CIPHER)
        var sequence = 0L
        try {
            while (running) {
                var filled = 0
                while (running && filled < pcm.size) {
                    val read = record.read(pcm, filled, pcm.size - filled)
                    if (read < 0) throw IllegalStateException("AudioRecord read failed: $read")
                    filled += read
                }
                if (!running) break
                val opusBytes = encoder.encode(pcm, 0, MIC_FRAME_SAMPLES, opus, 0, opus.size)
                val nonce = ByteBuffer.allocate(NONCE_BYTES).put(salt.copyOf(SALT_BYTES)).putLong(sequence).array()
                val packet = ByteBuffer.allocate(MIC_PACKET_HEADER_BYTES + opusBytes + MIC_PACKET_TAG_BYTES)
                    .putInt(MIC_PACKET_MAGIC)
                    .put(MIC_PACKET_VERSION.toByte())
                    .put(config.channels.toByte())
                    .putShort(0)
                    .putInt(config.sessionId)
                    .putInt(config.riKeyId)
                    .putLong(sequence)
                    .putInt((sequence * MIC_FRAME_SAMPLES).toInt())
                    .put(nonce)
                    .putInt(opusBytes + MIC_PACKET_TAG_BYTES)
                    .array()
                cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(MIC_PACKET_TAG_BYTES * 8, nonce))
                cipher.updateAAD(packet, 0, MIC_PACKET_AAD_BYTES)
                cipher.doFinal(opus, 0, opusBytes, packet, MIC_PACKET_HEADER_BYTES)
                socket.send(DatagramPacket(packet, packet.size, target))
                packetsSent.incrementAndGet()
                bytesSent.addAndGet(packet.size.toLong())
                sequence++
            }
        } catch (exception: Exception) {
            if (running) {
                lastError = exception.message ?: exception.javaClass.simpleName
                Log.w(TAG, "Mic uplink stopped: $lastError")
            }
            running = false
        } finally {
            runCatching { record.stop() }
            record.release()
            socket.close()
        }
    }

    companion object {
        private const val TAG = "MoonlightMicUplink"
        private const val BACKEND = "AUDIO_RECORD_OPUS_AES_GCM_UDP"
        private const val CIPHER = "AES/GCM/NoPadding"
        private const val NONCE_BYTES = 12
        private const val SALT_BYTES = 4
        private const val STOP_JOIN_TIMEOUT_MS = 1000L
    }
}
