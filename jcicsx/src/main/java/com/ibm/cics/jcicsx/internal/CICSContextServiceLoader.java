/*
 * Returns a CICSContext from a single CICSContextProvider, found through ServiceLoader and cached
 * in a volatile field. Lookup throws unless exactly one implementation is found, and the
 * package-level setter can install or clear the cached provider.
 */
package com.ibm.cics.jcicsx.internal;

import com.ibm.cics.jcicsx.CICSContext;
import com.ibm.cics.jcicsx.CICSContextProvider;

import java.util.Iterator;
import java.util.ServiceLoader;

public class CICSContextServiceLoader {
	private static ServiceLoader<CICSContextProvider> loader = ServiceLoader.load(CICSContextProvider.class);
	private static volatile CICSContextProvider cicsContextProvider = null;

	public static CICSContext getCICSContext() {
		// Reads the volatile field once into a local, so a concurrent clear between the null check
		// and the call cannot cause a null dereference.
		CICSContextProvider provider = cicsContextProvider;
		if (provider != null) {
			return provider.getCICSContext();
		} else {
			final Iterator<CICSContextProvider> iterator = loader.iterator();
			if (iterator.hasNext()) {
				provider = iterator.next();
				// Check for more implementations
				if (iterator.hasNext()) {
					throw new RuntimeException("Too many implementations of the " + CICSContextProvider.class
							+ " interface have been found");
				}
				// Cached only once the single-implementation check passes, so later calls skip the
				// lookup.
				cicsContextProvider = provider;
			} else {
				throw new RuntimeException("No implementations of the " + CICSContextProvider.class
						+ " interface have been found");
			}
		}
		return provider.getCICSContext();
	}

	/**
	 * For use by activator only
	 * @param cicsContextProvider the provider to use, or null to clear it
	 */
	static void setCICSContextProvider(CICSContextProvider cicsContextProvider) {
		// Passing null makes the next getCICSContext call search the ServiceLoader again.
		CICSContextServiceLoader.cicsContextProvider = cicsContextProvider;
	}

	static CICSContextProvider getCICSContextProvider() {
		return cicsContextProvider;
	}

}
