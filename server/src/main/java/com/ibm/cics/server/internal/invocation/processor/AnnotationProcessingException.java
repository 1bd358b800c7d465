/*
 * Base class for the processor's reportable problems. It keeps the message together with the
 * element, annotation mirror and annotation value that the problem is reported against. A subclass
 * may leave the annotation or value null, as WriterException does.
 */
package com.ibm.cics.server.internal.invocation.processor;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;

/**
 * A problem that the processor reports against an element, and optionally its annotation and value.
 */
public abstract class AnnotationProcessingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Marked transient because these compiler model objects belong to one compilation, so a
	 * serialized copy keeps only the message.
	 */
	private final transient Element element;

	private final transient AnnotationMirror annotation;

	private final transient AnnotationValue value;

	protected AnnotationProcessingException(String message, Element element, AnnotationMirror annotation, AnnotationValue value) {
		super(message);
		this.element = element;
		this.annotation = annotation;
		this.value = value;
	}

	public Element getElement() {
		return element;
	}

	public AnnotationMirror getAnnotation() {
		return annotation;
	}

	public AnnotationValue getValue() {
		return value;
	}
}
