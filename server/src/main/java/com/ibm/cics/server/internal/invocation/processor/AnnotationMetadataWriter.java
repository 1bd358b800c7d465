/*
 * Builds, for one annotated type, an XML metadata resource and the generated proxy classes for its
 * methods, writing each through the annotation-processing Filer into the class output. The builder
 * turns each annotated method into one LinkableTargetMetadata entry, and those entries are
 * gathered into a LinkableTargets document. Each method also gets a proxy class from
 * ProxyClassGenerator, and POJO targets get a second, OSGi proxy. The metadata resource is created
 * first but filled in only after every proxy is written, when JAXB marshals the document into it.
 * JAXB and I/O failures are reported as a WriterException against the annotated type.
 */
package com.ibm.cics.server.internal.invocation.processor;

import com.ibm.cics.server.invocation.CICSProgram;
import com.ibm.cics.server.invocation.binding.LinkableTargetMetadata;
import com.ibm.cics.server.invocation.binding.LinkableTargets;
import com.ibm.cics.server.invocation.binding.ObjectFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.List;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.ExecutableElement;
import javax.tools.FileObject;
import javax.tools.StandardLocation;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Class responsible for writing out the LinkableTargetMetadata based on an application class
 * containing methods annotated with {@link CICSProgram}.
 */
public class AnnotationMetadataWriter {
	
	/**
	 * Metadata resources are placed in this package's directory under the class output. For type
	 * com.example.Foo the resource is com.example.Foo.xml in that directory.
	 */
	private static final String METADATA_PACKAGE = "com.ibm.cics.server.invocation.metadata";
	/**
	 * Proxies go to this package for every target type except SPRINGBEAN, which uses a package
	 * derived from the annotated type instead.
	 */
	private static final String PROXY_PACKAGE = "com.ibm.cics.server.invocation.proxy";
	
	private static final String METADATA_EXTENSION = "xml";
	
	/**
	 * Supplies the Filer used for every output file and the element utilities used to find a
	 * type's package.
	 */
	private ProcessingEnvironment processingEnv;
	private LinkableTargetMetadataBuilder metadataBuilder;

	public AnnotationMetadataWriter(ProcessingEnvironment processingEnv) {
		this.processingEnv = processingEnv;
		this.metadataBuilder = new LinkableTargetMetadataBuilder();
	}
	
	/**
	 * Lets the caller supply the builder that produces each method's metadata entry.
	 */
	public AnnotationMetadataWriter(ProcessingEnvironment env, LinkableTargetMetadataBuilder builder) {
		this.processingEnv = env;
		this.metadataBuilder = builder;
	}
	
	/**
	 * Construct the LinkableTargetMetadata and write it out based on the {@link CICSProgram} annotations
	 * on the methods in the supplied type.
	 * 
	 * @param annotatedType A type which contains methods marked with the {@link CICSProgram} annotation.
	 * @throws WriterException if the metadata or a proxy class could not be written
	 */
	public void writeMetadata(AnnotatedType annotatedType) throws WriterException {
		String typeName = annotatedType.getType().getQualifiedName().toString();
		List<AnnotatedMethod> annotatedMethods = annotatedType.getMethods();
		// Every resource this writer creates lists all of the type's annotated methods as
		// originating elements, so each generated file is tied to those source elements.
		ExecutableElement[] originatingElements = new ExecutableElement[annotatedMethods.size()];
		for (int i = 0; i < annotatedMethods.size(); i++) {
			originatingElements[i] = annotatedMethods.get(i).getAnnotatedMethodElement();
		}
		
		ObjectFactory factory = new ObjectFactory();
		try {
			String metadataFileName = getMetadataFileName(typeName);
			// The Filer raises a FilerException, which is an IOException, if the same resource is
			// created twice in one run. That happens, for example, when one type is processed
			// twice, and the IOException branch below handles it.
			FileObject resource = processingEnv.getFiler().createResource(StandardLocation.CLASS_OUTPUT, METADATA_PACKAGE, 
					metadataFileName, originatingElements);
			
			LinkableTargets linkableTargets = factory.createLinkableTargets();
			List<LinkableTargetMetadata> linkableTargetMetadata = linkableTargets.getLinkableTargetMetadata();
			for (AnnotatedMethod annotatedMethod : annotatedMethods) {
				LinkableTargetMetadata metadata = metadataBuilder.buildMetadataFor(typeName, annotatedMethod);
				linkableTargetMetadata.add(metadata);
				// If writing a proxy throws, the loop stops and the metadata resource that was
				// already created is never marshalled.
				createProxyClass(annotatedMethod, annotatedType, originatingElements);
			}

			// The binding context is built from ObjectFactory's package name and its own class
			// loader, so the binding classes are found through the loader that holds them.
			JAXBContext jc = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName(), ObjectFactory.class.getClassLoader());
			Marshaller m = jc.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			// Try-with-resources closes the writer even when marshalling throws.
			try ( Writer writer = resource.openWriter()) {
				m.marshal(linkableTargets, writer);
			}
			
		} catch (JAXBException e) {
			e.printStackTrace();
			String message = MessageFormat.format(Messages.getString("AnnotationMetadataWriter.ERROR__WRITE"), CICSProgram.class.getSimpleName()); //$NON-NLS-1$
			throw new WriterException(message, annotatedType.getType());
		} catch (IOException e) {
			e.printStackTrace();
			String message = MessageFormat.format(Messages.getString("AnnotationMetadataWriter.ERROR__WRITE"), CICSProgram.class.getSimpleName()); //$NON-NLS-1$
			throw new WriterException(message, annotatedType.getType());
		}
	}
	
	private void createProxyClass(AnnotatedMethod annotatedMethod, AnnotatedType annotatedType, ExecutableElement[] originatingElements) throws IOException {
		String destinationPackage = getDestinationPackage(annotatedMethod, annotatedType);
		String proxyFileName = getProxyClassName(annotatedMethod.getUUID());
		// Each proxy is written as a .class resource named LinkBean_ followed by the method's
		// UUID, inside the destination package.
		FileObject proxyClass = processingEnv.getFiler().createResource(StandardLocation.CLASS_OUTPUT, destinationPackage, proxyFileName+".class", originatingElements);
		ProxyClassGenerator generator = new ProxyClassGenerator(annotatedMethod, annotatedType);
		try ( OutputStream os = proxyClass.openOutputStream()) {
			os.write(generator.generate(destinationPackage));
		}

		// For POJO targets, a second proxy with the same simple name is built from the OSGi
		// templates and placed in a ".osgi" subpackage of the destination.
		if (
				annotatedMethod.getTargetType() == CICSProgram.TargetType.POJO) {
			FileObject osgiPojoClass = processingEnv.getFiler().createResource(StandardLocation.CLASS_OUTPUT, destinationPackage + ".osgi", proxyFileName+".class", originatingElements);
			ProxyClassGenerator osgiGenerator = new ProxyClassGenerator(annotatedMethod, annotatedType);
			try ( OutputStream osgiOs = osgiPojoClass.openOutputStream()) {
				osgiOs.write(osgiGenerator.generateOSGi(destinationPackage + ".osgi"));
			} 
		}
	}

	/**
	 * For SPRINGBEAN targets the proxy sits next to the user's type: com.example.Foo gives
	 * com.example plus the fixed suffix below. All other target types use PROXY_PACKAGE.
	 */
	private String getDestinationPackage(AnnotatedMethod annotatedMethod, AnnotatedType annotatedType) {
		String destPackage = PROXY_PACKAGE;
		if (annotatedMethod.getTargetType() == CICSProgram.TargetType.SPRINGBEAN) {
			destPackage = processingEnv.getElementUtils().getPackageOf(annotatedType.getType()).getQualifiedName().toString();
			// The dot is added only when the package name is non-empty, so a type in the unnamed
			// package gets just the suffix.
			if (!destPackage.equals("")) {
				destPackage = destPackage + ".";
			}
			destPackage = destPackage + "cics.proxy";
		}
		return destPackage;
	}

	/**
	 * com.example.Foo becomes com.example.Foo.xml.
	 */
	private String getMetadataFileName(String typeName) {
		return typeName + "." + METADATA_EXTENSION; //$NON-NLS-1$
	}
	
	/**
	 * Uses the generator's own naming, so the file name matches the class name written into the
	 * proxy bytes.
	 */
	private String getProxyClassName(String uuid) {
		return ProxyClassGenerator.getNewSimpleClassName(uuid);
	}

}
