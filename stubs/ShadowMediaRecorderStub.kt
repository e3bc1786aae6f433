/*
 * Stand-in for the microphone: a Robolectric shadow of android.media.MediaRecorder, whose own shadow
 * writes no file. It keeps the output path, counts recorded wall-clock time across pause/resume,
 * writes that much real audio (8 kHz mono 16-bit WAV) to the output file on stop() and reports a
 * changing peak level from getMaxAmplitude(). Use with @Config(shadows = [ShadowMediaRecorderStub::class]).
 */
package stubs

import android.media.MediaRecorder
import java.io.File
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaRecorder::class)
class ShadowMediaRecorderStub {
    private var outputPath: String? = null
    private var recording = false
    private var segmentStartMs = 0L
    private var recordedMs = 0L
    private var amplitudeCalls = 0

    @Implementation fun setAudioSource(source: Int) = Unit
    @Implementation fun setOutputFormat(format: Int) = Unit
    @Implementation fun setAudioEncoder(encoder: Int) = Unit
    @Implementation fun setAudioSamplingRate(rate: Int) = Unit
    @Implementation fun setAudioChannels(channels: Int) = Unit
    @Implementation fun setAudioEncodingBitRate(bitRate: Int) = Unit
    @Implementation fun prepare() = Unit
    @Implementation fun release() = Unit

    @Implementation
    fun setOutputFile(path: String) {
        outputPath = path
    }

    @Implementation
    fun start() {
        recordedMs = 0L
        segmentStartMs = System.currentTimeMillis()
        recording = true
    }

    @Implementation
    fun pause() {
        if (recording) recordedMs += System.currentTimeMillis() - segmentStartMs
        recording = false
    }

    @Implementation
    fun resume() {
        segmentStartMs = System.currentTimeMillis()
        recording = true
    }

    @Implementation
    fun stop() {
        pause()
        val path = outputPath ?: throw IllegalStateException("no output file")
        File(path).writeBytes(wavBytes(tonePcm(recordedMs, 200.0, path.hashCode())))
    }

    /** A speech-like level that rises and falls from one call to the next. */
    @Implementation
    fun getMaxAmplitude(): Int = if (!recording) 0 else (7_000 + 6_000 * sin(++amplitudeCalls * 0.9)).toInt()
}
