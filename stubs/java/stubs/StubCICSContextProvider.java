/*
 * Stand-in for the transaction server: the server hands the library its CICSContextProvider.
 * This one is registered in META-INF/services so that ServiceLoader finds it outside the server.
 */
package stubs;

import com.ibm.cics.jcicsx.CICSContext;
import com.ibm.cics.jcicsx.CICSContextProvider;

public class StubCICSContextProvider implements CICSContextProvider {

	/** Stand-in for the transaction server's context of the current task; it holds nothing. */
	public static class StubCICSContext implements CICSContext {
	}

	private final CICSContext context = new StubCICSContext();

	@Override
	public CICSContext getCICSContext() {
		return context;
	}
}
