package com.ellelin.xpress.mosjvm.security;

/**
 * Gives the class names on the current call stack, innermost first.
 */
public interface CallStackProvider {
    String[] getStackTraceClasses();
}
