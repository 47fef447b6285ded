/*
 * Keeps, per thread, a stack of Mosel context and DSO context handle pairs. registerContext pushes
 * a pair, the getters read the most recent one, and deregisterContext pops it only after checking
 * that the given pair is on top. Calls must therefore nest in last-in, first-out order on the
 * thread that registered them.
 */
package com.ellelin.xpress.mosjvm.context;

import java.util.Deque;
import java.util.LinkedList;

public class MoselContextManagerImpl implements MoselContextManager {

    private static class MoselContext {
        final long ctx;
        final long dsoctx;

        MoselContext(long ctx, long dsoctx) {
            this.ctx = ctx;
            this.dsoctx = dsoctx;
        }

        @Override
        public String toString() {
            return "{" + ctx + "," + dsoctx + "}";
        }
    }

    /**
     * Each thread gets its own deque, with the newest pair at the head, so contexts registered on
     * one thread are invisible to the others.
     */
    private final ThreadLocal<Deque<MoselContext>> moselContextsThreadLocal = ThreadLocal.withInitial(LinkedList::new);

    @Override
    public long getLocalContext() {
        Deque<MoselContext> contexts = moselContextsThreadLocal.get();
        // With nothing registered, both getters return 0 instead of throwing.
        if (contexts.isEmpty())
            return 0L;
        else
            return contexts.getFirst().ctx;
    }

    @Override
    public long getLocalDsoContext() {
        Deque<MoselContext> contexts = moselContextsThreadLocal.get();
        if (contexts.isEmpty())
            return 0L;
        else
            return contexts.getFirst().dsoctx;
    }

    @Override
    public void registerContext(long ctx, long dsoctx) {
        moselContextsThreadLocal.get().addFirst(new MoselContext(ctx, dsoctx));
    }


    @Override
    public void deregisterContext(long ctx, long dsoctx) {
        Deque<MoselContext> contexts = moselContextsThreadLocal.get();

        if (contexts.isEmpty())
            throw new IllegalStateException("Cannot deregister Mosel context because no context registered for current thread");
        // Both handles must match the head pair; a mismatch or an empty stack throws
        // IllegalStateException and leaves the stack unchanged.
        if (contexts.getFirst().ctx != ctx)
            throw new IllegalStateException("Cannot deregister Mosel context " + ctx + " because it is not at head of contexts: " + contexts);
        if (contexts.getFirst().dsoctx != dsoctx)
            throw new IllegalStateException("Cannot deregister MosJVM context " + dsoctx + " because it is not at head of contexts: " + contexts);

        contexts.removeFirst();
    }
}
