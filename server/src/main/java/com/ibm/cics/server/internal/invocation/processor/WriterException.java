package com.ibm.cics.server.internal.invocation.processor;

import javax.lang.model.element.Element;

/**
 * The metadata or a proxy class of a type could not be written.
 */
public class WriterException extends AnnotationProcessingException {

	private static final long serialVersionUID = 1L;

	public WriterException(String message, Element element) {
		super(message, element, null, null);
	}
}
