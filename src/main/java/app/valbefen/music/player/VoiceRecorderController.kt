/*
 * Records microphone audio into an AAC .m4a file under the app cache and turns it into a
 * VoiceDraft with a packed waveform. start() discards any earlier session, then configures and
 * starts a MediaRecorder. pause() and resume() fold wall-clock segments into accumulatedMs. Each
 * poll of sampleAmplitudeNormalized both returns a level and appends to rawAmplitudes, which
 * getLiveWaveformBars and stopToDraft read. stopToDraft or cancelAndDelete ends the session, and
 * every public method is synchronized on the instance so polling never interleaves with control
 * calls.
 */
package app.valbefen.music.player

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import android.util.Log
import app.valbefen.music.data.VoiceDraft
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Session-scoped mic recording (AAC in MP4 → .m4a) with amplitude sampling.
 * Keeps one MediaRecorder alive until [stopToDraft].
 */
class VoiceRecorderController(context: Context) {

    private val appContext = context.applicationContext

    private var recorder: MediaRecorder? = null
    private var currentFile: File? = null

    /**
     * Filled only by sampleAmplitudeNormalized, so waveform detail depends on how often the caller
     * polls. It is capped at 4,000 entries.
     */
    private val rawAmplitudes = ArrayList<Int>(256)

    private var isRecording = false
    private var isPaused = false
    /**
     * Time from finished segments; segmentStartMs marks the wall-clock start of the running,
     * unpaused segment.
     */
    private var accumulatedMs: Long = 0L
    private var segmentStartMs: Long = 0L

    @Synchronized
    fun start(): Boolean {
        // Stops and deletes any previous recording, so at most one recorder and one output file
        // exist.
        cancelAndDelete()
        val dir = File(appContext.cacheDir, "voices").apply { mkdirs() }
        val out = File(dir, "rec_${System.currentTimeMillis()}.m4a")
        val mr = createMediaRecorder()
        return try {
            // MediaRecorder expects this order (source, format, encoder and parameters, output,
            // prepare, start); a call out of order throws into the catch below.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioSamplingRate(44_100)
            mr.setAudioChannels(1)
            mr.setAudioEncodingBitRate(64_000)
            mr.setOutputFile(out.absolutePath)
            mr.prepare()
            mr.start()
            recorder = mr
            currentFile = out
            isRecording = true
            isPaused = false
            accumulatedMs = 0L
            segmentStartMs = System.currentTimeMillis()
            rawAmplitudes.clear()
            true
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to start voice recording", t)
            // Releases the recorder, removes the partial file and leaves the controller idle, so
            // stopToDraft returns null afterwards.
            runCatching { mr.release() }
            runCatching { out.delete() }
            recorder = null
            currentFile = null
            isRecording = false
            isPaused = false
            false
        }
    }

    /** Samples the current amplitude while recording. [0f, 1f]. */
    @Synchronized
    fun sampleAmplitudeNormalized(): Float {
        if (!isRecording || isPaused) return 0f
        // maxAmplitude reports the peak since the previous call, so each stored sample covers one
        // polling interval.
        val raw = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
        val clipped = raw.coerceIn(0, 32_767)
        rawAmplitudes.add(clipped)
        // Drops the oldest sample; removeAt(0) shifts the whole list.
        if (rawAmplitudes.size > 4_000) rawAmplitudes.removeAt(0)
        // For example, raw 3,500 gives 0.25, whose square root is 0.5; anything at or above 14,000
        // maps to 1.
        val norm = (clipped / 14_000f).coerceIn(0f, 1f)
        // Square-root curve boosts quiet levels.
        return sqrt(norm)
    }

    @Synchronized
    fun getElapsedMs(): Long {
        if (!isRecording) return accumulatedMs
        return if (isPaused) accumulatedMs
        else accumulatedMs + (System.currentTimeMillis() - segmentStartMs).coerceAtLeast(0L)
    }

    @Synchronized
    fun pause(): Boolean {
        if (!isRecording || isPaused) return false
        return try {
            recorder?.pause()
            // Closes the running segment so paused time is not counted.
            accumulatedMs += (System.currentTimeMillis() - segmentStartMs).coerceAtLeast(0L)
            isPaused = true
            true
        } catch (t: Throwable) {
            Log.w(TAG, "Pause recording failed", t)
            false
        }
    }

    @Synchronized
    fun resume(): Boolean {
        if (!isRecording || !isPaused) return false
        return try {
            recorder?.resume()
            // The new segment starts now, which leaves the paused gap out of the elapsed time.
            segmentStartMs = System.currentTimeMillis()
            isPaused = false
            true
        } catch (t: Throwable) {
            Log.w(TAG, "Resume recording failed", t)
            false
        }
    }

    @Synchronized
    fun stopToDraft(): VoiceDraft? {
        val mr = recorder ?: return null
        val file = currentFile
        // Read before the flags are cleared, because once isRecording is false getElapsedMs
        // returns only accumulatedMs.
        val durationMs = getElapsedMs()
        recorder = null
        currentFile = null
        isRecording = false
        isPaused = false

        val stopped = runCatching { mr.stop() }
            .onFailure { Log.w(TAG, "MediaRecorder.stop failed (too short?)", it) }
            .isSuccess
        runCatching { mr.release() }

        // A failed stop discards the recording.
        val ok = stopped && file != null && file.exists() && file.length() >= 512L && durationMs >= 450L
        if (ok) {
            val packed = packTelegramWaveformB64(rawAmplitudes)
            rawAmplitudes.clear()
            return VoiceDraft(
                filePath = file.absolutePath,
                durationMs = durationMs,
                waveformB64 = packed,
            )
        }
        runCatching { file?.delete() }
        rawAmplitudes.clear()
        return null
    }

    /** Live preview bars while recording (normalized 0f..1f). */
    @Synchronized
    fun getLiveWaveformBars(barCount: Int = 36): List<Float> {
        if (rawAmplitudes.isEmpty()) {
            return List(barCount) { 0.1f }
        }
        val slice = if (rawAmplitudes.size > barCount) {
            // Uses the newest barCount samples, with the latest on the right; the subList view is
            // read only while the lock is held.
            rawAmplitudes.subList(rawAmplitudes.size - barCount, rawAmplitudes.size)
        } else {
            rawAmplitudes
        }
        // Left-pads when there are few samples; for example, 10 samples with 36 bars gives 26
        // floor bars of 0.08.
        val pad = (barCount - slice.size).coerceAtLeast(0)
        return buildList(barCount) {
            repeat(pad) { add(0.08f) }
            slice.forEach { raw ->
                val n = (raw / 14_000f).coerceIn(0f, 1f)
                add(sqrt(n).coerceIn(0.08f, 1f))
            }
        }
    }

    @Synchronized
    fun cancelAndDelete() {
        val mr = recorder
        val file = currentFile
        recorder = null
        currentFile = null
        isRecording = false
        isPaused = false
        accumulatedMs = 0L
        rawAmplitudes.clear()
        if (mr != null) {
            // stop can throw when nothing was captured; the error is ignored because the file is
            // deleted anyway.
            runCatching { mr.stop() }
            runCatching { mr.release() }
        }
        if (file != null) runCatching { file.delete() }
    }

    private fun createMediaRecorder(): MediaRecorder {
        // From Android 12 the constructor takes a Context; older versions use the deprecated
        // no-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(appContext)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
    }

    companion object {
        private const val TAG = "ValbefenVoiceRecorder"

        /**
         * Packs [samples] into [bars] 5-bit levels (1..31), bit-packed little-endian,
         * returned as Base64 without line wraps.
         */
        fun packTelegramWaveformB64(samples: List<Int>, bars: Int = 100): String {
            // Rounds the bit count up to whole bytes; 100 bars use 500 bits, which is 63 bytes.
            val byteCount = (bars * 5 + 7) / 8
            val bytes = ByteArray(byteCount)
            if (samples.isEmpty() || bars <= 0) {
                return Base64.encodeToString(bytes, Base64.NO_WRAP)
            }
            val grouped = IntArray(bars)
            // With 250 samples and 100 bars the step is 2.5, so bar 1 takes the peak of indices 2
            // to 4. With fewer samples than bars, hi is forced to lo + 1 and samples repeat.
            val step = samples.size.toFloat() / bars.toFloat()
            var globalMax = 1
            for (i in 0 until bars) {
                val lo = (i * step).toInt().coerceIn(0, samples.lastIndex)
                val hi = ((i + 1) * step).toInt().coerceAtLeast(lo + 1).coerceAtMost(samples.size)
                var peak = 0
                for (j in lo until hi) {
                    val a = abs(samples[j])
                    if (a > peak) peak = a
                }
                grouped[i] = peak
                if (peak > globalMax) globalMax = peak
            }
            // Normalize against the 92nd-percentile peak (overall peak for fewer than 10 bars).
            val ref = grouped.sorted().let { sorted ->
                val pIdx = ((bars * 0.92f).toInt()).coerceIn(0, sorted.lastIndex)
                // With 100 bars the reference is the sorted peak at index 92. Bars louder than it
                // saturate at level 31.
                max(1, if (bars >= 10) sorted[pIdx] else globalMax)
            }
            var bit = 0
            for (i in 0 until bars) {
                // A peak at half the reference gives 15.5, which rounds to 16. A silent bar is
                // still raised to 1.
                val level = min(31, (grouped[i].toFloat() / ref * 31f).roundToInt())
                    .coerceAtLeast(1)
                val byteIdx = bit / 8
                val offset = bit % 8
                // Places the 5-bit level at the current bit offset. At bit 5, for example, the low
                // 3 bits go into byte 0 and the high 2 bits go into byte 1.
                val v = (level and 0b11111) shl offset
                bytes[byteIdx] = (bytes[byteIdx].toInt() or (v and 0xFF)).toByte()
                // An offset above 3 means the level crosses into the next byte; the bounds check
                // guards the last byte.
                if (offset > 3 && byteIdx + 1 < bytes.size) {
                    bytes[byteIdx + 1] =
                        (bytes[byteIdx + 1].toInt() or ((v ushr 8) and 0xFF)).toByte()
                }
                bit += 5
            }
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
    }
}
