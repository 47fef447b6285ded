package com.ellelin.xpress.mosjvm;

/**
 * Creates searches for a method or constructor to invoke from Mosel.
 */
public interface MosJvmMethodFinder {
    MosJvmMethodSearch newMethodSearch();
}
