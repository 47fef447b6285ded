/*
 * Returns the class names of the current thread's stack frames, top first, with the leading
 * java.lang.Thread frames and this class's own frames removed so that the first entry is the
 * caller.
 */
package com.ellelin.xpress.mosjvm.security;

class CallStackProviderImpl implements CallStackProvider {
    @Override
    public String[] getStackTraceClasses() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        int startAt = 0;
        while (startAt < stackTrace.length && stackTrace[startAt].getClassName().equals("java.lang.Thread"))
            startAt ++;
        while (startAt < stackTrace.length && stackTrace[startAt].getClassName().equals("com.ellelin.xpress.mosjvm.security.CallStackProviderImpl"))
            startAt ++;

        String[] classes = new String[stackTrace.length - startAt];
        for (int i = startAt; i < stackTrace.length; i ++)
            classes[i - startAt] = stackTrace[i].getClassName();
        return classes;
    }
}
