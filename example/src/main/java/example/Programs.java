package example;

import com.ibm.cics.server.invocation.CICSProgram;

/**
 * Two CICS programs: the processor writes their metadata and proxies when this class is compiled.
 */
public class Programs {

	@CICSProgram("HELLO")
	public void hello() {
		System.out.println("Hello from the instance method Programs.hello (program HELLO)");
	}

	@CICSProgram("HELLOST")
	public static void helloStatic() {
		System.out.println("Hello from the static method Programs.helloStatic (program HELLOST)");
	}
}
