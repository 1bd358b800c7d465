/*
 * Calls a static method of UserClass, so no instance is created or held, and invoke() wraps any
 * Throwable from it in InvocationTargetException.
 */
package com.ibm.cics.server.invocation.template;

import com.ibm.cics.server.invocation.InvocationProxy;

import java.lang.reflect.InvocationTargetException;

/**
 * Invokes a static method of the user class.
 */
public class StaticInvocationProxyTemplate implements InvocationProxy {
	private static final int PROXY_VERSION = 1;

	/* (non-Javadoc)
	 * @see com.ibm.cics.server.invocation.InvocationProxy#invoke()
	 */
	@Override
	public void invoke() throws InvocationTargetException {
		try {
			doInvoke();
		} catch (Throwable t) {
			throw new InvocationTargetException(t);
		}
	}

	public int getProxyVersion() {
		return PROXY_VERSION;
	}
	
	//add declared exceptions as needed
	private void doInvoke() throws Throwable {
		// If this is the first use of UserClass, its class initialization errors are also wrapped
		// as the cause.
		UserClass.staticMethod();
	}

}
