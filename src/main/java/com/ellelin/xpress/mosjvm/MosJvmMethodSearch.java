package com.ellelin.xpress.mosjvm;

/**
 * Description of a method or constructor to find; the setters return the search itself.
 */
public interface MosJvmMethodSearch {
    MosJvmMethodSearch setClass(Class<?> classToInvoke);

    MosJvmMethodSearch setMethodType(MosJvmMethodType methodType);

    MosJvmMethodSearch setName(String methodName);

    MosJvmMethodSearch setReturnType(Class<?> returnType);

    MosJvmMethodSearch setArgTypes(Class<?>... argTypes);

    MosJvmMethodSearch setArgs(Object... args);

    MethodOrConstructor findMethod() throws MosJvmInvocationTargetNotFoundException;
}
