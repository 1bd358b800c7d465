/*
 * Copies the program name, class name, method simple name, target type and proxy class name of one
 * annotated method into a new metadata record.
 */
package com.ibm.cics.server.internal.invocation.processor;

import com.ibm.cics.server.invocation.binding.LinkableTargetMetadata;

/**
 * Builds the metadata that describes one annotated method as a linkable target.
 */
public class LinkableTargetMetadataBuilder {

	public LinkableTargetMetadata buildMetadataFor(String typeName, AnnotatedMethod annotatedMethod) {
		LinkableTargetMetadata metadata = new LinkableTargetMetadata();
		metadata.setProgramName(annotatedMethod.getProgramName());
		metadata.setClassName(typeName);
		metadata.setMethodName(annotatedMethod.getAnnotatedMethodElement().getSimpleName().toString());
		// Stores the enum constant's name, for example POJO, as text.
		metadata.setTargetType(annotatedMethod.getTargetType().name());
		// Only a simple name is stored, and readers add a package prefix before loading the class.
		metadata.setProxyClassName(ProxyClassGenerator.getNewSimpleClassName(annotatedMethod.getUUID()));
		return metadata;
	}
}
