/*
 * Loads the native wrapper library and declares the native entry points that the graph classes
 * call. open must succeed before any native method is used, because those methods are bound only
 * after the library is loaded. Every graph, node, value and tensor is passed as a long handle;
 * loadTorchScriptModule returns 0 on failure and getNextNode returns 0 at the end of the node
 * chain, which Torch's callers check for.
 */
package torch;

import java.nio.ByteBuffer;

public class TorchScriptModuleJNI {
	private static String wrapperLib;
	
	/**
	 * Picks the library directory from an install root held in an environment variable and from
	 * the OS name: a bin directory holding a .dll on Windows, and a lib directory holding shared
	 * objects on Unix-like systems. System.load needs absolute paths, and any Error it raises,
	 * such as UnsatisfiedLinkError, is printed and turned into a false return.
	 */
	public static boolean open() {
		String vipRoot = System.getenv("VIVANTE_VIP_HOME");
		String os = System.getProperty("os.name");
		os = os.toLowerCase();
		String sep = "/";
		try {
			if (os.indexOf("win") >= 0) {
				//windows
				sep = "\\";
				String tmptoolsdir = vipRoot + sep + "cmdtools" + sep + "common" + sep + "bin"+ sep;
				wrapperLib = tmptoolsdir + "vsitorchjni.dll";
				System.load(wrapperLib);
			} else if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0 || os.indexOf("aix") >= 0) {
				//linux
				sep = "/";
				String tmptoolsdir = vipRoot + sep + "cmdtools" + sep + "common" + sep + "lib"+ sep;
				wrapperLib = tmptoolsdir + "libvsitorchjni.so";
				System.load(tmptoolsdir + "libc10.so");
				System.load(wrapperLib);
			} else {
				System.err.printf("Unsupported OS %s is detected!\n", os);
				return false;
			}
		} catch (Error e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static void close() {

	}

	public static native long loadTorchScriptModule(String filename);

	public static native long[] getGraphInputsArray(long graph);

	public static native long[] getGraphOutputsArray(long graph);

	public static native long[] getGraphConstTensorArray(long graph);

	public static native long getFirstNode(long graph);

	public static native String getOpTypeForNode(long node);

	public static native long[] getNodeInputsArray(long node);

	public static native long[] getNodeOutputsArray(long node);

	public static native long getNextNode(long node);

	public static native String getNameForValueObject(long value);

	public static native int getTypeForValueObject(long value);

	public static native boolean isConstTensorType(long value);

	public static native int getElementTypeForValueObject(long value);

	public static native float[] getFloatsArrayForValueObject(long value);

	public static native int[] getIntsArrayForValueObject(long value);

	public static native int getIntForValueObject(long value);

	public static native float getFloatForValueObject(long value);

	public static native boolean getBoolForValueObject(long value);

	public static native String getStringForValueObject(long value);

	public static native int[] getDimListForConstTensor(long tensor);

	public static native int getScalarTypeForConstTensor(long tensor);

	public static native ByteBuffer getTensorBitstream(long tensor, int[] des);

	public static native int deleteGraph(long graph);
}
