package com.ibm.cics.jcicsx.internal;

import com.ibm.cics.jcicsx.CICSContextProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

	private ServiceTracker<CICSContextProvider, CICSContextProvider> tracker;

	@Override
	public void start(final BundleContext context) throws Exception {

		/*
		 * Track only CICSContextProvider services whose vendor starts with
		 * IBM.
		 */
		final String filterFor = CICSContextProvider.class.getName();
		final Filter filter = FrameworkUtil.createFilter("(&(objectClass="
				+ filterFor + ")(service.vendor=IBM*))");

		tracker = new ServiceTracker<CICSContextProvider, CICSContextProvider>(context, filter, null) {

			@Override
			public CICSContextProvider addingService(
					final ServiceReference<CICSContextProvider> reference) {

				/*
				 * Hand the first tracked provider to the
				 * CICSContextServiceLoader if none is set yet.
				 */
				final CICSContextProvider service = super.addingService(reference);

				if (CICSContextServiceLoader.getCICSContextProvider() == null) {
					CICSContextServiceLoader.setCICSContextProvider(service);
				}
				return service;
			}

			@Override
			public void removedService(final ServiceReference<CICSContextProvider> reference,
					final CICSContextProvider service) {
				super.removedService(reference, service);
				if (service.equals(CICSContextServiceLoader.getCICSContextProvider())) {
					/*
					 * The service has been removed, so we should make sure
					 * we're no longer using this service, and use another
					 * tracked provider if there is one.
					 */
					CICSContextServiceLoader.setCICSContextProvider(getService());
				}
			}
		};
		tracker.open();
	}

	@Override
	public void stop(final BundleContext context) {
		tracker.close();
	}

}
