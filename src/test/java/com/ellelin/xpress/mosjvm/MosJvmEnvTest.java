/*
 * Exercises MosJvmEnv in this JVM without restrictions. init runs once before all tests, and every
 * call goes through call, which passes context 1 and DSO context 2 to invokeFromMosel. Helpers
 * reach the private connect and disconnect methods by reflection and capture System.err, so output
 * written while connected or over a broken link can be checked. Tests that replace MosJvmImpl or
 * mosJvmLink restore them in finally, because later tests share that static state.
 */
package com.ellelin.xpress.mosjvm;

import com.ellelin.xpress.mosjvm.context.MoselContextManagerImpl;
import com.ellelin.xpress.mosjvm.security.MoselRestrictionsManagerConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests of MosJvmEnv in this JVM, unrestricted, with the stand-in target/mosjvm.dso.
 */
public class MosJvmEnvTest {
    static final String CLASS_PATH = System.getProperty("java.class.path");

    @BeforeAll
    static void init() throws Exception {
        // Code 0 leaves the config unrestricted and installs no security manager, and after init
        // the config refuses any further change.
        MosJvmEnv.init("target", CLASS_PATH, 0);
    }

    static Object call(ExecutorService executor, int methodType, String className, Object object,
                       String methodName, String returnType, Object... args) throws Exception {
        return MosJvmEnv.invokeFromMosel(executor, 1, 2, methodType, className, object, methodName, returnType, args);
    }

    /**
     * Rethrows the cause of InvocationTargetException, so assertThrows sees the
     * IllegalStateException that an out-of-order connect or disconnect raises.
     */
    static void connection(String name) throws Throwable {
        Method method = MosJvmEnv.class.getDeclaredMethod(name);
        method.setAccessible(true);
        try {
            method.invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * The runner's stream is restored in finally, so a failing assertion inside the action still
     * leaves System.err intact. The bytes are decoded with the platform charset.
     */
    static String errorOutputOf(Executable action) throws Throwable {
        PrintStream runnerErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            action.execute();
        } finally {
            System.setErr(runnerErr);
        }
        return err.toString();
    }

    @Test
    void initConfiguresOnceAndRefusesOtherArguments() throws Exception {
        assertTrue(MosJvmEnv.isInitialized());
        assertTrue(MosJvmImpl.get() instanceof MosJvmImpl);
        // A repeated init with identical DSO directory, class path and restriction code returns
        // quietly.
        MosJvmEnv.init("target", CLASS_PATH, 0);

        String javaHome = new File(System.getProperty("java.home")).getCanonicalPath();
        // A readable path matches only itself or entries below it after a separator, so
        // java.home's lib passes and /etc/passwd does not.
        assertTrue(MoselRestrictionsManagerConfig.isAdditionalReadablePath(javaHome + File.separator + "lib"));
        assertTrue(MoselRestrictionsManagerConfig.isAdditionalReadablePath("/dev/urandom"));
        assertFalse(MoselRestrictionsManagerConfig.isAdditionalReadablePath("/etc/passwd"));
        assertTrue(MoselRestrictionsManagerConfig.isAllowedNativeLibrary("java"));
        assertFalse(MoselRestrictionsManagerConfig.isRestricted());
        assertNull(System.getSecurityManager());
        assertThrows(IllegalStateException.class, () -> MoselRestrictionsManagerConfig.addAdditionalReadablePath("/"));
        assertThrows(IllegalStateException.class, () -> MoselRestrictionsManagerConfig.addAllowedNativeLibrary("x"));
        assertThrows(IllegalStateException.class, () -> MoselRestrictionsManagerConfig.setSecurityRestrictions(3));
        assertThrows(IllegalStateException.class, () -> MoselRestrictionsManagerConfig.setNextSecurityManager(null));

        // Any differing argument is refused, and the message names the field as 'old!=new'.
        assertTrue(assertThrows(IllegalStateException.class, () -> MosJvmEnv.init("other", CLASS_PATH, 0))
                .getMessage().contains("DSO (target!=other)"));
        assertTrue(assertThrows(IllegalStateException.class, () -> MosJvmEnv.init("target", "other", 0))
                .getMessage().contains("class path (" + CLASS_PATH + "!=other)"));
        assertTrue(assertThrows(IllegalStateException.class, () -> MosJvmEnv.init("target", CLASS_PATH, 3))
                .getMessage().contains("restrictions (0!=3)"));
    }

    @Test
    void javaMajorVersion() {
        // For the 1.x scheme the number after '1.' is used, otherwise the first field. A leading
        // dot or an empty string gives IllegalStateException, while a non-numeric field fails in
        // number parsing.
        assertEquals(8, MosJvmEnv.getJavaMajorVersion("1.8.0_292"));
        assertEquals(17, MosJvmEnv.getJavaMajorVersion("17.0.2"));
        assertEquals(17, MosJvmEnv.getJavaMajorVersion("17"));
        assertThrows(IllegalStateException.class, () -> MosJvmEnv.getJavaMajorVersion(".17"));
        assertThrows(IllegalStateException.class, () -> MosJvmEnv.getJavaMajorVersion(""));
        assertThrows(NumberFormatException.class, () -> MosJvmEnv.getJavaMajorVersion("ea"));
    }

    @Test
    void connectionRedirectsAndFallsBackOnFailedErrorWrite() throws Throwable {
        assertThrows(IllegalStateException.class, () -> connection("disconnectFromMosel"));
        MosJvmSecure mosJvm = MosJvmImpl.get();
        String err = errorOutputOf(() -> {
            PrintStream before = System.err;
            // Connecting replaces System.err, and a second connect while connected is refused.
            connection("connectToMosel");
            try {
                assertNotSame(before, System.err);
                assertThrows(IllegalStateException.class, () -> connection("connectToMosel"));
                // With the link set to null the redirected stream cannot forward the write. The
                // test expects the text on the original stream followed by a NullPointerException
                // trace, and it restores the link before disconnecting.
                MosJvmImpl.set(null);
                System.err.print("lost write");
            } finally {
                MosJvmImpl.set(mosJvm);
                connection("disconnectFromMosel");
            }
            // Disconnecting restores the very stream object that was in place before the connect.
            assertSame(before, System.err);
        });
        assertTrue(err.startsWith("lost writejava.lang.NullPointerException"), err);
        assertThrows(IllegalStateException.class, () -> connection("disconnectFromMosel"));
    }

    @Test
    void staticCall() throws Exception {
        assertEquals(4, call(null, 1, "java.lang.Math", null, "max", "int", 3, 4));
        // 'long' is not a recognised return type name, so the call is refused even though the
        // method exists.
        assertEquals("Unrecognized return type: long", assertThrows(IllegalArgumentException.class,
                () -> call(null, 1, "java.lang.Math", null, "max", "long", 3, 4)).getMessage());
        assertEquals("Java class 'no.Such' not found", assertThrows(MosJvmInvocationTargetNotFoundException.class,
                () -> call(null, 1, "no.Such", null, "max", "int")).getMessage());
    }

    @Test
    void createObjectAndCallInstanceMethods() throws Exception {
        // Method type 3 with the name <init> runs a constructor, and the return type
        // java.lang.Object accepts the new instance.
        Object builder = call(null, 3, "java.lang.StringBuilder", null, "<init>", "java.lang.Object", "ab");
        assertEquals("ab", builder.toString());
        assertEquals(2, call(null, 2, null, builder, "length", "int"));
        // java.util.Arrays$ArrayList is private: its methods are called through java.util.List
        assertEquals("b", call(null, 2, null, Arrays.asList("a", "b"), "get", "java.lang.Object", 1));
    }

    @Test
    void varargsArePacked() throws Exception {
        // Trailing arguments are packed into the varargs array, which is empty when only the
        // format string is given. IntStream.of(1, 2, 3) packs into an int array that sums to 6.
        assertEquals("a-b", call(null, 1, "java.lang.String", null, "format", "java.lang.String", "%s-%s", "a", "b"));
        assertEquals("x", call(null, 1, "java.lang.String", null, "format", "java.lang.String", "x"));
        assertEquals(6, ((IntStream) call(null, 1, "java.util.stream.IntStream", null, "of", "java.lang.Object", 1, 2, 3)).sum());
    }

    @Test
    void executorCallReturnsAndUnwrapsExceptions() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            assertEquals("ff", call(executor, 1, "java.lang.Integer", null, "toHexString", "java.lang.String", 255));
            // An exception from the method itself comes back wrapped in InvocationTargetException,
            // while lookup and return-type failures keep their own types.
            InvocationTargetException e = assertThrows(InvocationTargetException.class,
                    () -> call(executor, 1, "java.lang.Integer", null, "parseInt", "int", "x"));
            assertTrue(e.getCause() instanceof NumberFormatException);
            assertThrows(MosJvmInvocationTargetNotFoundException.class,
                    () -> call(executor, 1, "java.lang.Integer", null, "noSuch", "int"));
            assertThrows(IllegalArgumentException.class,
                    () -> call(executor, 1, "java.lang.Integer", null, "parseInt", "long", "1"));
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    void callerInterruptCancelsExecutorCall() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // An interrupt flag that is already set makes the executor call end with
            // CancellationException instead of waiting out the sleep, and the flag is cleared
            // afterwards.
            Thread.currentThread().interrupt();
            assertThrows(CancellationException.class,
                    () -> call(executor, 1, "java.lang.Thread", null, "sleep", "void", 60000L));
            assertFalse(Thread.interrupted());
        } finally {
            executor.shutdownNow();
        }
    }

    /** Busy for the given time, deaf to interrupts. */
    public static void spin(int millis) {
        // The multiplication is done in long arithmetic: 10600 ms gives 10,600,000,000 ns, which
        // is beyond int range.
        long end = System.nanoTime() + millis * 1000000L;
        while (System.nanoTime() < end) {
            // The loop never checks the interrupt flag, so cancelling cannot end it early.
            Thread.yield();
        }
    }

    @Test
    void hostInterruptCancelsAndDumpsStackOfMethodThatDoesNotStop() throws Throwable {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The link reports an interrupt only for context 1 with DSO context 2, which shows that
        // call passes those ids to the interrupt check.
        MosJvmEnv.mosJvmLink = new MosJvm() {
            public void writeToOutputStream(long context, long dsoContext, byte[] bytes, int offset, int length) {
            }
            public void writeToErrorStream(long context, long dsoContext, byte[] bytes, int offset, int length) {
            }
            public boolean chkinterrupt(long context, long dsoContext) {
                return context == 1 && dsoContext == 2;
            }
        };
        long start = System.currentTimeMillis();
        String err;
        try {
            // spin ignores interrupts, so the call ends with CancellationException only after its
            // full run time. MosJvmEnv then writes a warning with the stuck method's stack to
            // System.err.
            err = errorOutputOf(() -> assertThrows(CancellationException.class,
                    () -> call(executor, 1, MosJvmEnvTest.class.getName(), null, "spin", "void", 10600)));
        } finally {
            MosJvmEnv.mosJvmLink = null;
            executor.shutdownNow();
        }
        assertTrue(System.currentTimeMillis() - start >= 10600);
        assertTrue(err.startsWith("MosJVM is unable to interrupt the executing Java method"), err);
        assertTrue(err.contains(MosJvmEnvTest.class.getName() + ".spin("), err);
    }

    @Test
    void exceptionTraces() throws Throwable {
        Exception exception = new IllegalStateException("reported");
        String err = errorOutputOf(() -> MosJvmEnv.printExceptionTrace(1, 2, exception));
        // printExceptionTrace writes exactly the text that getExceptionTrace builds.
        assertEquals(MosJvmEnv.getExceptionTrace(exception), err);
        assertTrue(err.startsWith("java.lang.IllegalStateException: reported"));
        // Printing the trace leaves no context registered on this thread.
        assertEquals(0, MosJvmEnv.contextManager.getLocalContext());
    }

    @Test
    void contextStack() {
        // A fresh manager, apart from the one MosJvmEnv holds, has an empty stack and reports 0.
        MoselContextManagerImpl contexts = new MoselContextManagerImpl();
        assertEquals(0, contexts.getLocalContext());
        assertThrows(IllegalStateException.class, () -> contexts.deregisterContext(1, 2));
        contexts.registerContext(1, 2);
        contexts.registerContext(3, 4);
        assertEquals(3, contexts.getLocalContext());
        assertEquals(4, contexts.getLocalDsoContext());
        // Deregistering must name the top pair exactly. A lower pair or a mismatched DSO context
        // is refused, and the stack is left as it was.
        assertThrows(IllegalStateException.class, () -> contexts.deregisterContext(1, 2));
        assertThrows(IllegalStateException.class, () -> contexts.deregisterContext(3, 2));
        contexts.deregisterContext(3, 4);
        assertEquals(1, contexts.getLocalContext());
        assertEquals(2, contexts.getLocalDsoContext());
    }
}
