# Stand-in for the app's face print model sface_int8.onnx, which can't be had: it keeps the model's
# input [1,3,112,112] and output [1,128], and gives the mean of the channels averaged over 14x7 cells.
import sys
from onnx import TensorProto, helper, save

graphe = helper.make_graph(
    [
        helper.make_node("ReduceMean", ["entree"], ["gris"], axes=[1], keepdims=1),
        helper.make_node("AveragePool", ["gris"], ["cases"], kernel_shape=[14, 7], strides=[14, 7]),
        helper.make_node("Reshape", ["cases", "forme"], ["empreinte"]),
    ],
    "empreinte",
    [helper.make_tensor_value_info("entree", TensorProto.FLOAT, [1, 3, 112, 112])],
    [helper.make_tensor_value_info("empreinte", TensorProto.FLOAT, [1, 128])],
    [helper.make_tensor("forme", TensorProto.INT64, [2], [1, 128])],
)
modele = helper.make_model(graphe, opset_imports=[helper.make_opsetid("", 13)],
                           doc_string="Stand-in for sface_int8.onnx: not a face recognition model.")
modele.ir_version = 8
save(modele, sys.argv[1])
