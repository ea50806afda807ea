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
