package com.ellelin.xpress.mosjvm.context;

/**
 * Per-thread stack of the Mosel contexts (context and DSO context) that Java code is running for.
 */
public interface MoselContextManager {
    long getLocalContext();

    long getLocalDsoContext();

    void registerContext(long ctx, long dsoctx);

    void deregisterContext(long ctx, long dsoctx);
}
