# Makes tiny-classifier.onnx for the tests (Debian's python3-onnx): input "input" float [N,3,48,48],
# output "logits" float [N,296] = mean of each channel times WEIGHT[c][k].
# WEIGHT[c][k] = ((k * (c + 1)) % 11 - 5) / 10, the same formula the tests use.
import os
import onnx
from onnx import TensorProto, helper

weight = [((k * (c + 1)) % 11 - 5) / 10 for c in range(3) for k in range(296)]
graph = helper.make_graph(
    [
        helper.make_node("GlobalAveragePool", ["input"], ["pooled"]),
        helper.make_node("Flatten", ["pooled"], ["means"]),
        helper.make_node("MatMul", ["means", "weight"], ["logits"]),
    ],
    "tiny-classifier",
    [helper.make_tensor_value_info("input", TensorProto.FLOAT, ["N", 3, 48, 48])],
    [helper.make_tensor_value_info("logits", TensorProto.FLOAT, ["N", 296])],
    [helper.make_tensor("weight", TensorProto.FLOAT, [3, 296], weight)],
)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
onnx.checker.check_model(model)
onnx.save(model, os.path.join(os.path.dirname(os.path.abspath(__file__)), "tiny-classifier.onnx"))
