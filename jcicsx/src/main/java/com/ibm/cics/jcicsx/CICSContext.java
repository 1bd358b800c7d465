package com.ibm.cics.jcicsx;

import com.ibm.cics.jcicsx.internal.CICSContextServiceLoader;

/**
 * The context of the current CICS task.
 */
public interface CICSContext {

	/**
	 * @return the context supplied by the registered {@link CICSContextProvider}
	 */
	static CICSContext getCICSContext() {
		return CICSContextServiceLoader.getCICSContext();
	}
}
