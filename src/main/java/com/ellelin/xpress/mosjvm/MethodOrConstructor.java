/*
 * Adapts reflective Method and Constructor objects to one interface so callers can inspect and
 * invoke either kind the same way. Each static wrap factory returns an anonymous implementation
 * that forwards every query to the wrapped object. A constructor reports the name "<init>", gives
 * its declaring class as the return type, and creates a new instance when invoked. Equality and
 * hashing delegate to the wrapped object, so two wrappers around the same Method or Constructor
 * compare equal and hash alike.
 */
package com.ellelin.xpress.mosjvm;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public interface MethodOrConstructor
{
	public boolean isConstructor();
	public String getName();
	public int getParameterCount();
	public Class<?>[] getParameterTypes();
	public Class<?> getReturnType();
	public boolean isVarArgs();
	public int getModifiers();
	/**
	 * For a method, obj is the receiver; for a constructor, obj is ignored and the new instance is
	 * returned. The declared exceptions cover both cases.
	 */
	public Object invoke(Object obj, Object... args)
		throws IllegalAccessException, IllegalArgumentException, InvocationTargetException,
		       InstantiationException, ExceptionInInitializerError;
	/**
	 * Returns the underlying Method or Constructor, which equals uses to compare wrappers.
	 */
	public Object getWrappedObject();

	static MethodOrConstructor wrap(Method mth)
	{
		return new MethodOrConstructor()
		{
			public boolean isConstructor() { return false; }
			public String getName() { return mth.getName(); }
			public int getParameterCount() { return mth.getParameterCount(); }
			public Class<?>[] getParameterTypes() { return mth.getParameterTypes(); }
			public Class<?> getReturnType() { return mth.getReturnType(); }
			public boolean isVarArgs() { return mth.isVarArgs(); }
			public int getModifiers() { return mth.getModifiers(); }
			public Object invoke(Object obj, Object... args) throws IllegalAccessException,
				IllegalArgumentException, InvocationTargetException, InstantiationException,
				ExceptionInInitializerError
			{
				return mth.invoke(obj, args);
			}
			public Object getWrappedObject() { return mth; }
			public int hashCode() { return mth.hashCode(); }
			public boolean equals(Object rhs)
			{
				if(rhs instanceof MethodOrConstructor)
				{
					// Comparing against the other wrapper's underlying object means a method
					// wrapper never equals a constructor wrapper, because Method.equals rejects a
					// Constructor.
					return mth.equals(((MethodOrConstructor)rhs).getWrappedObject());
				} else
				{
					return false;
				}
			}
		};
	}
	static MethodOrConstructor wrap(Constructor cons)
	{
		return new MethodOrConstructor()
		{
			public boolean isConstructor() { return true; }
			public String getName() { return "<init>"; }
			public int getParameterCount() { return cons.getParameterCount(); }
			public Class<?>[] getParameterTypes() { return cons.getParameterTypes(); }
			public Class<?> getReturnType() { return cons.getDeclaringClass(); }
			public boolean isVarArgs() { return cons.isVarArgs(); }
			public int getModifiers() { return cons.getModifiers(); }
			public Object invoke(Object obj, Object... args) throws IllegalAccessException,
				IllegalArgumentException, InvocationTargetException, InstantiationException,
				ExceptionInInitializerError
			{
				// obj is not used here: newInstance receives only the argument array.
				return cons.newInstance(args);
			}
			public Object getWrappedObject() { return cons; }
			public int hashCode() { return cons.hashCode(); }
			public boolean equals(Object rhs)
			{
				if(rhs instanceof MethodOrConstructor)
				{
					return cons.equals(((MethodOrConstructor)rhs).getWrappedObject());
				} else
				{
					return false;
				}
			}
		};
	}
}
