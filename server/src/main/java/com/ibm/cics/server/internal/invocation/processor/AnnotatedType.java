package com.ibm.cics.server.internal.invocation.processor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.TypeElement;

/**
 * A class and its methods that carry the CICSProgram annotation.
 */
public class AnnotatedType {

	private final TypeElement type;

	private final List<AnnotatedMethod> methods = new ArrayList<AnnotatedMethod>();

	public AnnotatedType(TypeElement type) {
		this.type = type;
	}

	public TypeElement getType() {
		return type;
	}

	public void addMethod(AnnotatedMethod method) {
		methods.add(method);
	}

	public List<AnnotatedMethod> getMethods() {
		return methods;
	}

	/**
	 * Checks the class as a whole: no two of its methods may claim the same program name.
	 *
	 * @throws ValidationException at the second method that claims a program name
	 */
	public void validate() throws ValidationException {
		Set<String> programNames = new HashSet<String>();
		for (AnnotatedMethod method : methods) {
			if (!programNames.add(method.getProgramName())) {
				AnnotationMirror annotationMirror = AnnotatedMethod.retrieveAnnotationMirror(method.getAnnotatedMethodElement(), AnnotatedMethod.ANNOTATION_CLASS);
				throw new ValidationException(ValidationException.Type.PROGRAM_NAME_DUPLICATED,
						MessageFormat.format(Messages.getString("AnnotatedType.ERROR__PROGRAM_NAME__DUPLICATED"), method.getProgramName()),
						method.getAnnotatedMethodElement(), annotationMirror,
						AnnotatedMethod.retrieveAnnotationValue(annotationMirror, AnnotatedMethod.PROGRAM_NAME_ANNOTATION_VALUE));
			}
		}
	}
}
