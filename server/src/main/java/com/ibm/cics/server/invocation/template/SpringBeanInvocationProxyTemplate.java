/*
 * Calls an instance method on a UserClass bean that Spring autowires into this component, and
 * wraps every Throwable in InvocationTargetException. After injection, register() binds the proxy
 * in JNDI under its simple class name, but only when the JVM server environment entry resolved to
 * a value.
 */
package com.ibm.cics.server.invocation.template;

import com.ibm.cics.server.invocation.InvocationProxy;

import java.lang.reflect.InvocationTargetException;

import javax.annotation.PostConstruct;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The generated instance must be deployed as an active bean.
 * <br>When running in a JVM server, the proxy instance is registered in JNDI with a binding to its simple class name.
 */
@Component
public class SpringBeanInvocationProxyTemplate implements InvocationProxy {
	private static final int PROXY_VERSION = 1;

	@Autowired
	private UserClass autowiredObject;

	@Value("#{systemEnvironment['com.ibm.cics.jvmserver.name']}")
	private String jvmServer;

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
		autowiredObject.instanceMethod();
	}
	
	// bind in JNDI only when the JVM server name is available
	@PostConstruct
	public void register() {
		// A missing environment entry leaves jvmServer null, so registration is skipped without
		// error.
		if (jvmServer != null) {
			try {
				InitialContext jndi=new InitialContext();
				// rebind replaces any existing binding under the same name instead of failing on a
				// duplicate.
				jndi.rebind(getClass().getSimpleName(), this);
			} catch (NamingException ex) {
				// A naming failure becomes unchecked, so the post-construct step fails bean
				// creation.
				throw new RuntimeException(ex);
			}
		}
		
	}

}
