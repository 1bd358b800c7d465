/*
 * Tests that compiling a bean with a `CICSProgram` method produces a proxy that a container can
 * manage and that calls the container's own instance of the bean. Each test compiles a one-method
 * Bean into a temporary directory, reads the metadata written for program BEAN, loads the proxy
 * class from the compiled output, invokes it and checks the shared static TARGETS list. The
 * generated run() method records `this` in TARGETS, so the list shows which instances ran. The
 * Spring test also checks that the proxy binds itself in JNDI. The CDI test runs Weld with only
 * the bean and proxy classes.
 */
package com.ibm.cics.server.internal.invocation.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cics.server.invocation.InvocationProxy;
import com.ibm.cics.server.invocation.binding.LinkableTargetMetadata;

import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

public class ContainerProxyTest {

	/** The instances that the compiled user methods ran on. */
	public static final List<Object> TARGETS = new ArrayList<>();

	/**
	 * The annotation goes in fully qualified, so the source needs no imports. A failed compile
	 * reports the compiler's diagnostics as the assertion message.
	 */
	private static Javac compileBean(Path dir, String packageName, String classAnnotation) throws Exception {
		Javac javac = new Javac(dir, Map.of(packageName + "/Bean.java", """
				package %s;
				@%s
				public class Bean {
					@com.ibm.cics.server.invocation.CICSProgram("BEAN")
					public void run() { com.ibm.cics.server.internal.invocation.processor.ContainerProxyTest.TARGETS.add(this); }
				}
				""".formatted(packageName, classAnnotation)));
		assertTrue(javac.success, () -> javac.diagnostics.toString());
		// TARGETS is static and keeps entries from earlier tests until it is cleared here.
		TARGETS.clear();
		return javac;
	}

	@Test
	@SuppressWarnings("deprecation")
	void springProxyCallsTheContextsBeanAndBindsItselfInJndi(@TempDir Path dir) throws Exception {
		Javac javac = compileBean(dir, "spring", "org.springframework.stereotype.Component");
		// The map is keyed by program name, so "BEAN" matches the value given to `CICSProgram` in
		// the source.
		LinkableTargetMetadata metadata = javac.metadata("spring.Bean").get("BEAN");
		// The target type follows the class annotation: `@Component` gives SPRINGBEAN.
		assertEquals("SPRINGBEAN", metadata.getTargetType());

		// An activated JNDI builder makes the `new InitialContext()` below reach the context the
		// proxy binds into. The finally block deactivates it so later tests don't see it.
		SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		try (URLClassLoader loader = javac.loader(); AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			context.setClassLoader(loader);
			// The JVM server's environment entry: its dotted name can't reach a test JVM that Maven forks through
			// /bin/sh, so the context's systemEnvironment is given it directly.
			context.getBeanFactory().registerSingleton("systemEnvironment", Map.of("com.ibm.cics.jvmserver.name", "TESTJVMS"));
			// The Spring proxy is generated under the bean's package, in spring.cics.proxy, so
			// scanning "spring" registers both Bean and its proxy.
			context.scan("spring");
			context.refresh();
			InvocationProxy proxy = (InvocationProxy) context.getBean(loader.loadClass("spring.cics.proxy." + metadata.getProxyClassName()));
			proxy.invoke();
			// Equality with a one-element list of the context's bean proves one call, made on the
			// context's singleton rather than on a new Bean.
			assertEquals(List.of(context.getBean(loader.loadClass("spring.Bean"))), TARGETS);
			// The proxy must be bound under its proxy class name as this exact instance.
			assertSame(proxy, new InitialContext().lookup(metadata.getProxyClassName()));
		} finally {
			jndi.deactivate();
		}
	}

	@Test
	void cdiProxyCallsTheInjectedBean(@TempDir Path dir) throws Exception {
		Javac javac = compileBean(dir, "cdi", "javax.enterprise.context.ApplicationScoped");
		LinkableTargetMetadata metadata = javac.metadata("cdi.Bean").get("BEAN");
		// `@ApplicationScoped` gives the target type CDI.
		assertEquals("CDI", metadata.getTargetType());

		try (URLClassLoader loader = javac.loader()) {
			Class<?> beanClass = loader.loadClass("cdi.Bean");
			// Unlike the Spring proxy, the CDI proxy lives in a fixed package whatever the bean's
			// package.
			Class<?> proxyClass = loader.loadClass("com.ibm.cics.server.invocation.proxy." + metadata.getProxyClassName());
			// With discovery disabled, only these two classes are beans. Bean must be added so the
			// proxy has something to inject.
			Weld weld = new Weld().disableDiscovery().setClassLoader(loader).addBeanClasses(beanClass, proxyClass);
			try (WeldContainer container = weld.initialize()) {
				((InvocationProxy) container.select(proxyClass).get()).invoke();
				assertEquals(1, TARGETS.size());
				// Comparing the exact class shows that run() executed on the Bean instance itself,
				// not on a subclass such as a client proxy.
				assertSame(beanClass, TARGETS.get(0).getClass());
			}
		}
	}
}
