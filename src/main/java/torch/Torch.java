/*
 * Wraps a TorchScript module, loaded through native calls, as a read-only Java view of its graph.
 * GraphTorch loads the module from a file and keeps the native handle. It builds ValueTorch
 * objects for graph inputs and outputs and TensorTorch objects for constant tensors.
 * NodeTorchIterator then walks the graph's nodes one native handle at a time and builds a
 * NodeTorch for each. ValueTorch copies a value's name, type and contents into Java fields when it
 * is constructed, and for constant tensors it goes back to the owning graph to find the matching
 * TensorTorch. GraphTorch.close passes the handle to the native delete call and clears it, so node
 * iteration belongs before close.
 */
package torch;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class Torch {
    /**
     * Gates the diagnostic prints for missing constant tensors and unsupported value types; it
     * starts false and nothing here sets it.
     */
    private static boolean debug = false;

    private Torch() {
    }

    /**
     * Owns the native graph handle and the Java lists built from it in the constructor; the
     * getters return these lists directly, so a caller that modifies one changes the graph's view.
     */
    public static final class GraphTorch {
        /**
         * Native handle from loadTorchScriptModule; close resets it to 0.
         */
        private long fGraph;
        private List<ValueTorch> fInputs = new ArrayList<ValueTorch>();
        private List<ValueTorch> fConstInputs = new ArrayList<ValueTorch>();
        private List<ValueTorch> fOutputs = new ArrayList<ValueTorch>();
        /**
         * Filled in the order of the native constant-tensor array; getConstTensor pairs this list
         * with fConstInputs by position, so the i-th constant input maps to the i-th tensor.
         */
        private List<TensorTorch> fTensors = new ArrayList<TensorTorch>();

        public GraphTorch(String filename) {

            // A zero handle means the load failed: the constructor throws with a hint, so no
            // graph is handed out with a 0 handle.
            fGraph = TorchScriptModuleJNI.loadTorchScriptModule(filename);
            if (fGraph == 0) {
                throw new IllegalArgumentException("load failed: "
                        + "The file stored at the location given in `filename` must contain a " + "serialized `Module`, exported either via `ScriptModule.save()` in "
                                + "Python or `torch::jit::ExportModule` in C++.");
            }

            long[] inputsArray = TorchScriptModuleJNI.getGraphInputsArray(fGraph);
            // Graph inputs are split only by isConst: constant tensors go to fConstInputs, and
            // everything else, including non-tensor values, goes to fInputs.
            for (long p : inputsArray) {
                ValueTorch vt = new ValueTorch(this, p);
                if (vt.isConst()) {
                    fConstInputs.add(vt);
                } else {
                    fInputs.add(vt);
                }
            }

            long[] outputsArray = TorchScriptModuleJNI.getGraphOutputsArray(fGraph);
            for (long p : outputsArray) {
                fOutputs.add(new ValueTorch(this, p));
            }

            long[] constTensorArray = TorchScriptModuleJNI.getGraphConstTensorArray(fGraph);
            for (long p : constTensorArray) {
                fTensors.add(new TensorTorch(p));
            }


        }

        public NodeTorchIterator getNodeIterator() {
            // The first node is built here and handed to the iterator, which fetches each later
            // node only when next is called.
            long n = TorchScriptModuleJNI.getFirstNode(fGraph);
            NodeTorch firstN = new NodeTorch(this, n);
            return new NodeTorchIterator(this, firstN);
        }

        public List<ValueTorch> getInputsList() {
            return fInputs;
        }

        public List<ValueTorch> getOutputsList() {
            return fOutputs;
        }

        public List<ValueTorch> getConstInputs(String name) {
            return fConstInputs;
        }

        /**
         * Finds v by position in fConstInputs and returns the tensor at the same index. indexOf
         * uses ValueTorch.equals, which compares names, so a ValueTorch built separately for a
         * node input still matches the graph's own object when the names agree. Example: with
         * constant inputs [w, b] and a node value named b, index is 1 and the second tensor is
         * returned; an unknown name gives -1 and null.
         */
        public TensorTorch getConstTensor(ValueTorch v) {
            int index = fConstInputs.indexOf(v);
            if (index < 0 || index >= fConstInputs.size()) {
                if (debug)
                    System.out.println(v.getName() + " is not a constant input!");
                return null;
            }
            return fTensors.get(index);
        }

        public String toString() {
            // Renders as outputs= graph(inputs constInputs), with the two input lists joined
            // without a separator.
            return fOutputs.toString() + "= graph(" + fInputs.toString() + fConstInputs + ")";
        }

        public void close() {
            // Clearing the handle after the native delete means later calls through this graph
            // pass 0 instead of the deleted handle.
            TorchScriptModuleJNI.deleteGraph(fGraph);
            fGraph = 0;
        }

        /**
         * Walks the node chain by asking the native layer for the successor of the node last
         * returned, keeping one node of lookahead in fNextNode.
         */
        public class NodeTorchIterator implements Iterator<NodeTorch> {
            private NodeTorch fNextNode;
            private GraphTorch graph;

            public NodeTorchIterator(GraphTorch g, NodeTorch node) {
                fNextNode = node;
                graph = g;
            }

            @Override
            public boolean hasNext() {
                if (fNextNode != null)
                    return true;
                return false;
            }

            @Override
            public NodeTorch next() {
                // Once the chain is exhausted, next returns null instead of throwing
                // NoSuchElementException, so loops must rely on hasNext or check for null.
                if (fNextNode == null) {
                    return null;
                }
                NodeTorch returnNode = fNextNode;

                // The successor is fetched before the current node is returned; a zero handle
                // marks the end of the chain and makes hasNext false.
                long n = TorchScriptModuleJNI.getNextNode(fNextNode.fNode);
                if (n != 0) {
                    fNextNode = new NodeTorch(graph, n);
                } else {
                    fNextNode = null;
                }
                return returnNode;
            }
        }
    }

    /**
     * Snapshot of one graph node taken at construction: its op type and its inputs and outputs,
     * each wrapped in a newly built ValueTorch tied to the owning graph.
     */
    public static final class NodeTorch {
        private long fNode;
        private List<ValueTorch> fInputs = new ArrayList<ValueTorch>();
        private List<ValueTorch> fConstInputs = new ArrayList<ValueTorch>();
        private List<ValueTorch> fAttributes = new ArrayList<ValueTorch>();
        private List<ValueTorch> fOutputs = new ArrayList<ValueTorch>();
        /**
         * Every input in native order, whatever its classification, for callers that need argument
         * positions.
         */
        private List<ValueTorch> fAllInputs = new ArrayList<ValueTorch>();
        private String op_type;
        private GraphTorch fGraph;

        public NodeTorch(GraphTorch graph, long node) {
            fGraph = graph;
            fNode = node;

            op_type = TorchScriptModuleJNI.getOpTypeForNode(node);
            long[] inputsArray = TorchScriptModuleJNI.getNodeInputsArray(node);
            // Tensor inputs are split into constant and non-constant, and any other type becomes
            // an attribute. Example: inputs (tensor x, constant tensor w, int 1) give fInputs [x],
            // fConstInputs [w], fAttributes [1] and fAllInputs [x, w, 1].
            for (long p : inputsArray) {
                ValueTorch vt = new ValueTorch(fGraph, p);
                if (vt.getType() == ValueTorch.ValueType.TensorType) {
                    if (vt.isConst()) {
                        fConstInputs.add(vt);
                    } else {
                        fInputs.add(vt);
                    }

                } else {
                    fAttributes.add(vt);
                }
                fAllInputs.add(vt);
            }

            long[] outputsArray = TorchScriptModuleJNI.getNodeOutputsArray(node);
            for (long p : outputsArray) {
                fOutputs.add(new ValueTorch(fGraph, p));
            }
        }

        public List<ValueTorch> getInputList() {
            return fInputs; //contains the inputs without consts
        }

        public List<ValueTorch> getAllInputList() {
            return fAllInputs;
        }

        public List<ValueTorch> getConstInputList() {
            return fConstInputs;
        }

        public int getInputCount() {
            // Counts only tensor inputs and leaves out attributes, so for the example above this
            // is 2 while fAllInputs holds 3.
            return fInputs.size() + fConstInputs.size();
        }

        public String getOpType() {
            return op_type;
        }

        public List<ValueTorch> getOutputList() {
            return fOutputs;
        }

        public int getOutputCount() {
            return fOutputs.size();
        }

        public List<ValueTorch> getAttributesList() {
            return fAttributes;
        }

        public String toString() {
            // Lists non-constant inputs, then constant inputs and attributes, with the last two
            // joined without a separator.
            return fOutputs.toString() + "= " + op_type + "(" + fInputs.toString() + ", " + fConstInputs.toString() + fAttributes.toString() + ")";
        }

        public int getAttributesCount() {
            return fAttributes.size();
        }


    }

    /**
     * Copies a constant tensor's shape, element type and raw bytes out of the native layer once,
     * in the constructor.
     */
    public static final class TensorTorch {
        private long fTensor;
        private int fDims[];
        private ScalarType fScalarType;
        private ByteBuffer fBuffer;
        /**
         * Out-parameter that getTensorBitstream writes three ints into; by the getters, index 0 is
         * the total byte count, 1 the item size and 2 the item length, so it must have length 3.
         */
        private int[] fDes = new int[3];

        public TensorTorch(long tensor) {
            fTensor = tensor;
            fDims = TorchScriptModuleJNI.getDimListForConstTensor(tensor);
            int stype = TorchScriptModuleJNI.getScalarTypeForConstTensor(fTensor);
            fBuffer = TorchScriptModuleJNI.getTensorBitstream(fTensor, fDes);
            // An unrecognized native scalar code gives null here, so getDataType can return null.
            fScalarType = ScalarType.forNumber(stype);
        }

        public int[] getDimsList() {
            return fDims;
        }

        public int getDimsCount() {
            return fDims.length;
        }

        public int getItemSize() {
            return fDes[1];
        }

        public int getItemLen() {
            return fDes[2];
        }

        public int getNbytes() {
            return fDes[0];
        }

        public ScalarType getDataType() {
            return fScalarType;
        }

        public ByteBuffer getRawData() {
            return fBuffer;
        }

        /**
         * Maps the integer scalar codes from getScalarTypeForConstTensor to names; getNumber and
         * forNumber convert in each direction.
         */
        public enum ScalarType {
            Byte(0),
            Char(1),
            Short(2),
            Int(3),
            Long(4),
            Half(5),
            Float(6),
            Double(7),
            ComplexHalf(8),
            ComplexFloat(9),
            ComplexDouble(10),
            Bool(11),
            BFloat16(12),
            Undefined(13);
            private final int value;

            private ScalarType(int value) {
                this.value = value;
            }

            public final int getNumber() {
                return this.value;
            }

            /**
             * Any code outside 0 to 13 returns null instead of throwing.
             */
            public static ScalarType forNumber(int value) {
                switch (value) {
                    case 0:
                        return Byte;
                    case 1:
                        return Char;
                    case 2:
                        return Short;
                    case 3:
                        return Int;
                    case 4:
                        return Long;
                    case 5:
                        return Half;
                    case 6:
                        return Float;
                    case 7:
                        return Double;
                    case 8:
                        return ComplexHalf;
                    case 9:
                        return ComplexFloat;
                    case 10:
                        return ComplexDouble;
                    case 11:
                        return Bool;
                    case 12:
                        return BFloat16;
                    case 13:
                        return Undefined;
                    default:
                        return null;
                }
            }
        }

    }

    /**
     * Java copy of one graph value: its name, its type and, depending on that type, a scalar, an
     * int or float array, a string or a constant-tensor flag. Only the field that matches the type
     * is filled, and the rest keep Java defaults (0, false or null).
     */
    public static final class ValueTorch {
        private ValueType fType;
        private ValueType fElementType;
        private String fName;
        private boolean IsConstTensor = false;
        private boolean IsList = false;
        private float[] fFloatsArray;
        private int[] fIntsArray;
        private int fInt;
        private float fFloat;
        private boolean fBool;
        private String fString;
        private GraphTorch fGraph;
        private TensorTorch fTensor;

        /**
         * Reads the type and name first, then branches on the type to fetch exactly one kind of
         * content from the native value handle.
         */
        public ValueTorch(GraphTorch graph, long value) {
            fGraph = graph;
            int type = TorchScriptModuleJNI.getTypeForValueObject(value);
            fName = TorchScriptModuleJNI.getNameForValueObject(value);
            fType = ValueType.forNumber(type);
            if (fType == ValueType.TensorType) {
                IsConstTensor = TorchScriptModuleJNI.isConstTensorType(value);
            } else if (fType == ValueType.ListType || fType == ValueType.TupleType) {
                // Lists and tuples share this branch and both set IsList. Only float or int
                // elements are copied, so a list of any other element type leaves both arrays null
                // and getElementCount returns 0.
                IsList = true;
                fElementType = ValueType.forNumber(TorchScriptModuleJNI.getElementTypeForValueObject(value));
                if (fElementType == ValueType.FloatType) {
                    fFloatsArray = TorchScriptModuleJNI.getFloatsArrayForValueObject(value);
                } else if (fElementType == ValueType.IntType) {
                    fIntsArray = TorchScriptModuleJNI.getIntsArrayForValueObject(value);
                }
            } else if (fType == ValueType.IntType) {
                fInt = TorchScriptModuleJNI.getIntForValueObject(value);
            } else if (fType == ValueType.FloatType) {
                fFloat = TorchScriptModuleJNI.getFloatForValueObject(value);
            } else if (fType == ValueType.BoolType) {
                fBool = TorchScriptModuleJNI.getBoolForValueObject(value);
            } else if (fType == ValueType.StringType) {
                fString = TorchScriptModuleJNI.getStringForValueObject(value);
            } else if (fType == ValueType.DeviceObjType) {
                // A device value keeps no content and is reported as NoneType, so getType never
                // returns DeviceObjType.
                fType = ValueType.NoneType;
            } else {
                // Any other type keeps its type but holds no content; the message prints only when
                // debug is on.
                if (debug)
                    System.out.println("not supports the type of " + fName + ":" + fType);
            }
        }

        public ValueType getType() {
            return fType;
        }

        public boolean isConst() {
            return IsConstTensor;
        }

        public boolean isList() {
            return IsList;
        }

        public ValueType getElementType() {
            if (!IsList) {
                return null;
            }
            return fElementType;
        }

        /**
         * Returns the length of whichever array was filled: 0 for non-lists and for lists whose
         * elements were neither float nor int.
         */
        public int getElementCount() {

            if (!IsList) {
                return 0;
            }
            if (fFloatsArray != null) {
                return fFloatsArray.length;

            } else if (fIntsArray != null) {
                return fIntsArray.length;
            }
            return 0;
        }

        public String getName() {
            return fName;
        }

        /**
         * Does no type check: on a value without an int array this throws NullPointerException,
         * and an index outside the array throws ArrayIndexOutOfBoundsException; getFloats behaves
         * the same way for floats.
         */
        public int getInts(int i) {
            return fIntsArray[i];
        }

        public float getFloats(int i) {
            return fFloatsArray[i];
        }

        /**
         * The scalar getters return the stored field whatever the type, so asking for the wrong
         * kind gives the default 0, 0.0, false or null.
         */
        public int getInt() {
            return fInt;
        }

        public float getFloat() {
            return fFloat;
        }

        public String getString() {
            return fString;
        }

        public boolean getBool() {
            return fBool;
        }

        /**
         * Looks the tensor up through the owning graph on every call, matching by name through
         * getConstTensor, and keeps the result in fTensor; non-constant values get null.
         */
        public TensorTorch getTensor() {
            if (IsConstTensor) {
                fTensor = fGraph.getConstTensor(this);
                return fTensor;
            }
            return null;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality depends only on the name, which lets GraphTorch.getConstTensor match
            // separately built objects for the same value.
            if (obj instanceof ValueTorch && ((ValueTorch) obj).getName().equals(fName)) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            String ts = "";
            String ret = "";
            // Builds name, type label and value; types not handled here, tuples among them, show
            // an empty type label and an empty value.
            switch (fType) {
                case TensorType:
                    if (IsConstTensor)
                        ts = "constTensor";
                    else
                        ts = "tensor";
                    break;
                case ListType:
                    ts = "list";
                    if (fFloatsArray != null)
                        ret = Arrays.toString(fFloatsArray);
                    else
                        ret = Arrays.toString(fIntsArray);
                    break;
                case FloatType:
                    ts = "float";
                    ret = fFloat + "";
                    break;
                case IntType:
                    ts = "int";
                    ret = fInt + "";
                    break;
                case StringType:
                    ts = "string";
                    ret = fString;
                    break;
                case BoolType:
                    ts = "bool";
                    ret = fBool + "";
                    break;
            }
            return "name:" + fName + "; " + "type:" + ts + "; " + "value:" + ret;
        }

        /**
         * Maps the integer codes from getTypeForValueObject and getElementTypeForValueObject to
         * names, converted with forNumber.
         */
        public enum ValueType {
            AnyType(0),
            TensorType(1),
            TupleType(2),
            ListType(3),
            DictType(4),
            NumberType(5),
            FloatType(6),
            FutureType(7),
            RRefType(8),
            IntType(9),
            NoneType(10),
            StringType(11),
            GeneratorType(12),
            BoolType(13),
            OptionalType(14),
            VarType(15),
            DeviceObjType(16),
            FunctionType(17),
            ClassType(18),
            PyObjectType(19),
            CapsuleType(20),
            InterfaceType(21),
            QSchemeType(22),
            LayoutType(23),
            ScalarTypeType(24),
            AnyListType(25),
            AnyTupleType(26),
            AnyClassType(27)
            ;
            private final int value;

            private ValueType(int value) {
                this.value = value;
            }

            public final int getNumber() {
                return this.value;
            }

            /**
             * Codes outside 0 to 27 return null, and the ValueTorch constructor stores that null
             * as the type unchanged.
             */
            public static ValueType forNumber(int value) {
                switch (value) {
                    case 0:
                        return AnyType;
                    case 1:
                        return TensorType;
                    case 2:
                        return TupleType;
                    case 3:
                        return ListType;
                    case 4:
                        return DictType;
                    case 5:
                        return NumberType;
                    case 6:
                        return FloatType;
                    case 7:
                        return FutureType;
                    case 8:
                        return RRefType;
                    case 9:
                        return IntType;
                    case 10:
                        return NoneType;
                    case 11:
                        return StringType;
                    case 12:
                        return GeneratorType;
                    case 13:
                        return BoolType;
                    case 14:
                        return OptionalType;
                    case 15:
                        return VarType;
                    case 16:
                        return DeviceObjType;
                    case 17:
                        return FunctionType;
                    case 18:
                        return ClassType;
                    case 19:
                        return PyObjectType;
                    case 20:
                        return CapsuleType;
                    case 21:
                        return InterfaceType;
                    case 22:
                        return QSchemeType;
                    case 23:
                        return LayoutType;
                    case 24:
                        return ScalarTypeType;
                    case 25:
                        return AnyListType;
                    case 26:
                        return AnyTupleType;
                    case 27:
                        return AnyClassType;
                    default:
                        return null;
                }
            }
        }
    }

}
