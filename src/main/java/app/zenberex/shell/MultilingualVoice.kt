/*
 * Turns token ids into audio samples by running a chain of ONNX models from the folder's multi
 * directory, with a voice's two style tensors read from its JSON file. A duration model sets the
 * clip length, a text encoder embeds the tokens, a random latent is refined over five steps by the
 * vector estimator, and the vocoder converts it to samples. Sessions and parsed styles are cached
 * in maps across calls until close releases the sessions. The cancelled callback is polled between
 * model runs, and any InterruptedException it triggers still closes every tensor made during the
 * call.
 */
package app.zenberex.shell

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.Random
import kotlin.math.ceil
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

internal class MultilingualVoice(private val folder: File) : AutoCloseable {
    private data class Floats(val data: FloatArray, val shape: LongArray)

    private val env = OrtEnvironment.getEnvironment()
    private val sessions = HashMap<String, OrtSession>()
    private val styles = HashMap<String, Pair<Floats, Floats>>()
    private val random = Random()
    private val config = JSONObject(File(folder, "multi/tts.json").readText())
    val rate = config.getJSONObject("ae").getInt("sample_rate")
    /**
     * Number of output samples that one latent frame covers, for example 512 times a compress
     * factor of 6 gives 3072.
     */
    private val stride = config.getJSONObject("ae").getInt("base_chunk_size") *
        config.getJSONObject("ttl").getInt("chunk_compress_factor")
    /**
     * Size of the latent channel axis, the middle dimension of the latent shape built in synth.
     */
    private val channels = config.getJSONObject("ttl").getInt("latent_dim") *
        config.getJSONObject("ttl").getInt("chunk_compress_factor")

    /**
     * Each model is opened once per name and kept for later calls; the options object is closed as
     * soon as the session exists.
     */
    private fun session(name: String) = sessions.getOrPut(name) {
        OrtSession.SessionOptions().use {
            it.setIntraOpNumThreads(EngineThreads.count)
            it.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            env.createSession(File(folder, "multi/$name.onnx").path, it)
        }
    }

    // Flattens arbitrarily nested JSON arrays of numbers into out.
    private fun values(array: JSONArray, out: MutableList<Float>) {
        for (i in 0 until array.length()) {
            when (val value = array[i]) {
                is JSONArray -> values(value, out)
                else -> out.add((value as Number).toFloat())
            }
        }
    }

    private fun fixedStyle(value: JSONObject): Floats {
        val dims = value.getJSONArray("dims")
        val shape = LongArray(dims.length()) { dims.getLong(it) }
        val data = ArrayList<Float>()
        values(value.getJSONArray("data"), data)
        // Every dimension must lie in 1..4096 and their product must equal the value count, so
        // dims [1,50,256] need exactly 12800 numbers.
        require(shape.all { it in 1..4096 } && shape.fold(1L, Long::times) == data.size.toLong())
        return Floats(data.toFloatArray(), shape)
    }

    private fun style(voice: String) = styles.getOrPut(voice) {
        // Runs only on a cache miss and limits the name to st_ followed by lowercase letters,
        // digits and underscores, so it cannot hold slashes or dots.
        require(voice.matches(Regex("^st_[a-z0-9_]+$")))
        val style = JSONObject(File(folder, "voices/$voice.json").readText())
        fixedStyle(style.getJSONObject("style_ttl")) to fixedStyle(style.getJSONObject("style_dp"))
    }

    private fun tensor(value: Floats) =
        OnnxTensor.createTensor(env, FloatBuffer.wrap(value.data), value.shape)

    private fun run(name: String, inputs: Map<String, OnnxTensor>, output: String): Floats {
        session(name).run(inputs, setOf(output)).use { result ->
            val value = (result[output].get() as OnnxTensor).floatBuffer
            // The values are copied into a new array before use closes the result and frees the
            // tensor's buffer.
            return Floats(FloatArray(value.remaining()).also(value::get), (result[output].get() as OnnxTensor).info.shape)
        }
    }

    /**
     * Adds the tensor to the list that the finally block of synth closes.
     */
    private fun OnnxTensor.track(list: MutableList<OnnxTensor>) = this.also(list::add)

    fun synth(tokens: IntArray, voice: String, speed: Float, cancelled: () -> Boolean = { false }): FloatArray {
        // At least one and at most 512 tokens, each id in 0..8320, and speed from half to double.
        require(tokens.isNotEmpty() && tokens.size <= 512 && tokens.all { it in 0..8320 } && speed in 0.5f..2.0f)
        if (cancelled()) throw InterruptedException()
        val style = style(voice)
        val tensors = ArrayList<OnnxTensor>()
        try {
            val textIds = OnnxTensor.createTensor(
                env, LongBuffer.wrap(LongArray(tokens.size) { tokens[it].toLong() }), longArrayOf(1, tokens.size.toLong())
            ).track(tensors)
            val textMask = tensor(Floats(FloatArray(tokens.size) { 1f }, longArrayOf(1, 1, tokens.size.toLong()))).track(tensors)
            val styleTtl = tensor(style.first).track(tensors)
            val styleDp = tensor(style.second).track(tensors)
            val basic = mapOf("text_ids" to textIds, "text_mask" to textMask)
            // The first value of the output is read as a length in seconds, and dividing by speed
            // makes speed 2 halve it.
            val duration = run("duration_predictor", basic + ("style_dp" to styleDp), "duration").data.first() / speed
            require(duration in 0.01f..60f)
            val textEmbedding = tensor(run("text_encoder", basic + ("style_ttl" to styleTtl), "text_emb")).track(tensors)
            // With 1.5 seconds at 44100 Hz this is 66150 samples, and with a stride of 3072 the
            // ceiling gives 22 latent frames.
            val sampleCount = (duration * rate).toInt()
            val latentFrames = ceil(sampleCount.toDouble() / stride).toInt()
            val shape = longArrayOf(1, channels.toLong(), latentFrames.toLong())
            // Fresh Gaussian noise on each call, so the same input gives different samples each
            // time.
            var latent = FloatArray(channels * latentFrames) { random.nextGaussian().toFloat() }
            val ones = FloatArray(latentFrames) { 1f }
            val latentMask = tensor(Floats(ones, longArrayOf(1, 1, latentFrames.toLong()))).track(tensors)
            val total = tensor(Floats(floatArrayOf(5f), longArrayOf(1))).track(tensors)
            // Denoise the random latent over a fixed number of steps.
            repeat(5) { step ->
                if (cancelled()) throw InterruptedException()
                // Each step's input tensors are closed right after the run, and the denoised
                // output becomes the next step's latent.
                latent = tensor(Floats(latent, shape)).use { noisy ->
                    tensor(Floats(floatArrayOf(step.toFloat()), longArrayOf(1))).use { current ->
                        run("vector_estimator", mapOf(
                            "noisy_latent" to noisy,
                            "text_emb" to textEmbedding,
                            "style_ttl" to styleTtl,
                            "latent_mask" to latentMask,
                            "text_mask" to textMask,
                            "current_step" to current,
                            "total_step" to total
                        ), "denoised_latent").data
                    }
                }
            }
            if (cancelled()) throw InterruptedException()
            val wav = tensor(Floats(latent, shape)).use { run("vocoder", mapOf("latent" to it), "wav_tts").data }
            require(wav.all { it.isFinite() })
            // Frames were rounded up, so the extra samples are cut off, and min keeps the range
            // valid if the vocoder returns fewer.
            return wav.copyOfRange(0, min(sampleCount, wav.size))
        } finally {
            // Runs on success, failure and cancellation, closing tensors in reverse order of
            // creation.
            tensors.asReversed().forEach(OnnxTensor::close)
        }
    }

    /**
     * Sessions are closed and both caches emptied, so a later synth call would open the sessions
     * and read the styles again.
     */
    override fun close() {
        sessions.values.forEach(OrtSession::close)
        sessions.clear()
        styles.clear()
    }
}
