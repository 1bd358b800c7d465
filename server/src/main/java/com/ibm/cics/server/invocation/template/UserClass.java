package com.ibm.cics.server.invocation.template;

/**
 * The placeholder for the user's class in the proxy templates: the generator replaces every
 * reference to it, and to its methods, with the annotated class and method. Never run.
 */
public class UserClass {

	public void instanceMethod() {
	}

	public static void staticMethod() {
	}
}
