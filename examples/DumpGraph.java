/*
 * Prints the graph of the TorchScript module file given as the only argument, then every node and
 * each constant input's tensor. Run it after the build as
 * java -cp target/classes examples/DumpGraph.java FILE, with VIVANTE_VIP_HOME set.
 */
import java.util.Arrays;

import torch.Torch;
import torch.TorchScriptModuleJNI;

public class DumpGraph {
    public static void main(String[] args) {
        if (!TorchScriptModuleJNI.open()) {
            System.out.println("Cannot open the native library: check VIVANTE_VIP_HOME.");
            return;
        }
        Torch.GraphTorch graph = new Torch.GraphTorch(args[0]);
        System.out.println(graph);
        Torch.GraphTorch.NodeTorchIterator nodes = graph.getNodeIterator();
        while (nodes.hasNext()) {
            System.out.println(nodes.next());
        }
        for (Torch.ValueTorch input : graph.getConstInputs(null)) {
            Torch.TensorTorch tensor = input.getTensor();
            System.out.println(input.getName() + ": dims " + Arrays.toString(tensor.getDimsList()) + ", "
                    + tensor.getDataType() + ", " + tensor.getNbytes() + " bytes");
        }
        graph.close();
    }
}
