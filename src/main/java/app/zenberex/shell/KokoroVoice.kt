/*
 * Runs a text-to-speech ONNX model stored in a folder. synth checks the ids and the speed, pads
 * the ids with 0 at both ends, takes one 256-float style row from the voice file according to the
 * token count, and returns the model's waveform floats. The session is created on first use and
 * reused, and each voice file is read once and kept by name. close drops both, and a later synth
 * opens the session again.
 */
package app.zenberex.shell

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer

/** Kokoro voice session: tokens + style vector → PCM waveform. */
class KokoroVoice(private val folder: File, private val model: String) : AutoCloseable {
    /**
     * Null until the first engine call, and again after close.
     */
    private var session: OrtSession? = null
    private val styles = HashMap<String, FloatArray>()

    private fun engine(): OrtSession {
        // Reuses the open session.
        session?.let { return it }
        // The options object is closed by use once the session exists.
        return OrtSession.SessionOptions().use { options ->
            options.setIntraOpNumThreads(EngineThreads.count)
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            OrtEnvironment.getEnvironment()
                .createSession(File(folder, model).path, options)
                .also { session = it }
        }
    }

    // style[row] with row = clamp(length - 1, 0, rows - 1); voice files are
    // little-endian float rows of 256 values
    private fun style(voice: String, length: Int): FloatArray {
        // Only lowercase letters, digits and underscores are accepted, so the name cannot carry a
        // slash or a dot into the file path.
        require(voice.matches(Regex("^[a-z0-9_]+$")))
        val data = styles.getOrPut(voice) {
            val buffer = ByteBuffer.wrap(File(folder, "voices/$voice.bin").readBytes())
                .order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
            FloatArray(buffer.remaining()).also(buffer::get)
        }
        // Integer division ignores a trailing partial row.
        val rows = data.size / 256
        require(rows > 0)
        // With 10 tokens the row is 9. With 300 tokens but only 100 rows, the row is 99.
        val row = minOf(length - 1, rows - 1).coerceAtLeast(0)
        return data.copyOfRange(row * 256, row * 256 + 256)
    }

    /** tokens: Kokoro vocab ids, 1 to 510 of them. */
    fun synth(tokens: IntArray, voice: String, speed: Float): FloatArray {
        require(tokens.isNotEmpty() && tokens.size <= 510)
        // every id must lie within the 256-entry vocabulary
        require(tokens.all { it in 0 until 256 })
        require(speed.isFinite() && speed in 0.5f..2.0f)
        val env = OrtEnvironment.getEnvironment()
        // Tokens [5, 7] become [0, 5, 7, 0].
        val padded = LongArray(tokens.size + 2) { i ->
            if (i == 0 || i == tokens.size + 1) 0L else tokens[i - 1].toLong()
        }
        // Nested use blocks close every tensor and the result once the waveform has been copied
        // out.
        return OnnxTensor.createTensor(env, LongBuffer.wrap(padded), longArrayOf(1, padded.size.toLong())).use { ids ->
            OnnxTensor.createTensor(env, FloatBuffer.wrap(style(voice, tokens.size)), longArrayOf(1, 256)).use { vec ->
                OnnxTensor.createTensor(env, FloatBuffer.wrap(floatArrayOf(speed)), longArrayOf(1)).use { pace ->
                    engine().run(mapOf("input_ids" to ids, "style" to vec, "speed" to pace), setOf("waveform")).use { result ->
                        val buffer = (result["waveform"].get() as OnnxTensor).floatBuffer
                        // Copies the samples before result is closed.
                        FloatArray(buffer.remaining()).also(buffer::get)
                    }
                }
            }
        }
    }

    override fun close() { session?.close(); session = null; styles.clear() }
}
