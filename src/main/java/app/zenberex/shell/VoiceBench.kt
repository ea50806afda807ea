package app.zenberex.shell

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.content.Context
import android.os.SystemClock
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * The speed check behind PearlVoice.guess: the small model in raw/voice_bench is run on the
 * engine with a given number of threads, before any voice pack is downloaded.
 */
object VoiceBench {
    /** Milliseconds for one run with [threads] threads: the best of three after a warm-up. */
    fun time(context: Context, threads: Int): Double {
        val model = context.resources.openRawResource(R.raw.voice_bench).use { it.readBytes() }
        val env = OrtEnvironment.getEnvironment()
        return OrtSession.SessionOptions().use { options ->
            options.setIntraOpNumThreads(threads)
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            env.createSession(model, options).use { session ->
                // Every input is zeros in its declared shape; an open dimension counts as 1.
                val inputs = session.inputInfo.mapValues { (_, node) ->
                    val info = node.info as TensorInfo
                    val shape = info.shape.map { if (it < 1) 1L else it }.toLongArray()
                    val size = shape.fold(1L, Long::times).toInt()
                    when (info.type) {
                        OnnxJavaType.INT64 -> OnnxTensor.createTensor(env, LongBuffer.wrap(LongArray(size)), shape)
                        else -> OnnxTensor.createTensor(env, FloatBuffer.wrap(FloatArray(size)), shape)
                    }
                }
                try {
                    session.run(inputs).close()
                    var best = Double.MAX_VALUE
                    repeat(3) {
                        val started = SystemClock.elapsedRealtimeNanos()
                        session.run(inputs).close()
                        best = minOf(best, (SystemClock.elapsedRealtimeNanos() - started) / 1e6)
                    }
                    best
                } finally {
                    inputs.values.forEach { it.close() }
                }
            }
        }
    }
}
