package com.ellelin.xpress.mosjvm;

import java.io.IOException;

/**
 * Calls from Java back into mosjvm.dso: output streams and interrupt check of a Mosel context.
 */
public interface MosJvm
{
	public void writeToOutputStream(long context, long dsoContext, byte[] bytes, int offset, int length) throws IOException;
	public void writeToErrorStream(long context, long dsoContext, byte[] bytes, int offset, int length);
	public boolean chkinterrupt(long context, long dsoContext);
}
