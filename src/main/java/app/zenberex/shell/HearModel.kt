/*
 * Turns a clip of float audio samples into text using two ONNX Runtime sessions. The encoder runs
 * once over the clip's mel features. The decoder is then stepped greedily one token at a time, fed
 * its own key/value cache from the previous step. transcribe fixes the language (taken from the
 * tag or detected), builds an optional prompt and hands off to decode. decode owns every decoder
 * result and the empty cache, and closes them on every exit path.
 */
package app.zenberex.shell

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import kotlin.math.exp
import kotlin.math.ln

//编码器吃完整段录音，解码器逐词出字
class HearModel(
    encoderFile: File,
    decoderFile: File,
    private val words: HearWords,
    threads: Int,
) : AutoCloseable {
    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val options = OrtSession.SessionOptions().apply {
        setIntraOpNumThreads(threads)
        setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
    }
    private val encoder: OrtSession = env.createSession(encoderFile.path, options)
    private val decoder: OrtSession = env.createSession(decoderFile.path, options)
    /**
     * One layer is counted per decoder input whose name ends in ".decoder.key".
     */
    private val layers: Int = decoder.inputNames.count { it.endsWith(".decoder.key") }
    private val heads: Long
    private val width: Long

    init {
        // Heads and width come from indices 1 and 3 of the layer-0 cache shape [batch, heads, seq,
        // width]. getValue throws if that input name is absent.
        val shape = (decoder.inputInfo.getValue("past_key_values.0.decoder.key").info as TensorInfo).shape
        heads = shape[1]
        width = shape[3]
    }

    class Heard(val text: String, val silent: Boolean)

    //语种由人定，叫话选中文就按中文解，没定就让解码器认
    fun transcribe(audio: FloatArray, tag: String, names: List<String>): Heard {
        /**
         * The buffer must hold 80 × 3000 = 240000 values to match the declared shape.
         */
        OnnxTensor.createTensor(
            env,
            FloatBuffer.wrap(HearMel.features(audio)),
            longArrayOf(1, 80, 3000),
        ).use { input ->
            encoder.run(mapOf("input_features" to input)).use { result ->
                val hidden = result[0] as OnnxTensor
                val language = words.lang(tag) ?: detect(hidden)
                val hint = if (language == words.lang("zh")) ZH_LEAD else ""
                // Blank names are dropped, so ["A", "", "B"] outside Chinese gives "A, B". It is
                // encoded with a leading space, and only its last 120 tokens are kept after the
                // prev token.
                val line = hint + names.filter { it.isNotBlank() }.joinToString(", ")
                //提示为空就不加前缀；否则 <|startofprev|> 后接提示词编码的末尾部分
                val prev = if (line.isEmpty()) emptyList()
                    else listOf(words.prev) + words.encode(" $line").takeLast(MAX_PROMPT)
                return decode(hidden, prev, language)
            }
        }
    }

    //让解码器只看一步，哪个语种的概率高就按哪个说
    private fun detect(hidden: OnnxTensor): Int {
        val blank = empty()
        try {
            // A single decoder step from sot alone with an empty cache yields one logits row, so
            // language ids index the buffer directly.
            step(hidden, longArrayOf(words.sot.toLong()), blank, cached = false).use { out ->
                val logits = (out[0] as OnnxTensor).floatBuffer
                return words.langIds.maxBy { logits[it] }
            }
        } finally {
            for (t in blank.values) t.close()
        }
    }

    /**
     * Holds four tensors per layer with a zero-length sequence axis. The caller owns them and must
     * close them.
     */
    private fun empty(): MutableMap<String, OnnxTensor> {
        val cache = HashMap<String, OnnxTensor>()
        for (i in 0 until layers) for (part in PARTS) {
            val name = "past_key_values.$i.$part"
            cache[name] = OnnxTensor.createTensor(
                env, FloatBuffer.allocate(0), longArrayOf(1, heads, 0, width))
        }
        return cache
    }

    private fun step(
        hidden: OnnxTensor,
        ids: LongArray,
        past: Map<String, OnnxTensor>,
        cached: Boolean,
    ): OrtSession.Result {
        // Only the token and flag tensors are closed here. The returned Result, the past tensors
        // and hidden stay the caller's to close.
        val tokens = OnnxTensor.createTensor(env, LongBuffer.wrap(ids), longArrayOf(1, ids.size.toLong()))
        try {
            val flag = OnnxTensor.createTensor(env, booleanArrayOf(cached))
            try {
                return decoder.run(past + mapOf(
                    "input_ids" to tokens,
                    "encoder_hidden_states" to hidden,
                    "use_cache_branch" to flag,
                ))
            } finally {
                flag.close()
            }
        } finally {
            tokens.close()
        }
    }

    private fun decode(hidden: OnnxTensor, prompt: List<Int>, lang: Int): Heard {
        // With a 5-token prompt the first step feeds 9 tokens, and its logits hold 9 rows.
        val initial = prompt + listOf(words.sot, lang, words.transcribe, words.noTimestamps)
        val blank = empty()
        var past = blank
        var first: OrtSession.Result? = null
        var present: OrtSession.Result? = null
        var input = initial.map { it.toLong() }.toLongArray()
        val out = ArrayList<Int>()
        var silence = 0.0
        var score = 0.0
        try {
            while (out.size < MAX_TOKENS) {
                // Only the first pass runs uncached, on the empty cache.
                val result = step(hidden, input, past, cached = first != null)
                val logits = (result[0] as OnnxTensor).floatBuffer
                if (first == null) {
                    //首步看 no-speech 的概率，过高就当静音
                    silence = chance(logits, prompt.size, words.noSpeech)
                    if (silence > SILENT) {
                        present?.close()
                        result.close()
                        for (t in blank.values) t.close()
                        return Heard("", silent = true)
                    }
                    // Kept to the end because every later step reuses its encoder cache parts.
                    first = result
                } else {
                    // The previous result is closed only after this step's run has consumed its
                    // tensors as past.
                    present?.close()
                    present = result
                }
                val row = FloatArray(VOCAB)
                // The last row predicts the next token; after the first step the input is one
                // token, so this is row 0.
                logits.position((input.size - 1) * VOCAB)
                logits.get(row)
                //sot 及其后的特殊符号和时间戳一律不许出
                for (i in words.sot until VOCAB) row[i] = Float.NEGATIVE_INFINITY
                for (i in words.suppress) if (i in 0 until VOCAB) row[i] = Float.NEGATIVE_INFINITY
                if (out.isEmpty()) for (i in words.beginSuppress)
                    if (i in 0 until VOCAB) row[i] = Float.NEGATIVE_INFINITY
                val next = row.indices.maxBy { row[it] }
                // Adds the log-softmax of the chosen token over the masked row.
                score += row[next] - logSumExp(row)
                // Short-circuit means eot is never appended to out.
                if (next == words.eot || looping(out.also { it.add(next) })) break
                past = carried(first, result)
                input = longArrayOf(next.toLong())
            }
        } catch (e: Throwable) {
            present?.close()
            first?.close()
            for (t in blank.values) t.close()
            throw e
        }
        present?.close()
        first?.close()
        for (t in blank.values) t.close()
        val heard = words.decode(out).trim()
        //静音概率偏高且平均对数概率太低时，整段扔掉
        val bogus = silence > 0.3 && score / (out.size + 1) < -1.0
        if (heard.isEmpty() || bogus) return Heard("", silent = true)
        return Heard(heard, silent = false)
    }

    //缓存换成最新那套，编码器的整段沿用第一回
    private fun carried(
        first: OrtSession.Result,
        now: OrtSession.Result,
    ): MutableMap<String, OnnxTensor> {
        // Maps each present output to the matching past input. The tensors are borrowed, so they
        // live and die with their Results.
        val cache = HashMap<String, OnnxTensor>()
        for (i in 0 until layers) for (part in PARTS) {
            val source = if (part.startsWith("encoder")) first else now
            cache["past_key_values.$i.$part"] =
                source["present.$i.$part"].get() as OnnxTensor
        }
        return cache
    }

    /**
     * Softmax probability of id within the given row.
     */
    private fun chance(logits: FloatBuffer, row: Int, id: Int): Double {
        val values = FloatArray(VOCAB)
        logits.position(row * VOCAB)
        logits.get(values)
        return exp(values[id] - logSumExp(values))
    }

    private fun logSumExp(values: FloatArray): Double {
        // Subtracting the maximum keeps exp from overflowing, and masked entries are skipped.
        val top = values.max().toDouble()
        var sum = 0.0
        for (v in values) if (v != Float.NEGATIVE_INFINITY) sum += exp(v - top)
        return top + ln(sum)
    }

    //循环词串见到就停，不把同一个词说到烂
    private fun looping(out: MutableList<Int>): Boolean {
        // A tail repeated four times in a row counts as a loop. For example, [a b a b a b a b] at
        // period 2 is trimmed to [a b]. A short list returns early because larger periods need
        // even more tokens.
        for (period in 1..8) {
            if (out.size < period * 4) return false
            val tail = out.takeLast(period)
            var all = true
            for (k in 1..3)
                if (out.subList(out.size - (k + 1) * period, out.size - k * period) != tail) { all = false; break }
            if (all) {
                repeat(period * 3) { out.removeAt(out.lastIndex) }
                return true
            }
        }
        return false
    }

    /**
     * The sessions are closed before the options they were built with.
     */
    override fun close() {
        encoder.close()
        decoder.close()
        options.close()
    }

    companion object {
        private const val MAX_PROMPT = 120
        private const val MAX_TOKENS = 220
        /**
         * Row offsets assume every logits row is exactly this wide.
         */
        private const val VOCAB = 51865
        private const val SILENT = 0.6
        private const val ZH_LEAD = "以下是普通话的句子。"
        private val PARTS = listOf("decoder.key", "decoder.value", "encoder.key", "encoder.value")
    }
}
