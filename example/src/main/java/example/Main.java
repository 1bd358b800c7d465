/*
 * Loads the metadata that the annotation processor wrote for Programs, runs the proxy of each
 * program named in args, then prints the class of the current context. It then builds a
 * container's data from the same args piece by piece and reads it back as UTF-8 text.
 */
package example;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.ibm.cics.jcicsx.BITContainer;
import com.ibm.cics.jcicsx.CICSContext;
import com.ibm.cics.jcicsx.Deserializers;
import com.ibm.cics.jcicsx.Serializer;
import com.ibm.cics.server.invocation.InvocationProxy;
import com.ibm.cics.server.invocation.binding.LinkableTargetMetadata;
import com.ibm.cics.server.invocation.binding.LinkableTargets;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.bind.JAXB;

import stubs.InMemoryBITContainer;

/**
 * Does the transaction server's part: links to each program named on the command line through the
 * metadata and proxies that the processor generated, then uses the library with the stand-in server.
 */
public class Main {

	/**
	 * The path is derived from the class's binary name, here
	 * /com/ibm/cics/server/invocation/metadata/example.Programs.xml, with the dots of the class
	 * name kept as they are.
	 */
	private static final String METADATA = "/com/ibm/cics/server/invocation/metadata/" + Programs.class.getName() + ".xml";

	/**
	 * The trailing dot is needed because proxy simple names from the metadata are appended
	 * directly to this prefix.
	 */
	private static final String PROXY_PACKAGE = "com.ibm.cics.server.invocation.proxy.";

	public static void main(String[] args) throws Exception {
		LinkableTargets targets;
		// The stream is closed as soon as unmarshalling finishes, before any proxy runs.
		try (InputStream metadata = Main.class.getResourceAsStream(METADATA)) {
			targets = JAXB.unmarshal(metadata, LinkableTargets.class);
		}
		// Names are linked in the order given, and an unknown name only prints a message, so the
		// loop goes on.
		for (String program : args) {
			link(targets, program);
		}

		System.out.println("Context: " + CICSContext.getCICSContext().getClass().getName());

		// Writes the UTF-8 bytes of each value.
		Serializer<String> utf8 = (value, out) -> out.write(value.getBytes(UTF_8));
		BITContainer container = new InMemoryBITContainer("WORDS");
		container.putWith(utf8, "Words:");
		for (String word : args) {
			// The 4 sets the size of the pieces the bytes are written in, as the tests do with 2,
			// and the appended text is the same either way.
			container.appendWith(utf8, 4, " " + word);
		}
		// Since "Words:" is always put first, the data is never empty, so the deserializer never
		// gets empty input here.
		String words = Deserializers.stringDeserializer(UTF_8).deserialize(new ByteArrayInputStream(container.get()));
		System.out.println("Read back from container " + container.getName() + ": " + words);
	}

	private static void link(LinkableTargets targets, String program) throws Exception {
		for (LinkableTargetMetadata target : targets.getLinkableTargetMetadata()) {
			if (target.getProgramName().equals(program)) {
				// Matching is exact and case-sensitive, the first match wins, and its proxy is
				// built through its no-argument constructor.
				Class<?> proxyClass = Class.forName(PROXY_PACKAGE + target.getProxyClassName());
				((InvocationProxy) proxyClass.getDeclaredConstructor().newInstance()).invoke();
				return;
			}
		}
		// Reached only when no target matched, because a match returns.
		System.out.println("No program " + program + " in the metadata");
	}
}
