/*
 * Compiles small sources with the CICSProgram processor through the Javac helper and checks its
 * output. It verifies each class's metadata, the proxies in both proxy packages, and the errors
 * and warnings reported at exact lines. The compiled methods record their calls in CALLS, a static
 * list shared with this class, so the list is cleared before proxies run.
 */
package com.ibm.cics.server.internal.invocation.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.server.invocation.InvocationProxy;
import com.ibm.cics.server.invocation.binding.LinkableTargetMetadata;

import java.lang.reflect.InvocationTargetException;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.tools.Diagnostic;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AnnotationProcessorTest {

	/** What the compiled user methods did. */
	public static final List<String> CALLS = new ArrayList<>();

	/**
	 * Proxy simple names from the metadata are appended to this prefix or to its osgi subpackage.
	 */
	private static final String PROXY_PACKAGE = "com.ibm.cics.server.invocation.proxy.";

	/**
	 * Builds each proxy through its no-argument constructor from the loader that holds the
	 * compiled classes.
	 */
	private static InvocationProxy proxy(ClassLoader loader, String className) throws Exception {
		return (InvocationProxy) loader.loadClass(className).getDeclaredConstructor().newInstance();
	}

	@Test
	void generatesMetadataAndProxiesThatRunTheMethods(@TempDir Path dir) throws Exception {
		// The sources refer to this class's CALLS list, so this class must be visible both to the
		// compilation and to the loader.
		Javac javac = new Javac(dir, Map.of("demo/Programs.java", """
				package demo;
				import com.ibm.cics.server.invocation.CICSProgram;
				import com.ibm.cics.server.internal.invocation.processor.AnnotationProcessorTest;
				public class Programs {
					@CICSProgram("INST") public void instance() { AnnotationProcessorTest.CALLS.add("instance"); }
					@CICSProgram("STAT") public static void statik() { AnnotationProcessorTest.CALLS.add("static"); }
					@CICSProgram("FAIL") public void fail() { throw new IllegalStateException("failed"); }
				}
				"""));
		// The supplier builds the diagnostics text only when the check fails.
		assertTrue(javac.success, () -> javac.diagnostics.toString());
		// Valid methods with no targetType set must produce no warnings at all.
		assertEquals(Set.of(), javac.positions(Diagnostic.Kind.WARNING));

		Map<String, LinkableTargetMetadata> metadata = javac.metadata("demo.Programs");
		assertEquals(Set.of("INST", "STAT", "FAIL"), metadata.keySet());
		LinkableTargetMetadata instance = metadata.get("INST");
		assertEquals("demo.Programs", instance.getClassName());
		assertEquals("instance", instance.getMethodName());
		// Without a targetType on a plain class, both the instance and the static method resolve
		// to POJO.
		assertEquals("POJO", instance.getTargetType());
		assertEquals("statik", metadata.get("STAT").getMethodName());
		assertEquals("POJO", metadata.get("STAT").getTargetType());

		// CALLS is static and shared, so it is emptied before any proxy runs.
		CALLS.clear();
		try (URLClassLoader loader = javac.loader()) {
			// The same proxy simple name is looked up in both packages, so every check runs twice.
			for (String proxyPackage : new String[] { PROXY_PACKAGE, PROXY_PACKAGE + "osgi." }) {
				proxy(loader, proxyPackage + instance.getProxyClassName()).invoke();
				proxy(loader, proxyPackage + metadata.get("STAT").getProxyClassName()).invoke();
				InvocationProxy failing = proxy(loader, proxyPackage + metadata.get("FAIL").getProxyClassName());
				// The proxy wraps the method's own IllegalStateException, message included, in
				// InvocationTargetException.
				InvocationTargetException e = assertThrows(InvocationTargetException.class, failing::invoke);
				assertSame(IllegalStateException.class, e.getCause().getClass());
				assertEquals("failed", e.getCause().getMessage());
			}
		}
		// Two rounds of instance then static, because fail throws before anything is added.
		assertEquals(List.of("instance", "static", "instance", "static"), CALLS);
	}

	@Test
	void reportsEachBrokenRuleAtItsElement(@TempDir Path dir) throws Exception {
		// Only the second SAME is marked, because the duplicate is reported at the method that
		// repeats the name. The method is marked NOARGS because Constructors declares only a
		// constructor that takes an argument.
		Map<String, String> broken = Map.of(
				"bad/Methods.java", """
				package bad;
				import com.ibm.cics.server.invocation.CICSProgram;
				public abstract class Methods {
					@CICSProgram("PRIV") void notPublic() {} // ERROR
					@CICSProgram("ABST") public abstract void notConcrete(); // ERROR
					@CICSProgram("ARGS") public void withArguments(int a) {} // ERROR
					@CICSProgram("RETN") public int notVoid() { return 1; } // ERROR
					@CICSProgram("") public void emptyName() {} // ERROR
					@CICSProgram("TOOLONGNM") public void longName() {} // ERROR
					@CICSProgram("BAD-NAME") public void badCharacter() {} // ERROR
					@CICSProgram("SAME") public void first() {}
					@CICSProgram("SAME") public void second() {} // ERROR
					public static class Nested {
						@CICSProgram("NEST") public void nested() {} // ERROR
					}
				}
				""",
				"bad/Constructors.java", """
				package bad;
				import com.ibm.cics.server.invocation.CICSProgram;
				public class Constructors {
					@CICSProgram("CTOR") public Constructors(String a) {} // ERROR
					@CICSProgram("NOARGS") public void method() {} // ERROR
				}
				""");
		// The sets of "File.java:line" are compared whole, so an extra or misplaced error also
		// fails the test.
		assertEquals(marked(broken, "ERROR"), new Javac(dir.resolve("errors"), broken).positions(Diagnostic.Kind.ERROR));

		// DFHPROG and a CDI targetType on a Spring component each draw a warning, yet the source
		// must still compile.
		Map<String, String> warned = Map.of("warn/Warned.java", """
				package warn;
				import com.ibm.cics.server.invocation.CICSProgram;
				import com.ibm.cics.server.invocation.CICSProgram.TargetType;
				@org.springframework.stereotype.Component
				public class Warned {
					@CICSProgram("DFHPROG") public void reserved() {} // WARNING
					@CICSProgram(value = "SPRING", targetType = TargetType.CDI) public void contradicted() {} // WARNING
				}
				""");
		Javac warnings = new Javac(dir.resolve("warnings"), warned);
		assertTrue(warnings.success, () -> warnings.diagnostics.toString());
		assertEquals(marked(warned, "WARNING"), warnings.positions(Diagnostic.Kind.WARNING));
		Map<String, LinkableTargetMetadata> metadata = warnings.metadata("warn.Warned");
		assertEquals(Set.of("DFHPROG", "SPRING"), metadata.keySet());
		// The class's Spring annotation outweighs the explicit CDI, so the metadata records
		// SPRINGBEAN.
		assertEquals("SPRINGBEAN", metadata.get("SPRING").getTargetType());
		// For this target the proxy class is written under the user's package in cics/proxy, here
		// warn/cics/proxy.
		assertTrue(warnings.output.resolve("warn/cics/proxy/" + metadata.get("SPRING").getProxyClassName() + ".class").toFile().isFile());
	}

	/** @return "File.java:line" of each line that ends with the marker */
	private static Set<String> marked(Map<String, String> sources, String marker) {
		// A TreeSet keeps the positions sorted, so a failing assertion lists them in line order.
		Set<String> positions = new TreeSet<>();
		sources.forEach((path, source) -> {
			// Lines count from 1 at the package line, because a text block's opening line break is
			// not part of its content, which matches the compiler's numbering.
			String[] lines = source.split("\n");
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].endsWith("// " + marker)) {
					// Keeps only the file name, for example Methods.java:4 for the PRIV line.
					positions.add(Path.of(path).getFileName() + ":" + (i + 1));
				}
			}
		});
		return positions;
	}
}
