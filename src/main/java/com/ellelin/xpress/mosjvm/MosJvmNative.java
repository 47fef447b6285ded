package com.ellelin.xpress.mosjvm;

import java.io.IOException;

/**
 * Native entry points of mosjvm.dso, registered by the module when it is loaded.
 */
final class MosJvmNative
{
	private MosJvmNative()
	{
	}

	static native void writeToOutputStream(long context, long dsoContext, byte[] bytes, int offset, int length) throws IOException;
	static native void writeToErrorStream(long context, long dsoContext, byte[] bytes, int offset, int length);
	static native boolean pathcheck(long context, long dsoContext, String path, boolean isWrite);
	static native boolean chkinterrupt(long context, long dsoContext);
}
