/*
 * Checked exception reporting that a Java class or member named in a Mosel call could not be
 * resolved; the two-argument form keeps the cause.
 */
package com.ellelin.xpress.mosjvm;

public class MosJvmInvocationTargetNotFoundException extends Exception {

	public MosJvmInvocationTargetNotFoundException(String message) {
		super(message);
	}

	public MosJvmInvocationTargetNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
