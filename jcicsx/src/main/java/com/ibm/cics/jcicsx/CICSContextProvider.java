package com.ibm.cics.jcicsx;

/**
 * Supplies the {@link CICSContext}; the transaction server registers one, through
 * ServiceLoader or as an OSGi service.
 */
public interface CICSContextProvider {

	/**
	 * @return the current {@link CICSContext}
	 */
	CICSContext getCICSContext();
}
