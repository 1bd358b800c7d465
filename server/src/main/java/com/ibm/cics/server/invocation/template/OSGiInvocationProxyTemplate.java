/*
 * Runs an instance method on a new UserClass object for each call, with no container injection.
 * Every failure from construction or from the call is wrapped in InvocationTargetException.
 */
package com.ibm.cics.server.invocation.template;

import com.ibm.cics.server.invocation.InvocationProxy;

import java.lang.reflect.InvocationTargetException;

/**
 * The generated instance must be deployed as an active OSGi service
 */
public class OSGiInvocationProxyTemplate implements InvocationProxy {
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
		// No instance is kept, so each invocation starts with a newly constructed object.
		new UserClass().instanceMethod();
	}

}
