/*
 * Resolves an action to a static method declared on this class. It strips the text up to the last
 * '.', then matches by name and argument count. It invokes the first match that succeeds, casts
 * the result to `NetworkJob`, and returns null if none succeeds.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

import java.lang.reflect.Method;

public class ReflectiveJobFactory {
	public final static String logTag = ServiceConstants.getLogTag(ReflectiveJobFactory.class);

	public static NetworkJob createJobByName(String action, Object... arguments) {
		action = stripPackageName(action);
		for (Method m: methods) {
			if (m.getName().equals(action) 
					    && m.getParameterTypes().length == arguments.length) {
				try {
					// If invoke fails, for example because the argument types differ, the error is
					// logged and the loop tries the next method with the same name and count.
					return (NetworkJob)m.invoke(null, arguments);
				} catch (Exception e) {
					Log.e(logTag, "Refelction wrong to find function!!");
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Filled at class load, so it is ready before createJobByName first runs.
	 */
	private final static Method[] methods = ReflectiveJobFactory.class.getDeclaredMethods();
	
	private static String stripPackageName(String action) {
		// "a.b.Foo" becomes "Foo". With no '.', lastIndexOf gives -1, so substring(0) returns the
		// whole string.
		return action.substring(action.lastIndexOf('.')+1);
	}
}
