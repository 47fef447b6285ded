/*
 * Loads the native mosjvm.dso library and forwards output, path checks and interrupt checks to
 * MosJvmNative, but only while MosJvmEnv reports a connection. get and set are native and hold the
 * current instance on the native side.
 */
package com.ellelin.xpress.mosjvm;

import java.io.File;
import java.io.IOException;

public class MosJvmImpl implements MosJvmSecure
{
	public static synchronized MosJvmImpl init(String dsoPath)
	{
		return new MosJvmImpl(dsoPath);
	}
	private MosJvmImpl(String dsoPath)
	{
		// The library is resolved as mosjvm.dso inside dsoPath, and System.load requires an
		// absolute path.
		System.load(new File(new File(dsoPath), "mosjvm.dso").getAbsolutePath());
	}

	public native static MosJvmSecure get();
	public native static void set(MosJvmSecure newMosJvm);

	/**
	 * Output written before connecting or after disconnecting is silently dropped.
	 */
	public void writeToOutputStream(long context, long dsoContext, byte[] bytes, int offset, int length) throws IOException
	{
		if(MosJvmEnv.isConnected)
		{
			MosJvmNative.writeToOutputStream(context, dsoContext, bytes, offset, length);
		} // else ignore
	}
	public void writeToErrorStream(long context, long dsoContext, byte[] bytes, int offset, int length)
	{
		if(MosJvmEnv.isConnected)
		{
			MosJvmNative.writeToErrorStream(context, dsoContext, bytes, offset, length);
		} // else ignore
	}
	public boolean pathcheck(long context, long dsoContext, String path, boolean isWrite)
	{
		if(MosJvmEnv.isConnected)
		{
			return MosJvmNative.pathcheck(context, dsoContext, path, isWrite);
		} else
		{
			// deny until connected to mosjvm.dso
			return false;
		}
	}

	/**
	 * Unlike the other forwarding methods, this one throws when not connected, so interrupt
	 * polling must only happen after connecting.
	 */
	public boolean chkinterrupt(long context, long dsoContext)
	{
		if(MosJvmEnv.isConnected)
		{
			return MosJvmNative.chkinterrupt(context, dsoContext);
		} else
		{
			throw new IllegalStateException("Should never call chkinterrupt when not connected to MosJvmEnv");
		}
	}
}
