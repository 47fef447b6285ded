package com.ellelin.xpress.mosjvm;

/**
 * The link to mosjvm.dso that the restrictions managers consult: adds Mosel's path check.
 */
public interface MosJvmSecure extends MosJvm
{
	public boolean pathcheck(long context, long dsoContext, String path, boolean isWrite);
}
