/*
 * Adds to the base problem the rule that was broken, chosen from the Type constants. Callers and
 * tests can then tell the rules apart without parsing the localized message.
 */
package com.ibm.cics.server.internal.invocation.processor;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;

/**
 * An annotated element that breaks one of the processor's rules.
 */
public class ValidationException extends AnnotationProcessingException {

	private static final long serialVersionUID = 1L;

	/** The rule that was broken. */
	public enum Type {
		ANNOTATION_NOT_ON_METHOD,
		METHOD_NOT_PUBLIC,
		METHOD_NOT_CONCRETE,
		CLASS_IS_NESTED,
		METHOD_HAS_ARGS,
		METHOD_HAS_NON_VOID_RETURN_TYPE,
		CLASS_MISSING_NO_ARGS_CONSTRUCTOR,
		PROGRAM_NAME_MISSING,
		PROGRAM_NAME_BAD_LENGTH,
		PROGRAM_NAME_BAD_CHARS,
		PROGRAM_NAME_RESERVED_FOR_CICS,
		/**
		 * Raised by AnnotatedType.validate at the second method in a class that repeats a program
		 * name, not at the first.
		 */
		PROGRAM_NAME_DUPLICATED
	}

	private final Type type;

	public ValidationException(Type type, String message, Element element, AnnotationMirror annotation) {
		// Passes a null value, for rules about the element or annotation as a whole rather than
		// one of its values.
		this(type, message, element, annotation, null);
	}

	public ValidationException(Type type, String message, Element element, AnnotationMirror annotation, AnnotationValue value) {
		super(message, element, annotation, value);
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
