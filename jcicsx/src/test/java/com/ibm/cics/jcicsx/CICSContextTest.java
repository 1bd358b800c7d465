/*
 * Checks how CICSContext finds its provider. On the test class path it returns the registered
 * provider's context, and in a loader that holds only the library's classes the lookup fails with
 * a message naming the provider interface.
 */
package com.ibm.cics.jcicsx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

import stubs.StubCICSContextProvider;

class CICSContextTest {

	@Test
	void findsTheRegisteredProviderThroughServiceLoader() {
		assertInstanceOf(StubCICSContextProvider.StubCICSContext.class, CICSContext.getCICSContext());
	}

	@Test
	void failsWhenNoProviderIsRegistered() throws Exception {
		// the library's own classes alone, in a loader that sees no registration
		URL libraryClasses = CICSContext.class.getProtectionDomain().getCodeSource().getLocation();
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// The parent is the platform loader, so neither the test classes nor their registration
		// are visible. The context loader is switched as well, so a lookup through it sees only
		// this loader.
		try (URLClassLoader isolated = new URLClassLoader(new URL[] { libraryClasses }, ClassLoader.getPlatformClassLoader())) {
			thread.setContextClassLoader(isolated);
			Method getCICSContext = isolated.loadClass(CICSContext.class.getName()).getMethod("getCICSContext");
			// Reflection wraps the thrown exception, so the message is read from its cause. The
			// expected text uses the isolated copy of the interface, whose string form starts with
			// "interface ".
			InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> getCICSContext.invoke(null));
			assertEquals("No implementations of the " + isolated.loadClass(CICSContextProvider.class.getName())
					+ " interface have been found", e.getCause().getMessage());
		} finally {
			// Restored in finally so later code on this thread keeps its loader.
			thread.setContextClassLoader(previous);
		}
	}
}
