/*
 * Sets up the process-wide bridge between the native mosjvm.dso module and the JVM, and dispatches
 * calls coming from Mosel into Java methods and constructors. init must run first. It loads the
 * native library, builds the context manager and a restrictions security manager, whitelists
 * readable paths and native libraries, locks that configuration, and records its arguments so that
 * a repeat call with the same values changes nothing. invokeFromMosel resolves a class, finds a
 * matching member through the method finder, repacks varargs and invokes it, with the Mosel
 * context pair registered around the call so the redirected System.out and System.err streams can
 * route output to it. When an executor is given, the call runs as a task while the caller polls
 * for interrupts and cancels it.
 */
package com.ellelin.xpress.mosjvm;

import com.ellelin.xpress.mosjvm.context.MoselContextManager;
import com.ellelin.xpress.mosjvm.context.MoselContextManagerImpl;
import com.ellelin.xpress.mosjvm.security.MoselRestrictionsManager;
import com.ellelin.xpress.mosjvm.security.MoselRestrictionsManagerConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public class MosJvmEnv
{
	/**
	 * Set once init has finished. Together with the three initialized* fields, it lets a later
	 * init check its arguments instead of setting everything up again.
	 */
	private static boolean isInitialized = false;
	/**
	 * Created by init. Every entry point registers its context pair here before running Java code
	 * and deregisters it in a finally block.
	 */
	static MoselContextManager contextManager;
	static MosJvmMethodFinder mosJvmMethodFinder = new MosJvmMethodFinderImpl();
	/**
	 * When non-null, this is used instead of MosJvmImpl.get() for interrupt checks; see
	 * getNonSecurityMosJvm.
	 */
	static MosJvm mosJvmLink;

	private static String initializedDsoPath = null;
	private static String initializedClassPath = null;
	private static int initializedRestrictions = 0;

	/**
	 * MosJvmImpl reads this to decide whether to forward output, path checks and interrupt checks.
	 * connectToMosel sets it and disconnectFromMosel clears it.
	 */
	static boolean isConnected = false;
	private static PrintStream originalOutputStream = null;
	private static PrintStream originalErrorStream = null;
	/**
	 * Captured at init so that a call arriving on a thread with no context class loader can be
	 * given one before classes are loaded.
	 */
	private static ClassLoader initialThreadContextClassLoader = null;
	public static void init(final String dsoPath, final String classPath, final int restrictions) throws MosJvmUnsupportedRestrictionsException
	{
		if(isInitialized) {
			// A second init must match the first on all three values, because the native library,
			// security manager and whitelists are installed once and then locked.
			if(!initializedDsoPath.equals(dsoPath)) {
				throw new IllegalStateException("MosJvmEnv already initialized with different DSO (" + initializedDsoPath + "!=" + dsoPath + ")");
			}
			if(initializedRestrictions != restrictions) {
				throw new IllegalStateException("MosJvmEnv already initialized with different restrictions (" + initializedRestrictions + "!=" + restrictions + ")");
			}
			if(!initializedClassPath.equals(classPath)) {
				throw new IllegalStateException("MosJvmEnv already initialized with different class path (" + initializedClassPath + "!=" + classPath + ")");
			}
		} else {
			int javaMajorVersion = getJavaMajorVersion();
			// For example, "18.0.1" parses to 18, so any nonzero restrictions are rejected before
			// anything is loaded or installed.
			if (javaMajorVersion >= 18 && restrictions != 0) {
				throw new MosJvmUnsupportedRestrictionsException("Mosel restrictions are not supported with Java 18 or later.");
			}
			initialThreadContextClassLoader = Thread.currentThread().getContextClassLoader();
			// Loads mosjvm.dso from dsoPath and registers the instance natively, so later
			// MosJvmImpl.get() calls return it.
			MosJvmImpl.set(MosJvmImpl.init(dsoPath));
			contextManager = new MoselContextManagerImpl();
			MoselRestrictionsManager securityManager = new MoselRestrictionsManager();
			securityManager.setMoselContextManager(contextManager);

			// Any security manager already in place is recorded in the config before this one may
			// replace it.
			MoselRestrictionsManagerConfig.setNextSecurityManager(System.getSecurityManager());

			// add system paths to whitelist of readable paths
			Collection<String> readablePaths = new ArrayList<>();
			readablePaths.addAll(splitPathsList(classPath));
			if(System.getProperty("java.home") != null && !System.getProperty("java.home").trim().isEmpty())
			{
				readablePaths.add(System.getProperty("java.home"));
			}
			readablePaths.addAll(splitPathsList(System.getProperty("java.ext.dirs")));
			if(File.separatorChar == '/')
			{
				readablePaths.add("/dev/random");
				readablePaths.add("/dev/urandom");
			}

			// The canonical form is preferred so whitelist entries match resolved paths. If
			// resolution fails, the absolute path is used instead.
			for(String path : readablePaths)
			{
				File file = new File(path);
				String canonicalPath;
				try
				{
					canonicalPath = file.getCanonicalPath();
				} catch(IOException e)
				{
					canonicalPath = file.getAbsolutePath();
				}
				MoselRestrictionsManagerConfig.addAdditionalReadablePath(canonicalPath);
			}

			Collection<String> allowedLibraryNames = new ArrayList<>();
			if(System.getProperty("java.home") != null && !System.getProperty("java.home").trim().isEmpty())
			{
				File javaHome = new File(System.getProperty("java.home"));
				try
				{
					javaHome = javaHome.getCanonicalFile();
				} catch(IOException e)
				{
					javaHome = javaHome.getAbsoluteFile();
				}
				// Breadth-first walk of the JRE's bin and lib trees that skips directories whose
				// names start with a dot. Each native library file found is added both by full
				// path and by bare library name.
				Deque<File> toCrawl = new LinkedList<>(Arrays.asList(
					new File(javaHome, "bin"),
					new File(javaHome, "lib")));
				while(!toCrawl.isEmpty())
				{
					File file = toCrawl.removeFirst();
					if(!file.exists())
					{
						continue;
					}
					for(File subFile : file.listFiles())
					{
						if(subFile.isDirectory() && !subFile.getName().startsWith("."))
						{
							toCrawl.addLast(subFile);
						} else
						{
							String name = subFile.getName();
							int lastDot = name.lastIndexOf('.');
							// For example, "awt.dll" gives ".dll" and the name "awt". "libjava.so"
							// takes the second branch and yields "java", the text between the
							// "lib" prefix and the first dot.
							String extension = lastDot < 0 ? "" : name.substring(lastDot);
							if(extension.equalsIgnoreCase(".dll") ||
								extension.equalsIgnoreCase(".dso"))
							{
								allowedLibraryNames.add(subFile.getPath());
								allowedLibraryNames.add(name.substring(0, lastDot));
							} else if(name.startsWith("lib") && lastDot != -1)
							{
								int firstDot = name.indexOf('.');
								allowedLibraryNames.add(subFile.getPath());
								allowedLibraryNames.add(name.substring(3, firstDot));
							}
						}
					}
				}
			}

			for(String libraryName : allowedLibraryNames)
			{
				MoselRestrictionsManagerConfig.addAllowedNativeLibrary(libraryName);
			}
			MoselRestrictionsManagerConfig.setSecurityRestrictions(restrictions);
			// Locking comes only after every path, library and restriction has been added.
			MoselRestrictionsManagerConfig.lock();

			// Below Java 17 the security manager is always installed. From 17 on it is installed
			// only for nonzero restrictions, which init has already refused from 18 on.
			if ( javaMajorVersion < 17 ) {
				System.setSecurityManager(securityManager);
			} else if (restrictions !=0 ) {
				System.setSecurityManager(securityManager);
			}
			isInitialized = true;

			MosJvmEnv.initializedDsoPath = dsoPath;
			MosJvmEnv.initializedClassPath = classPath;
			MosJvmEnv.initializedRestrictions = restrictions;
		}
	}

	static int getJavaMajorVersion() {
		String version = System.getProperty("java.version");
		return getJavaMajorVersion( version );
	}

	/**
	 * Handles both the legacy and the modern formats. "1.8.0_292" is stripped to "8.0_292" and
	 * gives 8, "17.0.2" gives 17, and "17" has no dot and gives 17. A leading dot is rejected, and
	 * other non-numeric text makes parseInt throw NumberFormatException.
	 */
	static int getJavaMajorVersion(String version)
	{
		if(version == null || version.isEmpty())
		{
			throw new IllegalStateException("java.version not set.");
		}

		if(version.startsWith("1."))
		{
			version = version.substring(2);
		}

		int dot = version.indexOf('.');
		if(dot == 0)
		{
			throw new IllegalStateException("java.version '" + version + "' has unexpected format");
		}
		// a GA release such as "17" has no minor part
		return Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
	}

	public static boolean isInitialized()
	{
		return isInitialized;
	}

	/**
	 * Replaces System.out and System.err with streams that forward bytes to the native side for
	 * the context registered on the writing thread, and keeps the originals for
	 * disconnectFromMosel. It must follow init and cannot be repeated until a disconnect.
	 */
	private static synchronized void connectToMosel()
	{
		if(!isInitialized)
		{
			throw new IllegalStateException("MosJVmEnv is not initialized");
		}
		if(isConnected)
		{
			throw new IllegalStateException("MosJVmEnv is already connected to mosjvm.dso");
		}
		originalErrorStream = System.err;
		originalOutputStream = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) throws IOException {
				// Single bytes go through the array overload, so all output takes one path.
				write(new byte[]{(byte) b});
			}
			public void write(byte[] bytes, int offset, int length) throws IOException {
				long context = contextManager.getLocalContext();
				long dsoContext = contextManager.getLocalDsoContext();
				MosJvmImpl.get().writeToOutputStream(context, dsoContext, bytes, offset, length);
			}
		}));
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[]{(byte) b});
			}
			public void write(byte[] bytes, int offset, int length) throws IOException {
				// If forwarding fails, the bytes and the failure's stack trace go to the original
				// error stream, so error output still appears.
				try
				{
					long context = contextManager.getLocalContext();
					long dsoContext = contextManager.getLocalDsoContext();
					MosJvmImpl.get().writeToErrorStream(context, dsoContext, bytes, offset, length);
				} catch(Throwable t)
				{
					originalErrorStream.write(bytes, offset, length);
					originalErrorStream.flush();
					t.printStackTrace(originalErrorStream);
				}
			}
		}));
		isConnected = true;
	}

	private static synchronized void disconnectFromMosel()
	{
		if(!isConnected)
		{
			throw new IllegalStateException("MosJVmEnv is not connected to mosjvm.dso");
		}
		System.setOut(originalOutputStream);
		System.setErr(originalErrorStream);
		originalOutputStream = null;
		originalErrorStream = null;
		isConnected = false;
	}

	/**
	 * Splits on the platform path separator, quoted because split takes a regex. Empty entries are
	 * dropped, and a null list gives an empty result.
	 */
	private static List<String> splitPathsList(String pathsList)
	{
		List<String> paths = new ArrayList<String>();
		if(pathsList == null)
		{
			return paths;
		}
		for(String str : pathsList.split(Pattern.quote(File.pathSeparator)))
		{
			if(!str.isEmpty())
			{
				paths.add(str);
			}
		}
		return paths;
	}

	/**
	 * Without an executor, the call runs on the current thread. Otherwise it runs as a task while
	 * this thread polls every 250 ms. An interrupt of this thread, or a true result from
	 * chkinterrupt, cancels the task. If the task is still running 10 s later, its stack is
	 * printed once to System.err.
	 */
	public static Object invokeFromMosel(ExecutorService executorService,
		                                 long context, long dsoContext, int methodType,
		                                 String className, Object object,
		                                 String methodName, String returnType, Object[] args)
		throws InvocationTargetException, IllegalAccessException,
		MosJvmInvocationTargetNotFoundException, CancellationException, InstantiationException
	{
		if(executorService == null)
		{
			return invokeFromMosel(context, dsoContext, methodType, className, object,
				                   methodName, returnType, args);
		} else
		{
			// The context is also registered on the waiting thread, so output printed here, such
			// as the stack dump, reaches the same Mosel context.
			contextManager.registerContext(context, dsoContext);
			AtomicReference<Thread> executingThread = new AtomicReference<>();
			try
			{
				Future<Object> future = executorService.submit(() -> {
					// Records the worker thread so its stack can be dumped if cancellation does
					// not stop it.
					executingThread.set(Thread.currentThread());
					return invokeFromMosel(context, dsoContext, methodType, className, object,
						                   methodName, returnType, args);
				});
				boolean waitingForCancellation = false;
				boolean stackDumped = false;
				long timeOfInterrupt = 0;
				Future<Object> cancellationFuture = null;
				while(true)
				{
					try
					{
						// Once cancellationFuture exists, its outcome is awaited instead of the
						// original task's.
						return (cancellationFuture == null ? future : cancellationFuture).get(250, TimeUnit.MILLISECONDS);
					} catch(InterruptedException | TimeoutException e)
					{
						if(!waitingForCancellation && (e instanceof InterruptedException || getNonSecurityMosJvm().chkinterrupt(context, dsoContext)))
						{
							waitingForCancellation = true;
							timeOfInterrupt = System.currentTimeMillis();
							future.cancel(true);
						} else if(waitingForCancellation && !stackDumped && executingThread.get() != null && System.currentTimeMillis() - timeOfInterrupt > 10000L)
						{
							stackDumped = true;
							System.err.println("MosJVM is unable to interrupt the executing Java method, current call stack:");
							for (StackTraceElement element : executingThread.get().getStackTrace())
							{
								System.err.println("     " + element);
							}
						}
					} catch(CancellationException e)
					{
						if(cancellationFuture != null)
						{
							throw new IllegalStateException("CancellationException thrown by cancellationFuture");
						} else
						{
							// The CancellationException is resubmitted as a task whose get reports
							// it wrapped in ExecutionException. The handler below rethrows it as a
							// RuntimeException, so the caller receives it only after that task has
							// run on the executor.
							cancellationFuture = executorService.submit(() -> {
								throw e;
							});
						}
					}
				}
			} catch(ExecutionException e)
			{
				// Unwraps the task's failure so callers see the same exceptions as on the direct
				// path. Any other cause, including a checked one, is wrapped in a
				// RuntimeException.
				if(e.getCause() != null && e.getCause() instanceof InvocationTargetException)
				{
					throw (InvocationTargetException)e.getCause();
				} else if(e.getCause() != null && e.getCause() instanceof IllegalAccessException)
				{
					throw (IllegalAccessException)e.getCause();
				} else if(e.getCause() != null && e.getCause() instanceof MosJvmInvocationTargetNotFoundException)
				{
					throw (MosJvmInvocationTargetNotFoundException)e.getCause();
				} else if(e.getCause() != null && e.getCause() instanceof InstantiationException)
				{
					throw (InstantiationException)e.getCause();
				} else if(e.getCause() != null && e.getCause() instanceof RuntimeException)
				{
					throw (RuntimeException)e.getCause();
				} else
				{
					throw new RuntimeException(e);
				}
			} finally
			{
				contextManager.deregisterContext(context, dsoContext);
			}
		}
	}

	private static Object invokeFromMosel(long context, long dsoContext, int methodType,
		                                  String className, Object object,
		                                  String methodName, String returnType, Object[] args)
		throws InvocationTargetException, IllegalAccessException, MosJvmInvocationTargetNotFoundException,
		InstantiationException
	{
		// This may run on an executor thread, so the context is registered on whichever thread
		// executes the call.
		contextManager.registerContext(context, dsoContext);
		try
		{
			// A thread with no context class loader is given the one captured at init, leaving an
			// existing loader untouched.
			if (Thread.currentThread().getContextClassLoader() == null && initialThreadContextClassLoader != null) {
				Thread.currentThread().setContextClassLoader(initialThreadContextClassLoader);
			}
			Class<?> searchClass;
			// With no class name, the search uses the runtime class of object.
			if(className != null)
			{
				try
				{
					searchClass = Class.forName(className);
				} catch(ClassNotFoundException e)
				{
					throw new MosJvmInvocationTargetNotFoundException("Java class '" + className + "' not found");
				}
			} else
			{
				searchClass = object.getClass();
			}
			MosJvmMethodSearch methodSearch = mosJvmMethodFinder.newMethodSearch()
				.setClass(searchClass)
				.setMethodType(MosJvmMethodType.fromCode(methodType))
				.setName(methodName)
				.setArgs(args);
			// Only these six return type names are accepted; any other name throws before the
			// method search runs.
			switch(returnType)
			{
				case "void":
					methodSearch.setReturnType(Void.TYPE);
					break;
				case "int":
					methodSearch.setReturnType(Integer.TYPE);
					break;
				case "double":
					methodSearch.setReturnType(Double.TYPE);
					break;
				case "boolean":
					methodSearch.setReturnType(Boolean.TYPE);
					break;
				case "java.lang.String":
					methodSearch.setReturnType(String.class);
					break;
				case "java.lang.Object":
					methodSearch.setReturnType(Object.class);
					break;
				default:
					throw new IllegalArgumentException("Unrecognized return type: " + returnType);
			}
			MethodOrConstructor mth = methodSearch.findMethod();
			// Varargs are repacked unless the caller passed exactly the declared count with an
			// argument of exactly the vararg array type last. For f(int, String...) called with
			// (1, "a", "b"), varStart is 1, so 1 is copied and "a" and "b" fill a new String[2] as
			// the last argument.
			if(mth.isVarArgs() && (args.length != mth.getParameterCount() ||
				                   !args[args.length - 1].getClass().equals(mth.getParameterTypes()[mth.getParameterCount() - 1]))
				)
			{
				Object[] newArgs = new Object[mth.getParameterCount()];
				int varStart = mth.getParameterCount() - 1;
				System.arraycopy(args, 0, newArgs, 0, varStart);
				newArgs[varStart] = Array.newInstance(mth.getParameterTypes()[varStart].getComponentType(), args.length - varStart);
				for(int i = varStart; i < args.length; i++)
				{
					// Array.set unboxes the values into a primitive array, where arraycopy would fail.
					Array.set(newArgs[varStart], i - varStart, args[i]);
				}
				args = newArgs;
			}
			// When object is null, searchClass stands as the receiver. Method.invoke ignores the
			// receiver for static methods, and the constructor wrapper ignores it entirely.
			return mth.invoke(object == null ? searchClass : object, args);
		} finally
		{
			contextManager.deregisterContext(context, dsoContext);
		}
	}

	/**
	 * Registers the context so the trace written to System.err is routed to that Mosel context.
	 */
	public static void printExceptionTrace(long context, long dsoContext, Throwable throwable)
	{
		contextManager.registerContext(context, dsoContext);
		try
		{
			throwable.printStackTrace(System.err);
		} finally
		{
			contextManager.deregisterContext(context, dsoContext);
		}
	}

	/**
	 * Returns the full stack trace as text instead of printing it.
	 */
	public static String getExceptionTrace(Throwable throwable)
	{
		StringWriter stringWriter = new StringWriter();
		try(PrintWriter writer = new PrintWriter(stringWriter))
		{
			throwable.printStackTrace(writer);
		}
		return stringWriter.toString();
	}

	/**
	 * Prefers mosJvmLink when it is set; otherwise uses the natively registered instance.
	 */
	private static MosJvm getNonSecurityMosJvm()
	{
		if(mosJvmLink == null)
		{
			return MosJvmImpl.get();
		} else
		{
			return mosJvmLink;
		}
	}
}
