/*
 * Short WAV audio made in code for the stand-ins of the backend (track and voice audio) and of the
 * microphone (recorded voice): 8 kHz mono 16-bit PCM, plus the reader that the backend uses on
 * uploaded voice and the 5-bit waveform packing that the app's voice bubbles decode.
 */
package stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

internal const val WAV_RATE = 8_000

/** A tone of [ms] milliseconds whose loudness rises and falls like syllables, so its waveform varies. */
internal fun tonePcm(ms: Long, hz: Double, seed: Int = 0): ShortArray =
    ShortArray((ms * WAV_RATE / 1000).toInt()) { i ->
        val t = i.toDouble() / WAV_RATE
        val envelope = 0.25 + 0.6 * abs(sin(PI * (2.7 * t + seed * 0.37)))
        (sin(2 * PI * hz * t) * envelope * 20_000).toInt().toShort()
    }

/** A RIFF/WAVE file holding [pcm] as 8 kHz mono 16-bit samples. */
internal fun wavBytes(pcm: ShortArray): ByteArray {
    val data = pcm.size * 2
    val buf = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
    buf.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
    buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(WAV_RATE).putInt(WAV_RATE * 2).putShort(2).putShort(16)
    buf.put("data".toByteArray()).putInt(data)
    pcm.forEach { buf.putShort(it) }
    return buf.array()
}

/** Samples and duration of a 16-bit PCM WAV file, or null for any other content (an AAC upload, say). */
internal class WavData(val pcm: ShortArray, val durationSec: Double)

internal fun readWav(bytes: ByteArray): WavData? {
    if (bytes.size < 44 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    var channels = 1
    var rate = WAV_RATE
    var pos = 12
    while (pos + 8 <= bytes.size) {
        val id = String(bytes, pos, 4)
        val size = buf.getInt(pos + 4)
        if (id == "fmt ") {
            if (buf.getShort(pos + 8).toInt() != 1 || buf.getShort(pos + 22).toInt() != 16) return null
            channels = buf.getShort(pos + 10).toInt().coerceAtLeast(1)
            rate = buf.getInt(pos + 12).coerceAtLeast(1)
        } else if (id == "data") {
            val count = minOf(size, bytes.size - pos - 8) / 2
            val pcm = ShortArray(count) { buf.getShort(pos + 8 + it * 2) }
            return WavData(pcm, count.toDouble() / channels / rate)
        }
        pos += 8 + size + (size and 1)
    }
    return null
}

/** The peaks of [pcm] in [bars] levels 1..31, five bits each, little-endian, as Base64. */
internal fun packWaveform(pcm: ShortArray, bars: Int = 100): String {
    val bytes = ByteArray((bars * 5 + 7) / 8)
    if (pcm.isNotEmpty()) {
        val peaks = IntArray(bars) { i ->
            val lo = i * pcm.size / bars
            val hi = maxOf((i + 1) * pcm.size / bars, lo + 1).coerceAtMost(pcm.size)
            (lo until hi).maxOfOrNull { abs(pcm[it].toInt()) } ?: 0
        }
        val ref = maxOf(1, peaks.max())
        peaks.forEachIndexed { i, peak ->
            val bit = i * 5
            val v = (peak * 31 / ref).coerceIn(1, 31) shl (bit % 8)
            bytes[bit / 8] = (bytes[bit / 8].toInt() or (v and 0xFF)).toByte()
            if (bit % 8 > 3 && bit / 8 + 1 < bytes.size) {
                bytes[bit / 8 + 1] = (bytes[bit / 8 + 1].toInt() or (v ushr 8)).toByte()
            }
        }
    }
    return Base64.getEncoder().encodeToString(bytes)
}
