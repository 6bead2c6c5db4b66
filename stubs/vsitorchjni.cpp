/*
 * Stand-in for the native wrapper library libvsitorchjni.so, which this project does not have: it
 * implements the native methods of torch.TorchScriptModuleJNI and hands the work on to libtorch.
 * A graph handle points to a LoweredGraph, which owns the frozen module, its inlined forward graph
 * with the parameters lifted to inputs, and the lifted tensors; node and value handles point into
 * that graph and tensor handles into those tensors. Every function given a 0 handle answers 0,
 * false, null or an empty array.
 */
#include <jni.h>

#include <cstring>
#include <unordered_map>

#include <torch/csrc/jit/passes/freeze_module.h>
#include <torch/csrc/jit/passes/inliner.h>
#include <torch/csrc/jit/runtime/graph_iterator.h>
#include <torch/script.h>

using namespace torch::jit;

namespace {

struct LoweredGraph {
	Module module;
	std::shared_ptr<Graph> graph;
	std::vector<at::Tensor> tensors;
};

// Set on the graph's param node: how many inputs stand before the lifted ones.
const c10::Symbol kOwnInputs = c10::Symbol::attr("own_inputs");

// The names of ValueTorch.ValueType and TensorTorch.ScalarType, in the order of their codes.
const char *const kValueTypes[] = {"AnyType", "TensorType", "TupleType", "ListType", "DictType",
		"NumberType", "FloatType", "FutureType", "RRefType", "IntType", "NoneType", "StringType",
		"GeneratorType", "BoolType", "OptionalType", "VarType", "DeviceObjType", "FunctionType",
		"ClassType", "PyObjectType", "CapsuleType", "InterfaceType", "QSchemeType", "LayoutType",
		"ScalarTypeType", "AnyListType", "AnyTupleType", "AnyClassType"};
const char *const kScalarTypes[] = {"Byte", "Char", "Short", "Int", "Long", "Half", "Float",
		"Double", "ComplexHalf", "ComplexFloat", "ComplexDouble", "Bool", "BFloat16", "Undefined"};

template <size_t N>
jint codeOf(const char *const (&names)[N], const std::string &name, jint otherwise) {
	for (size_t i = 0; i < N; i++) {
		if (name == names[i])
			return i;
	}
	return otherwise;
}

jint valueTypeCode(const c10::TypePtr &type) {
	return codeOf(kValueTypes, c10::typeKindToString(type->kind()), 0);
}

LoweredGraph *asGraph(jlong handle) {
	return reinterpret_cast<LoweredGraph *>(handle);
}

Node *asNode(jlong handle) {
	return reinterpret_cast<Node *>(handle);
}

Value *asValue(jlong handle) {
	return reinterpret_cast<Value *>(handle);
}

at::Tensor *asTensor(jlong handle) {
	return reinterpret_cast<at::Tensor *>(handle);
}

jlongArray toJava(JNIEnv *env, const std::vector<jlong> &handles) {
	jlongArray array = env->NewLongArray(handles.size());
	env->SetLongArrayRegion(array, 0, handles.size(), handles.data());
	return array;
}

jlongArray valueHandles(JNIEnv *env, at::ArrayRef<Value *> values) {
	std::vector<jlong> handles;
	for (Value *v : values)
		handles.push_back(reinterpret_cast<jlong>(v));
	return toJava(env, handles);
}

c10::optional<c10::IValue> constantOf(jlong value) {
	return value ? toIValue(asValue(value)) : c10::nullopt;
}

// The elements of a constant list or tuple; none for any other value.
c10::optional<std::vector<c10::IValue>> constantElements(jlong value) {
	c10::optional<c10::IValue> constant = constantOf(value);
	if (constant && constant->isList())
		return constant->toListRef().vec();
	if (constant && constant->isTuple())
		return constant->toTupleRef().elements().vec();
	return c10::nullopt;
}

/*
 * Loads the module, freezes it keeping its parameters and inlines a copy of its forward graph.
 * Then each value read from self by prim::GetAttr is lifted: a tensor becomes a graph input after
 * the forward's own (one per tensor), any other value a constant, and self goes.
 */
LoweredGraph *lower(const std::string &filename) {
	std::unique_ptr<LoweredGraph> lowered(new LoweredGraph());
	Module module = load(filename);
	module.eval();
	lowered->module = freeze_module(module, {}, true, true);
	std::shared_ptr<Graph> graph = lowered->module.get_method("forward").graph()->copy();
	Inline(*graph);
	graph->param_node()->i_(kOwnInputs, graph->inputs().size() - 1);

	std::unordered_map<Value *, c10::IValue> objects{{graph->inputs()[0], lowered->module._ivalue()}};
	std::unordered_map<c10::TensorImpl *, Value *> lifted;
	std::vector<Node *> reads;
	DepthFirstGraphNodeIterator it(graph);
	for (Node *node = it.next(); node; node = it.next()) {
		if (node->kind() != prim::GetAttr || !objects.count(node->input()))
			continue;
		c10::IValue attr = objects[node->input()].toObject()->getAttr(node->s(attr::name));
		Value *read = node->output();
		if (attr.isObject()) {
			objects[read] = attr;
		} else if (attr.isTensor()) {
			Value *&input = lifted[attr.toTensor().unsafeGetTensorImpl()];
			if (!input) {
				input = graph->addInput()->copyMetadata(read);
				lowered->tensors.push_back(attr.toTensor());
			}
			read->replaceAllUsesWith(input);
		} else {
			WithInsertPoint point(node);
			read->replaceAllUsesWith(graph->insertConstant(attr));
		}
		reads.push_back(node);
	}
	for (auto node = reads.rbegin(); node != reads.rend(); ++node)
		(*node)->destroy();
	graph->eraseInput(0);
	lowered->graph = graph;
	return lowered.release();
}

} // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_torch_TorchScriptModuleJNI_loadTorchScriptModule(JNIEnv *env, jclass, jstring filename) {
	const char *chars = env->GetStringUTFChars(filename, nullptr);
	std::string name(chars);
	env->ReleaseStringUTFChars(filename, chars);
	try {
		return reinterpret_cast<jlong>(lower(name));
	} catch (const std::exception &) {
		return 0;
	}
}

JNIEXPORT jlongArray JNICALL Java_torch_TorchScriptModuleJNI_getGraphInputsArray(JNIEnv *env, jclass, jlong graph) {
	return graph ? valueHandles(env, asGraph(graph)->graph->inputs()) : toJava(env, {});
}

JNIEXPORT jlongArray JNICALL Java_torch_TorchScriptModuleJNI_getGraphOutputsArray(JNIEnv *env, jclass, jlong graph) {
	return graph ? valueHandles(env, asGraph(graph)->graph->outputs()) : toJava(env, {});
}

JNIEXPORT jlongArray JNICALL Java_torch_TorchScriptModuleJNI_getGraphConstTensorArray(JNIEnv *env, jclass, jlong graph) {
	std::vector<jlong> handles;
	if (graph) {
		for (at::Tensor &tensor : asGraph(graph)->tensors)
			handles.push_back(reinterpret_cast<jlong>(&tensor));
	}
	return toJava(env, handles);
}

JNIEXPORT jlong JNICALL Java_torch_TorchScriptModuleJNI_getFirstNode(JNIEnv *, jclass, jlong graph) {
	if (!graph)
		return 0;
	graph_node_list nodes = asGraph(graph)->graph->nodes();
	return nodes.begin() == nodes.end() ? 0 : reinterpret_cast<jlong>(*nodes.begin());
}

JNIEXPORT jstring JNICALL Java_torch_TorchScriptModuleJNI_getOpTypeForNode(JNIEnv *env, jclass, jlong node) {
	return node ? env->NewStringUTF(asNode(node)->kind().toQualString()) : nullptr;
}

JNIEXPORT jlongArray JNICALL Java_torch_TorchScriptModuleJNI_getNodeInputsArray(JNIEnv *env, jclass, jlong node) {
	return node ? valueHandles(env, asNode(node)->inputs()) : toJava(env, {});
}

JNIEXPORT jlongArray JNICALL Java_torch_TorchScriptModuleJNI_getNodeOutputsArray(JNIEnv *env, jclass, jlong node) {
	return node ? valueHandles(env, asNode(node)->outputs()) : toJava(env, {});
}

JNIEXPORT jlong JNICALL Java_torch_TorchScriptModuleJNI_getNextNode(JNIEnv *, jclass, jlong node) {
	Node *next = node ? asNode(node)->next() : nullptr;
	return !next || next->kind() == prim::Return ? 0 : reinterpret_cast<jlong>(next);
}

JNIEXPORT jstring JNICALL Java_torch_TorchScriptModuleJNI_getNameForValueObject(JNIEnv *env, jclass, jlong value) {
	return value ? env->NewStringUTF(asValue(value)->debugName().c_str()) : nullptr;
}

JNIEXPORT jint JNICALL Java_torch_TorchScriptModuleJNI_getTypeForValueObject(JNIEnv *, jclass, jlong value) {
	return value ? valueTypeCode(asValue(value)->type()) : 0;
}

JNIEXPORT jboolean JNICALL Java_torch_TorchScriptModuleJNI_isConstTensorType(JNIEnv *, jclass, jlong value) {
	if (!value || asValue(value)->type()->kind() != c10::TypeKind::TensorType)
		return false;
	Node *node = asValue(value)->node();
	return node->kind() == prim::Constant
			|| (node->hasAttribute(kOwnInputs) && asValue(value)->offset() >= (size_t) node->i(kOwnInputs));
}

JNIEXPORT jint JNICALL Java_torch_TorchScriptModuleJNI_getElementTypeForValueObject(JNIEnv *, jclass, jlong value) {
	if (!value)
		return 0;
	c10::TypePtr type = asValue(value)->type();
	c10::ArrayRef<c10::TypePtr> elements = type->containedTypes();
	if ((type->kind() != c10::TypeKind::ListType && type->kind() != c10::TypeKind::TupleType) || elements.empty())
		return 0;
	for (const c10::TypePtr &element : elements) {
		if (element->kind() != elements[0]->kind())
			return 0;
	}
	return valueTypeCode(elements[0]);
}

JNIEXPORT jfloatArray JNICALL Java_torch_TorchScriptModuleJNI_getFloatsArrayForValueObject(JNIEnv *env, jclass, jlong value) {
	c10::optional<std::vector<c10::IValue>> elements = constantElements(value);
	if (!elements)
		return nullptr;
	std::vector<jfloat> floats;
	for (const c10::IValue &element : *elements)
		floats.push_back(element.isDouble() ? element.toDouble() : 0);
	jfloatArray array = env->NewFloatArray(floats.size());
	env->SetFloatArrayRegion(array, 0, floats.size(), floats.data());
	return array;
}

JNIEXPORT jintArray JNICALL Java_torch_TorchScriptModuleJNI_getIntsArrayForValueObject(JNIEnv *env, jclass, jlong value) {
	c10::optional<std::vector<c10::IValue>> elements = constantElements(value);
	if (!elements)
		return nullptr;
	std::vector<jint> ints;
	for (const c10::IValue &element : *elements)
		ints.push_back(element.isInt() ? element.toInt() : 0);
	jintArray array = env->NewIntArray(ints.size());
	env->SetIntArrayRegion(array, 0, ints.size(), ints.data());
	return array;
}

JNIEXPORT jint JNICALL Java_torch_TorchScriptModuleJNI_getIntForValueObject(JNIEnv *, jclass, jlong value) {
	c10::optional<c10::IValue> constant = constantOf(value);
	return constant && constant->isInt() ? constant->toInt() : 0;
}

JNIEXPORT jfloat JNICALL Java_torch_TorchScriptModuleJNI_getFloatForValueObject(JNIEnv *, jclass, jlong value) {
	c10::optional<c10::IValue> constant = constantOf(value);
	return constant && constant->isDouble() ? constant->toDouble() : 0;
}

JNIEXPORT jboolean JNICALL Java_torch_TorchScriptModuleJNI_getBoolForValueObject(JNIEnv *, jclass, jlong value) {
	c10::optional<c10::IValue> constant = constantOf(value);
	return constant && constant->isBool() && constant->toBool();
}

JNIEXPORT jstring JNICALL Java_torch_TorchScriptModuleJNI_getStringForValueObject(JNIEnv *env, jclass, jlong value) {
	c10::optional<c10::IValue> constant = constantOf(value);
	return constant && constant->isString() ? env->NewStringUTF(constant->toStringRef().c_str()) : nullptr;
}

JNIEXPORT jintArray JNICALL Java_torch_TorchScriptModuleJNI_getDimListForConstTensor(JNIEnv *env, jclass, jlong tensor) {
	std::vector<jint> dims;
	if (tensor) {
		for (int64_t size : asTensor(tensor)->sizes())
			dims.push_back(size);
	}
	jintArray array = env->NewIntArray(dims.size());
	env->SetIntArrayRegion(array, 0, dims.size(), dims.data());
	return array;
}

JNIEXPORT jint JNICALL Java_torch_TorchScriptModuleJNI_getScalarTypeForConstTensor(JNIEnv *, jclass, jlong tensor) {
	return tensor ? codeOf(kScalarTypes, c10::toString(asTensor(tensor)->scalar_type()), 13) : 0;
}

// Copies the tensor's contiguous bytes into a new direct buffer that Java owns, and writes the
// byte count, item size and item count into des.
JNIEXPORT jobject JNICALL Java_torch_TorchScriptModuleJNI_getTensorBitstream(JNIEnv *env, jclass, jlong tensor, jintArray des) {
	if (!tensor)
		return nullptr;
	at::Tensor contiguous = asTensor(tensor)->contiguous();
	jint sizes[] = {(jint) contiguous.nbytes(), (jint) contiguous.element_size(), (jint) contiguous.numel()};
	env->SetIntArrayRegion(des, 0, 3, sizes);
	jclass buffers = env->FindClass("java/nio/ByteBuffer");
	jmethodID allocate = env->GetStaticMethodID(buffers, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
	jobject buffer = env->CallStaticObjectMethod(buffers, allocate, sizes[0]);
	std::memcpy(env->GetDirectBufferAddress(buffer), contiguous.data_ptr(), sizes[0]);
	return buffer;
}

JNIEXPORT jint JNICALL Java_torch_TorchScriptModuleJNI_deleteGraph(JNIEnv *, jclass, jlong graph) {
	delete asGraph(graph);
	return 0;
}

} // extern "C"
