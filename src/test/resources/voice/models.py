# Makes the tiny ONNX models the voice tests serve in place of the real ones (no model ships).
# Each has the input and output names and shapes the app's code uses; what it computes is simple
# enough for a test to know the answer. Run: /usr/bin/python3 models.py (Debian python3-onnx) (writes the .onnx files here).
import onnx
from onnx import helper, TensorProto as T

def save(name, nodes, inputs, outputs, inits=()):
    graph = helper.make_graph(nodes, name, inputs, outputs, list(inits))
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
    model.ir_version = 8
    onnx.checker.check_model(model)
    onnx.save(model, name + ".onnx")

# KokoroVoice: input_ids int64 [1, n], style float [1, 256], speed float [1] -> waveform float [n].
# waveform = input_ids * speed + style[0, 0]
save("kokoro",
     [helper.make_node("Cast", ["input_ids"], ["ids"], to=T.FLOAT),
      helper.make_node("Mul", ["ids", "speed"], ["paced"]),
      helper.make_node("Slice", ["style", "zero", "one", "axis1"], ["first"]),
      helper.make_node("Add", ["paced", "first"], ["sum"]),
      helper.make_node("Reshape", ["sum", "flat"], ["waveform"])],
     [helper.make_tensor_value_info("input_ids", T.INT64, [1, "n"]),
      helper.make_tensor_value_info("style", T.FLOAT, [1, 256]),
      helper.make_tensor_value_info("speed", T.FLOAT, [1])],
     [helper.make_tensor_value_info("waveform", T.FLOAT, ["n"])],
     [helper.make_tensor("zero", T.INT64, [1], [0]), helper.make_tensor("one", T.INT64, [1], [1]),
      helper.make_tensor("axis1", T.INT64, [1], [1]), helper.make_tensor("flat", T.INT64, [1], [-1])])

def mean_to(name, inp, in_shape, out, out_dims, axes):
    """out = the mean of every value of inp (over axes), repeated to out_dims."""
    save(name,
         [helper.make_node("ReduceMean", [inp], ["m"], axes=axes, keepdims=1),
          helper.make_node("Expand", ["m", "dims"], [out])],
         [helper.make_tensor_value_info(inp, T.FLOAT, in_shape)],
         [helper.make_tensor_value_info(out, T.FLOAT, out_dims)],
         [helper.make_tensor("dims", T.INT64, [len(out_dims)], out_dims)])

# PearlWake: embed audio [1, 12400] -> embedding [1, 96]; hey-pearl window [1, 16, 96] -> score [1];
# fbank audio [1, n] -> feats (80 per frame); voiceprint x [1, frames, 80] -> embedding [1, 192].
# Each answers the mean of its input, so a steady signal of level v scores v and prints a
# vector whose every value is v.
mean_to("embed", "audio", [1, 12400], "embedding", [1, 96], [1])
save("hey-pearl",
     [helper.make_node("ReduceMean", ["window"], ["m"], axes=[1, 2], keepdims=1),
      helper.make_node("Reshape", ["m", "one"], ["score"])],
     [helper.make_tensor_value_info("window", T.FLOAT, [1, 16, 96])],
     [helper.make_tensor_value_info("score", T.FLOAT, [1])],
     [helper.make_tensor("one", T.INT64, [1], [1])])
save("fbank", [helper.make_node("Identity", ["audio"], ["feats"])],
     [helper.make_tensor_value_info("audio", T.FLOAT, [1, "n"])],
     [helper.make_tensor_value_info("feats", T.FLOAT, [1, "n"])])
mean_to("voiceprint", "x", [1, "frames", 80], "embedding", [1, 192], [1, 2])

# PearlHear (Whisper-shaped): encoder input_features [1, 80, 3000] -> hidden [1, 80, 1]; decoder
# input_ids [1, n], encoder_hidden_states, use_cache_branch, past_key_values.0.{decoder,encoder}.
# {key,value} [1, 2, p, 4] -> logits [1, n, 51865] and present.0.* (the past, passed through).
# Each position predicts token 5 after <|notimestamps|> (50363) and <|endoftext|> (50257) after
# anything else, so a clause decodes to token 5 alone (words.json names it "hi").
save("encoder", [helper.make_node("ReduceMean", ["input_features"], ["hidden"], axes=[2], keepdims=1)],
     [helper.make_tensor_value_info("input_features", T.FLOAT, [1, 80, 3000])],
     [helper.make_tensor_value_info("hidden", T.FLOAT, [1, 80, 1])])
parts = ["decoder.key", "decoder.value", "encoder.key", "encoder.value"]
save("decoder",
     [helper.make_node("Equal", ["input_ids", "notimestamps"], ["after"]),
      helper.make_node("Where", ["after", "word", "eot"], ["next"]),
      helper.make_node("OneHot", ["next", "depth", "values"], ["logits"], axis=-1)] +
     [helper.make_node("Identity", ["past_key_values.0." + p], ["present.0." + p]) for p in parts],
     [helper.make_tensor_value_info("input_ids", T.INT64, [1, "n"]),
      helper.make_tensor_value_info("encoder_hidden_states", T.FLOAT, [1, 80, 1]),
      helper.make_tensor_value_info("use_cache_branch", T.BOOL, [1])] +
     [helper.make_tensor_value_info("past_key_values.0." + p, T.FLOAT, [1, 2, "p", 4]) for p in parts],
     [helper.make_tensor_value_info("logits", T.FLOAT, [1, "n", 51865])] +
     [helper.make_tensor_value_info("present.0." + p, T.FLOAT, [1, 2, "p", 4]) for p in parts],
     [helper.make_tensor("notimestamps", T.INT64, [], [50363]), helper.make_tensor("word", T.INT64, [], [5]),
      helper.make_tensor("eot", T.INT64, [], [50257]), helper.make_tensor("depth", T.INT64, [], [51865]),
      helper.make_tensor("values", T.FLOAT, [2], [0.0, 10.0])])
