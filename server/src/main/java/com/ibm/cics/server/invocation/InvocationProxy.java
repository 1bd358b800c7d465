/*
 * Sets the contract that every proxy below meets: callers run invoke() with no arguments, and any
 * failure of the target reaches them wrapped in InvocationTargetException.
 */
package com.ibm.cics.server.invocation;

import com.ibm.cics.server.CommAreaHolder;

import java.lang.reflect.InvocationTargetException;

/**
 * An invocation proxy that can be configured to call a target program, OSGi service or bean.
 */
public interface InvocationProxy {

	/**
	 * The entry point used by any caller.
	 * 
	 * @throws InvocationTargetException
	 *             any thrown cause
	 */
	public abstract void invoke() throws InvocationTargetException;

	/**
	 * Deprecated; the default implementation resolves nothing.
	 * 
	 * @param arguments
	 *            arguments that could describe the method to be invoked
	 * @return true if resolved.
	 */
	@Deprecated
	default public boolean setArguments(CommAreaHolder commarea, String[] arguments) {
		// Ignores both parameters, so even null input yields false, meaning not resolved.
		return false;
	}

	default public String getClassName() {
		// Fixed fallback for implementations that do not override it.
		return "unknown";
	}
}
