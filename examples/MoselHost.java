/*
 * Acts as the native host in a plain JVM. main reaches the private connect and disconnect methods
 * of MosJvmEnv by reflection, initialises the environment with the restriction bits given as the
 * first argument, and sends every call through call, which adds the fixed context pair. The calls
 * cover a static method, a constructor followed by instance calls, an executor call, a file read
 * that restrictions may refuse, and a missing method whose trace is printed. connectToMosel must
 * come after init, and disconnect runs in finally so it is always paired with the connect.
 */
import com.ellelin.xpress.mosjvm.MosJvmEnv;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays the host's part: starts the library the way the native module does and makes the calls
 * a model makes. Run from the project's root after the build:
 * java -cp target/classes examples/MoselHost.java <restrictions> <file>
 */
public class MoselHost
{
	/**
	 * Context ids passed with every call; printExceptionTrace gets the same pair.
	 */
	static final long CONTEXT = 1;
	static final long DSO_CONTEXT = 2;

	public static void main(String[] args) throws Exception
	{
		if(args.length != 2)
		{
			System.err.println("usage: java -cp target/classes examples/MoselHost.java <restrictions> <file>");
			return;
		}
		// connectToMosel and disconnectFromMosel are private: the native side calls them through JNI
		Method connect = MosJvmEnv.class.getDeclaredMethod("connectToMosel");
		Method disconnect = MosJvmEnv.class.getDeclaredMethod("disconnectFromMosel");
		connect.setAccessible(true);
		disconnect.setAccessible(true);

		// The restriction bits come from the first argument, so 0 runs unrestricted and 3 lets the
		// host's path rules decide the file read below.
		MosJvmEnv.init("target", System.getProperty("java.class.path"), Integer.parseInt(args[0]));
		// Connecting twice, or disconnecting without a connect, raises IllegalStateException, so
		// the two calls must stay paired.
		connect.invoke(null);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try
		{
			System.out.println("Math.max(3, 4) = " + call(null, 1, "java.lang.Math", null, "max", "int", 3, 4));

			Object builder = call(null, 3, "java.lang.StringBuilder", null, "<init>", "java.lang.Object", "Java");
			call(null, 2, null, builder, "append", "java.lang.Object", " called from the host");
			System.out.println("StringBuilder.toString() = " + call(null, 2, null, builder, "toString", "java.lang.String"));
			call(null, 2, null, System.out, "println", "void", "PrintStream.println: Java output reaches the host");

			System.out.println("Integer.toHexString(255) on an executor = " + call(executor, 1, "java.lang.Integer", null, "toHexString", "java.lang.String", 255));

			try
			{
				Object input = call(null, 3, "java.io.FileInputStream", null, "<init>", "java.lang.Object", args[1]);
				byte[] bytes = (byte[])call(null, 2, null, input, "readAllBytes", "java.lang.Object");
				call(null, 2, null, input, "close", "void");
				System.out.println("read " + bytes.length + " bytes from " + args[1]);
			} catch(InvocationTargetException e)
			{
				// A refused read arrives as the cause of InvocationTargetException, so its message
				// is printed and the run goes on.
				System.out.println("reading " + args[1] + " refused: " + e.getCause().getMessage());
			}

			try
			{
				call(null, 1, "java.lang.Math", null, "noSuchMethod", "int", 1);
			} catch(Exception e)
			{
				MosJvmEnv.printExceptionTrace(CONTEXT, DSO_CONTEXT, e);
			}
		} finally
		{
			executor.shutdown();
			disconnect.invoke(null);
		}
		System.out.println("done");
	}

	static Object call(ExecutorService executor, int methodType, String className, Object object,
		               String methodName, String returnType, Object... args) throws Exception
	{
		return MosJvmEnv.invokeFromMosel(executor, CONTEXT, DSO_CONTEXT, methodType, className, object,
			                             methodName, returnType, args);
	}
}
