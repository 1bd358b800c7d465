/*
 * Writes the given sources under a directory and compiles them into its classes folder with the
 * system compiler. The result and all diagnostics are kept. The constructor does the whole
 * compilation, so each instance stands for one finished compile. The other methods only read its
 * output: diagnostic positions, the metadata XML the processor wrote, and a class loader over the
 * compiled classes.
 */
package com.ibm.cics.server.internal.invocation.processor;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.ibm.cics.server.invocation.binding.LinkableTargetMetadata;
import com.ibm.cics.server.invocation.binding.LinkableTargets;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import javax.xml.bind.JAXB;

/**
 * Compiles sources as a user's build would: the processor is found through its registration on the class path.
 */
final class Javac {

	/**
	 * This is the -d directory, holding both the compiled classes and the metadata XML.
	 */
	final Path output;
	final boolean success;
	final List<Diagnostic<? extends JavaFileObject>> diagnostics;

	/** @param sources source text by its file's path below the source root */
	Javac(Path dir, Map<String, String> sources) throws IOException {
		output = Files.createDirectories(dir.resolve("classes"));
		List<Path> files = new ArrayList<>();
		for (Map.Entry<String, String> source : sources.entrySet()) {
			Path file = dir.resolve("src").resolve(source.getKey());
			Files.createDirectories(file.getParent());
			files.add(Files.writeString(file, source.getValue()));
		}
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> collector = new DiagnosticCollector<>();
		try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(collector, null, UTF_8)) {
			// Passing the test JVM's class path without -processor lets the compiler discover the
			// processor through its service registration. call() is true only when compilation had
			// no errors.
			success = compiler.getTask(null, fileManager, collector,
					List.of("-d", output.toString(), "-classpath", System.getProperty("java.class.path")), null,
					fileManager.getJavaFileObjectsFromPaths(files)).call();
		}
		// The collector holds every diagnostic of the task, including the processor's.
		diagnostics = collector.getDiagnostics();
	}

	/** @return "File.java:line" of each diagnostic of this kind */
	Set<String> positions(Diagnostic.Kind kind) {
		// A TreeSet sorts the positions as strings and drops duplicates. Two errors on one line
		// give one entry, and "Bean.java:10" sorts before "Bean.java:9".
		return diagnostics.stream().filter(d -> d.getKind() == kind)
				.map(d -> Path.of(d.getSource().getName()).getFileName() + ":" + d.getLineNumber())
				.collect(Collectors.toCollection(TreeSet::new));
	}

	/** @return the metadata written for the class, by program name */
	Map<String, LinkableTargetMetadata> metadata(String className) {
		// The class name stays dotted, so "spring.Bean" reads metadata/spring.Bean.xml.
		Path file = output.resolve("com/ibm/cics/server/invocation/metadata/" + className + ".xml");
		// Collectors.toMap throws IllegalStateException if two targets share a program name.
		return JAXB.unmarshal(file.toFile(), LinkableTargets.class).getLinkableTargetMetadata().stream()
				.collect(Collectors.toMap(LinkableTargetMetadata::getProgramName, Function.identity()));
	}

	URLClassLoader loader() throws IOException {
		// The parent is the test's loader, so shared types such as InvocationProxy are the classes
		// the test casts to. The caller closes the loader.
		return new URLClassLoader(new URL[] { output.toUri().toURL() }, getClass().getClassLoader());
	}
}
