/*
 * Runs the library's jobs on the native stand-in, over the modules that
 * src/test/python/make_modules.py saved in target/modules: one test a job, then the rules they
 * rest on.
 */
package torch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class TorchTest {
    private static final String TRACED = "target/modules/traced.pt";
    private static final String SCRIPTED = "target/modules/scripted.pt";

    /**
     * JUnit 4 makes a new instance for each test method, so this list only ever holds the graphs
     * of the running test.
     */
    private final List<Torch.GraphTorch> graphs = new ArrayList<Torch.GraphTorch>();

    @BeforeClass
    public static void openNativeLayer() {
        // A failed assertion here fails the whole class before any test runs, since every test
        // needs the native layer open.
        assertTrue(TorchScriptModuleJNI.open());
    }

    @After
    public void closeGraphs() {
        // Only graphs added through load are closed here; closeReleasesTheGraph builds and closes
        // its own graph so it is not closed twice.
        for (Torch.GraphTorch graph : graphs) {
            graph.close();
        }
    }

    private Torch.GraphTorch load(String file) {
        // The graph is registered only after the constructor returns, so a file that fails to load
        // leaves nothing to close.
        Torch.GraphTorch graph = new Torch.GraphTorch(file);
        graphs.add(graph);
        return graph;
    }

    /**
     * Calls getNodeIterator anew on each call and drains it, so repeated calls walk the nodes
     * again from the first one.
     */
    private static List<Torch.NodeTorch> nodes(Torch.GraphTorch graph) {
        List<Torch.NodeTorch> nodes = new ArrayList<Torch.NodeTorch>();
        Torch.GraphTorch.NodeTorchIterator it = graph.getNodeIterator();
        while (it.hasNext()) {
            nodes.add(it.next());
        }
        return nodes;
    }

    /**
     * Matches the op type exactly and returns the first hit; a missing op fails the test with a
     * message such as "no aten::div".
     */
    private static Torch.NodeTorch node(Torch.GraphTorch graph, String opType) {
        for (Torch.NodeTorch node : nodes(graph)) {
            if (node.getOpType().equals(opType)) {
                return node;
            }
        }
        throw new AssertionError("no " + opType);
    }

    @Test
    public void openFailsWithoutTheLibraryFolder() throws Exception {
        // Launches the example as a single-file source program in a child JVM that uses the same
        // java binary; merging stderr into stdout lets the test see the link error text.
        ProcessBuilder example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                "target/classes", "examples/DumpGraph.java", TRACED).redirectErrorStream(true);
        // Pointing the library folder at a path that does not exist makes open fail in the child.
        example.environment().put("VIVANTE_VIP_HOME", "/nonexistent");
        Process process = example.start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        // Exit status 0 together with both texts means the failure is reported and main returns,
        // rather than an exception escaping main.
        assertEquals(0, process.waitFor());
        assertTrue(output, output.contains("UnsatisfiedLinkError"));
        assertTrue(output, output.contains("Cannot open the native library"));
    }

    @Test
    public void loadsAModuleAndRefusesAnyOtherFile() {
        assertFalse(load(TRACED).getInputsList().isEmpty());

        try {
            // pom.xml exists but is not a module, so the constructor is expected to throw
            // IllegalArgumentException whose message starts with "load failed" and carries the
            // loader's own text.
            load("pom.xml");
            fail("a file that is not a module gave a graph");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("load failed"));
            assertTrue(e.getMessage().contains("serialized `Module`"));
        }
    }

    @Test
    public void readsTheSignatureWithInputsSplitByConstness() {
        Torch.GraphTorch graph = load(SCRIPTED);
        List<Torch.ValueTorch> inputs = graph.getInputsList();
        assertEquals(2, inputs.size());
        assertEquals(Torch.ValueTorch.ValueType.TensorType, inputs.get(0).getType());
        assertEquals(Torch.ValueTorch.ValueType.BoolType, inputs.get(1).getType());
        // Constant inputs are kept apart from the two signature inputs, and every one of them
        // reports isConst.
        assertEquals(2, graph.getConstInputs(null).size());
        for (Torch.ValueTorch input : graph.getConstInputs(null)) {
            assertTrue(input.isConst());
        }
        assertEquals(1, graph.getOutputsList().size());
        assertEquals(Torch.ValueTorch.ValueType.TupleType, graph.getOutputsList().get(0).getType());
        assertEquals(Torch.ValueTorch.ValueType.TensorType, graph.getOutputsList().get(0).getElementType());
        // The expected text is the outputs list, then "= graph(", then the inputs list directly
        // followed by the constant inputs list, then ")".
        assertEquals(graph.getOutputsList() + "= graph(" + inputs + graph.getConstInputs(null) + ")", graph.toString());
    }

    @Test
    public void walksTheTopLevelNodesToTheEnd() {
        Torch.GraphTorch graph = load(SCRIPTED);
        Torch.NodeTorch conv = node(graph, "aten::conv2d");
        assertEquals(graph.getInputsList().get(0), conv.getInputList().get(0));
        assertEquals(1, conv.getConstInputList().size());
        assertEquals(5, conv.getAttributesCount());
        // The argument counts add up as 2 inputs plus 5 attributes giving the 7 arguments of
        // getAllInputList, whose first entry is graph input 0.
        assertEquals(2, conv.getInputCount());
        assertEquals(7, conv.getAllInputList().size());
        assertEquals(graph.getInputsList().get(0), conv.getAllInputList().get(0));
        assertEquals(1, conv.getOutputCount());
        assertTrue(conv.toString().contains("= aten::conv2d([name:"));

        // The multiplication inside the if stays out of the walk; the last node builds the output.
        int muls = 0;
        for (Torch.NodeTorch node : nodes(graph)) {
            muls += node.getOpType().equals("aten::mul") ? 1 : 0;
        }
        assertEquals(1, muls);
        // Keeps the last node of a full walk; its outputs must equal the graph outputs.
        Torch.GraphTorch.NodeTorchIterator it = graph.getNodeIterator();
        Torch.NodeTorch last = null;
        while (it.hasNext()) {
            last = it.next();
        }
        assertEquals(graph.getOutputsList(), last.getOutputList());
        // An exhausted iterator is expected to return null instead of throwing.
        assertNull(it.next());
    }

    @Test
    public void readsConstantValues() {
        Torch.GraphTorch graph = load(TRACED);
        Torch.NodeTorch conv = node(graph, "aten::_convolution");
        // The traced convolution takes all of its arguments positionally: index 2 is None, index 3
        // is a list of two ints whose second is 2, index 6 is false, index 8 is 1 and index 12 is
        // true.
        List<Torch.ValueTorch> args = conv.getAllInputList();
        assertEquals(Torch.ValueTorch.ValueType.NoneType, args.get(2).getType());
        assertEquals(Torch.ValueTorch.ValueType.IntType, args.get(3).getElementType());
        assertEquals(2, args.get(3).getElementCount());
        assertEquals(2, args.get(3).getInts(1));
        assertFalse(args.get(6).getBool());
        assertEquals(1, args.get(8).getInt());
        assertTrue(args.get(12).getBool());
        assertEquals("name:" + args.get(8).getName() + "; type:int; value:1", args.get(8).toString());

        // The second attribute is a float list; a delta of 0 demands exactly 2.0.
        Torch.ValueTorch scales = node(graph, "aten::upsample_nearest2d").getAttributesList().get(1);
        assertEquals(Torch.ValueTorch.ValueType.FloatType, scales.getElementType());
        assertEquals(2.0f, scales.getFloats(0), 0);

        Torch.NodeTorch div = node(graph, "aten::div");
        assertTrue(div.getConstInputList().get(0).isConst());
        Torch.ValueTorch mode = div.getAttributesList().get(0);
        assertEquals("floor", mode.getString());
        assertEquals("name:" + mode.getName() + "; type:string; value:floor", mode.toString());

        // The scripted module is loaded again as a separate graph, which is also closed after the
        // test.
        Torch.ValueTorch device = node(load(SCRIPTED), "prim::device").getOutputList().get(0);
        assertEquals(Torch.ValueTorch.ValueType.NoneType, device.getType());
    }

    @Test
    public void readsTheParameterTensors() {
        Torch.GraphTorch graph = load(TRACED);
        Torch.ValueTorch weight = node(graph, "aten::_convolution").getConstInputList().get(0);
        Torch.TensorTorch tensor = weight.getTensor();
        // assertSame requires that both lookups hand back the very same tensor object, not an
        // equal copy.
        assertSame(graph.getConstTensor(weight), tensor);
        // A 4x3x3x3 shape gives 4*3*3*3 = 108 items; at 4 bytes an item that would make getNbytes
        // 432.
        assertArrayEquals(new int[] {4, 3, 3, 3}, tensor.getDimsList());
        assertEquals(Torch.TensorTorch.ScalarType.Float, tensor.getDataType());
        assertEquals(108, tensor.getItemLen());
        assertEquals(tensor.getItemSize() * tensor.getItemLen(), tensor.getNbytes());
        // The raw bytes are read as floats in native order, and the last of the 108 values is
        // expected to be 107.
        FloatBuffer data = tensor.getRawData().order(ByteOrder.nativeOrder()).asFloatBuffer();
        assertEquals(107f, data.get(107), 0);

        // The tensor behind view's constant input holds longs, so each item takes 8 bytes.
        Torch.TensorTorch steps = node(graph, "aten::view").getConstInputList().get(0).getTensor();
        assertEquals(Torch.TensorTorch.ScalarType.Long, steps.getDataType());
        assertEquals(8, steps.getItemSize());

        Torch.ValueTorch input = graph.getInputsList().get(0);
        // A graph input is not a constant, so neither getTensor nor getConstTensor finds a tensor
        // for it.
        assertNull(input.getTensor());
        assertNull(graph.getConstTensor(input));
        // forNumber returns null for a code that matches no constant.
        assertNull(Torch.TensorTorch.ScalarType.forNumber(14));
        assertNull(Torch.ValueTorch.ValueType.forNumber(28));
    }

    @Test
    public void closeReleasesTheGraph() {
        // The graph is built directly rather than through load, because the test closes it itself.
        Torch.GraphTorch graph = new Torch.GraphTorch(TRACED);
        Torch.TensorTorch weight = node(graph, "aten::_convolution").getConstInputList().get(0).getTensor();
        graph.close();
        // After close the iterator still yields a node, but that node has no op type and no
        // arguments.
        Torch.NodeTorch node = graph.getNodeIterator().next();
        assertNull(node.getOpType());
        assertTrue(node.getAllInputList().isEmpty());
        // A tensor fetched before close still reads its data afterwards, so element 5 is expected
        // to be 5.
        assertEquals(5f, weight.getRawData().order(ByteOrder.nativeOrder()).asFloatBuffer().get(5), 0);
    }
}
