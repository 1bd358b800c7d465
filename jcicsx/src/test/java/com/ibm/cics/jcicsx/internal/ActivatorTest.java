/*
 * Starts an embedded Felix framework with temporary storage, runs the Activator on its bundle
 * context, and registers providers to check the vendor filter. A provider from another vendor is
 * ignored, and one whose vendor starts with IBM becomes the loader's provider. Unregistering that
 * provider clears the setting again, since no other matching provider is tracked.
 */
package com.ibm.cics.jcicsx.internal;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.cics.jcicsx.CICSContextProvider;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

class ActivatorTest {

	@Test
	void tracksTheProviderOfAnIBMVendor(@TempDir Path storage) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			// The loader keeps its provider in static state, so the state is cleared before the
			// activator starts. Otherwise addingService would keep any provider that is already
			// set.
			CICSContextServiceLoader.setCICSContextProvider(null);
			new Activator().start(context);

			CICSContextProvider other = () -> null;
			context.registerService(CICSContextProvider.class, other, vendor("Other Corp"));
			// "Other Corp" does not match service.vendor=IBM*, so the tracker never sees it.
			assertNull(CICSContextServiceLoader.getCICSContextProvider());

			CICSContextProvider ibm = () -> null;
			ServiceRegistration<CICSContextProvider> registration = context.registerService(CICSContextProvider.class, ibm, vendor("IBM Corp"));
			assertSame(ibm, CICSContextServiceLoader.getCICSContextProvider());

			registration.unregister();
			// removedService asks the tracker for another provider, and with none matching the
			// filter it sets null.
			assertNull(CICSContextServiceLoader.getCICSContextProvider());
		} finally {
			framework.stop();
			// Waits up to 10000 ms for the framework to finish stopping before the test ends.
			framework.waitForStop(10000);
		}
	}

	private static java.util.Dictionary<String, Object> vendor(String name) {
		return new java.util.Hashtable<>(Collections.singletonMap(Constants.SERVICE_VENDOR, name));
	}
}
