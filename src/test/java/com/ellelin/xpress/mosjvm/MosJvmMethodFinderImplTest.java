/*
 * Checks how MosJvmMethodFinderImpl picks a method or constructor of Target from runtime arguments
 * and an expected return type. find chains the search setters and calls findMethod. call invokes
 * the static result and casts it to String. notFound returns the message of the expected lookup
 * failure. Target's overloads are arranged so that each rule decides between two candidates or
 * rejects the only one.
 */
package com.ellelin.xpress.mosjvm;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Method resolution rules of MosJvmMethodFinderImpl.
 */
class MosJvmMethodFinderImplTest {
    /**
     * Each method returns a label naming the parameter types it was chosen for, so a test can tell
     * which overload won.
     */
    public static class Target {
        public Target(int a) { }
        public Target(String a, Object b) { }

        public static String exact(int a) { return "int"; }
        public static String exact(Object a) { return "Object"; }

        public static String boxed(Integer a) { return "Integer"; }
        public static String widened(long a) { return "long"; }

        public static String ranked(Object a, Object b) { return "Object,Object"; }
        public static String ranked(String a, Object b) { return "String,Object"; }

        public static String varargs(String a, int... b) { return "varargs"; }

        public static String nullable(String a) { return "String"; }
        public static String primitive(int a) { return "int"; }

        public static Object general() { return "Object"; }
        public static String specific() { return "String"; }

        public String instance() { return "instance"; }
    }

    final MosJvmMethodFinderImpl finder = new MosJvmMethodFinderImpl();

    MethodOrConstructor find(MosJvmMethodType type, String name, Class<?> returnType, Object... args)
            throws MosJvmInvocationTargetNotFoundException {
        return finder.newMethodSearch().setClass(Target.class).setMethodType(type).setName(name)
                .setReturnType(returnType).setArgs(args).findMethod();
    }

    String call(String name, Object... args) throws Exception {
        return (String) find(MosJvmMethodType.STATIC, name, String.class, args).invoke(null, args);
    }

    String notFound(MosJvmMethodType type, String name, Class<?> returnType, Object... args) {
        return assertThrows(MosJvmInvocationTargetNotFoundException.class,
                () -> find(type, name, returnType, args)).getMessage();
    }

    @Test
    void exactSignatureFirstThenMostExactMatches() throws Exception {
        // The argument 1 arrives as an Integer, yet exact(int) beats exact(Object). For
        // ranked("a", 1) the String first parameter beats Object.
        assertEquals("int", call("exact", 1));
        assertEquals("Object", call("exact", "a"));
        assertEquals("String,Object", call("ranked", "a", 1));
    }

    @Test
    void boxingButNoWidening() throws Exception {
        assertEquals("Integer", call("boxed", 1));
        // An Integer unboxes to int but is never widened to long, so widened needs a Long
        // argument.
        assertEquals("long", call("widened", 1L));
        assertTrue(notFound(MosJvmMethodType.STATIC, "widened", String.class, 1).startsWith("Static method 'widened'"));
    }

    @Test
    void varargsNeedTheFixedPart() throws Exception {
        // The varargs method matches with no trailing values, with loose ints, or with an int[]
        // passed as the array. The fixed String is required, and a String cannot fill an int slot.
        assertTrue(find(MosJvmMethodType.STATIC, "varargs", String.class, "a").isVarArgs());
        assertTrue(find(MosJvmMethodType.STATIC, "varargs", String.class, "a", 1, 2).isVarArgs());
        assertTrue(find(MosJvmMethodType.STATIC, "varargs", String.class, "a", new int[] { 1 }).isVarArgs());
        notFound(MosJvmMethodType.STATIC, "varargs", String.class);
        notFound(MosJvmMethodType.STATIC, "varargs", String.class, "a", "b");
    }

    @Test
    void nullOnlyForReferenceParameters() throws Exception {
        // null fits a reference parameter but not a primitive one, and the failure message shows
        // its type as ?.
        assertEquals("String", call("nullable", (Object) null));
        assertEquals("Static method 'primitive' with parameter types (?) and return type java.lang.String not found in Java class '"
                + Target.class.getName() + "'", notFound(MosJvmMethodType.STATIC, "primitive", String.class, (Object) null));
    }

    @Test
    void returnTypeMustBeAssignableToTheExpectedOne() throws Exception {
        // A String result is assignable to the expected Object. An Object result does not satisfy
        // String, and a String-returning method does not match void.
        assertEquals("specific", find(MosJvmMethodType.STATIC, "specific", Object.class).getName());
        notFound(MosJvmMethodType.STATIC, "general", String.class);
        notFound(MosJvmMethodType.STATIC, "specific", Void.TYPE);
    }

    @Test
    void staticAndInstanceAreKeptApart() throws Exception {
        assertEquals("instance", find(MosJvmMethodType.INSTANCE, "instance", String.class).getName());
        assertTrue(notFound(MosJvmMethodType.STATIC, "instance", String.class).startsWith("Static method 'instance' with parameter types ()"));
        assertTrue(notFound(MosJvmMethodType.INSTANCE, "exact", String.class, 1).startsWith("Instance method 'exact' with parameter types (int)"));
    }

    @Test
    void constructors() throws Exception {
        // Constructors are looked up under <init>. A null argument fits the Object parameter, and
        // a double[] fits no constructor.
        assertTrue(find(MosJvmMethodType.CONSTRUCTOR, "<init>", Object.class, 1).isConstructor());
        assertTrue(find(MosJvmMethodType.CONSTRUCTOR, "<init>", Object.class, "a", null).isConstructor());
        assertEquals("Constructor with parameter types (double[]) not found in Java class '" + Target.class.getName() + "'",
                notFound(MosJvmMethodType.CONSTRUCTOR, "<init>", Object.class, (Object) new double[0]));
    }

    @Test
    void foundSearchesAreCachedAndFrozen() throws Exception {
        MosJvmMethodSearch search = finder.newMethodSearch().setClass(Target.class).setName("exact")
                .setReturnType(String.class).setArgs(1);
        MethodOrConstructor found = search.findMethod();
        // The second search has a different argument value but the same types, and it gets the
        // identical cached result. A search that has found its method refuses any further setter.
        assertSame(found, find(MosJvmMethodType.STATIC, "exact", String.class, 2));
        assertThrows(IllegalStateException.class, () -> search.setName("boxed"));
    }
}
