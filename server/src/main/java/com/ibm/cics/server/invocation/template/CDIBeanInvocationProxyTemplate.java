/*
 * Calls an instance method on a bean that the container injects, and one application-scoped proxy
 * instance serves all callers. invoke() routes through doInvoke(), so any Throwable, checked or
 * not, is wrapped in InvocationTargetException.
 */
package com.ibm.cics.server.invocation.template;

import com.ibm.cics.server.invocation.InvocationProxy;

import java.lang.reflect.InvocationTargetException;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

/**
 * The generated instance must be annotated with @ApplicationScoped and will inject the bean
 */
@ApplicationScoped
public class CDIBeanInvocationProxyTemplate implements InvocationProxy {
	private static final int PROXY_VERSION = 1;
	
	@Inject
	private transient UserClass bean;

	/* (non-Javadoc)
	 * @see com.ibm.cics.server.invocation.InvocationProxy#invoke()
	 */
	@Override
	public void invoke() throws InvocationTargetException {
		try {
			doInvoke();
		} catch (Throwable t) {
			// Catching Throwable also catches Errors, so callers see every failure through one
			// checked exception type.
			throw new InvocationTargetException(t);
		}
	}

	public int getProxyVersion() {
		return PROXY_VERSION;
	}
	
	//add declared exceptions as needed
	private void doInvoke() throws Throwable {
		bean.instanceMethod();
	}

}
