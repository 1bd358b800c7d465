/*
 * Wraps a method carrying the CICSProgram annotation during annotation processing, works out which
 * target type it will run as, and rejects it if it breaks the rules for a program entry point. The
 * constructor drives everything in a fixed order: it casts the element, reads the annotation,
 * resolves the target type from the enclosing class's Spring or CDI annotations, draws a random
 * UUID, and then runs the method-shape checks and the program-name checks. Each check throws
 * ValidationException on its first failure. Failures carry the annotation mirror and value so the
 * compiler can point at the exact source location. The reserved-prefix check is a separate public
 * method that callers run themselves.
 */
package com.ibm.cics.server.internal.invocation.processor;

import com.ibm.cics.server.invocation.CICSProgram;
import com.ibm.cics.server.invocation.CICSProgram.TargetType;

import java.lang.annotation.Annotation;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.processing.ProcessingEnvironment;
import javax.enterprise.context.NormalScope;
import javax.inject.Inject;
import javax.inject.Qualifier;
import javax.inject.Scope;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.util.ElementKindVisitor7;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

import org.springframework.stereotype.Component;

/**
 * The targeted method which the {@link CICSProgram} annotation is applied to.
 */
public class AnnotatedMethod {

	/** Regex pattern that only permits: ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz 0123456789 $,@,# */
	private final static String PROGRAM_NAME_PATTERN = "[A-Za-z0-9$@#]+";

	/** CICS-supplied definitions use a reserved 'DFH' prefix. */
	private final static String CICS_RESERVED_PREFIX = "DFH";

	/**
	 * Used to find this annotation's mirror by comparing its canonical name with each mirror's
	 * qualified name.
	 */
	public final static Class<CICSProgram> ANNOTATION_CLASS = CICSProgram.class;

	/**
	 * Element name of the program name in CICSProgram, used to find its AnnotationValue so errors
	 * can point at the written name.
	 */
	public final static String PROGRAM_NAME_ANNOTATION_VALUE = "value";
	/**
	 * Looked up only so the mismatch warning can point at the written targetType value.
	 */
	private final static String TARGET_TYPE_ANNOTATION_VALUE = "targetType";

	// Error strings

	private final static String ERROR__ANNOTATION__DISALLOWED_LOCATION = MessageFormat.format(Messages.getString("AnnotatedMethod.ERROR__ANNOTATION__DISALLOWED_LOCATION"), CICSProgram.class.getSimpleName());
	/**
	 * Each template is formatted once, when the class loads, with the annotation's simple name as
	 * its single format argument.
	 */
	private final static String ERROR__ANNOTATION__METHOD_NOT_PUBLIC = MessageFormat.format(Messages.getString("AnnotatedMethod.ERROR__ANNOTATION__METHOD_NOT_PUBLIC"), CICSProgram.class.getSimpleName());
	private final static String ERROR__ANNOTATION__METHOD_NOT_CONCRETE = MessageFormat.format(Messages.getString("AnnotatedMethod.ERROR__ANNOTATION__METHOD_NOT_CONCRETE"), CICSProgram.class.getSimpleName());
	private final static String ERROR__ANNOTATION__METHOD_HAS_ARGS = MessageFormat.format(Messages.getString("AnnotatedMethod.ERROR__ANNOTATION__METHOD_HAS_ARGS"), CICSProgram.class.getSimpleName());
	private final static String ERROR__ANNOTATION__TYPE_NOT_TOP_LEVEL = MessageFormat.format(Messages.getString("AnnotatedMethod.ERROR__ANNOTATION__TYPE_NOT_TOP_LEVEL"), CICSProgram.class.getSimpleName());
	private final static String ERROR__ANNOTATION__TYPE_MISSING_NO_ARGS_CONSTRUCTOR = MessageFormat.format(Messages.getString("AnnotatedMethod.ERROR__ANNOTATION__TYPE_MISSING_NO_ARGS_CONSTRUCTOR"), CICSProgram.class.getSimpleName());
	private final static String ERROR__ANNOTATION__METHOD_NOT_VOID = MessageFormat.format(Messages.getString("AnnotatedMethod.ERROR__ANNOTATION__METHOD_NOT_VOID"), CICSProgram.class.getSimpleName());

	/** An ExecutableElement represents a method, constructor, or initialiser, i.e. this element is a method. */
	private final ExecutableElement annotatedMethodElement;

	/** The required program name. */
	private final String programName;

	/** Method UUID. */
	private final UUID uuid;

	/** Processor helper. */
	private ProcessingEnvironment processingEnv;

	/**
	 * Set only by the constructor, and never UNSPECIFIED afterwards, because determineTargetType
	 * maps UNSPECIFIED to POJO.
	 */
	private TargetType targetType;

	public AnnotatedMethod(Element annotatedElement, ProcessingEnvironment processingEnv) throws ValidationException {
		this.processingEnv = processingEnv;
		annotatedMethodElement = (ExecutableElement) annotatedElement;

		CICSProgram annotation =  annotatedMethodElement.getAnnotation(CICSProgram.class);
		// Must be resolved before validation, because validateClassHasNoArgsConstructor reads this
		// field to skip Spring and CDI targets.
		targetType = determineTargetType(annotation);

		programName = annotation.value();

		// Random for each instance, so the same method gets a different id on every processing
		// run.
		uuid = UUID.randomUUID();

		// Method-shape checks run before the name checks, so a badly shaped method is reported
		// even when its name is also wrong.
		validateAnnotatedMethod(annotatedElement);
		validateProgramName(programName);
	}

	/**
	 * Determines the target type of the AnnotatedMethod.
	 * <p>
	 * @param annotation the annotated method.
	 * @return the {@link CICSProgram.TargetType}
	 */
	private TargetType determineTargetType(CICSProgram annotation) {
		// Starts from the declared type, which the enclosing class's annotations may override.
		// Spring is tested before CDI, so a class with both resolves to SPRINGBEAN. For example,
		// if the declared type is POJO and the class is annotated @Component, the result is
		// SPRINGBEAN.
		TargetType result = annotation.targetType();

		String annotationType = "";
		Optional<String> springAnnotation = getSpringAnnotations();
		Optional<String> cdiAnnotation = getCDIAnnotations();
		 if (springAnnotation.isPresent()) {
			 annotationType = springAnnotation.get();
			 result = TargetType.SPRINGBEAN;
		} else if (cdiAnnotation.isPresent()) {
			annotationType = cdiAnnotation.get();
			result = TargetType.CDI;
		}

		// A conflicting explicit type only produces a warning, and the detected type still wins.
		// In the @Component example, the warning names Component, POJO and SPRINGBEAN.
		if(isResolvedTypeMismatchedFromOriginalType(annotation, result)) {
			AnnotationMirror annotationMirror = retrieveAnnotationMirror(annotatedMethodElement, ANNOTATION_CLASS);
			AnnotationValue targetTypeValue = retrieveAnnotationValue(annotationMirror, TARGET_TYPE_ANNOTATION_VALUE);

			String message = MessageFormat.format(Messages.getString("AnnotatedMethod.WARNING__TARGETTYPE__MISMATCHED"),
					annotationType,
					annotation.targetType().toString(),
					result.toString());
			// The mirror and the targetType value let the compiler mark the exact attribute.
			// Either may be null if it is not found.
			processingEnv.getMessager().printMessage(Diagnostic.Kind.WARNING, message, annotatedMethodElement, annotationMirror, targetTypeValue);
		}

		// With no explicit type and no Spring or CDI markers on the class, the method runs as a
		// plain object.
		if (result == TargetType.UNSPECIFIED) {
			result = TargetType.POJO;
		}
		return result;
	}

	/**
	 * An UNSPECIFIED declaration never counts as a mismatch, whatever type is detected.
	 */
	private boolean isResolvedTypeMismatchedFromOriginalType(CICSProgram annotation, TargetType result) {
		TargetType originalType = annotation.targetType();
		if (originalType == TargetType.UNSPECIFIED) {
			return false;
		}

		return originalType != result;
	}

	private Optional<String> getSpringAnnotations() {
		// Matches @Component on the class, either directly or through any annotation that is
		// itself annotated with @Component.
		return getAnnotation(Component.class);
	}

	@SuppressWarnings("javadoc")
	private Optional<String> getCDIAnnotations() {
		// Tests run in this order: Qualifier, then Scope, then NormalScope on the class, then
		// Inject on any member. The first hit's simple name is returned.
		Optional<String> annotation =  getAnnotation(Qualifier.class);
		 if (annotation.isPresent()) {
			 return annotation;
		}

		annotation = getAnnotation(Scope.class);
		if (annotation.isPresent()) {
			return annotation;
		}

		annotation = getAnnotation(NormalScope.class);
		if (annotation.isPresent()) {
			return annotation;
		}

	 	return getAnnotatedMembers(Inject.class);
	}

	private <T extends Annotation> Optional<String> getAnnotation(Class<T> annotationType) {
		// The method's enclosing element is its class, so the class-level annotations are what
		// decide Spring or CDI.
		return getAnnotation(annotationType, annotatedMethodElement.getEnclosingElement());
	}

	private <T extends Annotation> Optional<String> getAnnotation(Class<T> annotationType, Element element) {
		// On a direct hit, the looked-for annotation's own simple name is returned.
		T annotation = element.getAnnotation(annotationType);
		if (annotation != null) {
			return Optional.of(annotationType.getSimpleName());
		}

		Elements elements = processingEnv.getElementUtils();
		if (null == elements) {
			return Optional.empty();
		}

		// getAllAnnotationMirrors also includes inherited annotations. Each annotation type is
		// checked for carrying the looked-for annotation one level down, and the name returned is
		// that of the meta-annotated annotation, for example Singleton for Scope.
		List<? extends AnnotationMirror> annotationMirrors = elements.getAllAnnotationMirrors(element);

		for (AnnotationMirror annotationMirror : annotationMirrors) {
			T aResult = annotationMirror.getAnnotationType().asElement().getAnnotation(annotationType);
			if (aResult != null) {
				return Optional.of(annotationMirror.getAnnotationType().asElement().getSimpleName().toString());
			}
		}

		return Optional.empty();
	}

	private <T extends Annotation> Optional<String> getAnnotatedMembers(Class<T> annotationType) {
		// The annotated method's parent class holds the members to inspect.
		List<? extends Element> members = annotatedMethodElement.getEnclosingElement().getEnclosedElements();
		// Detect @Inject which can appear on fields, setter and initializer methods.
		for (Element element : members) {
			// Every enclosed element is tested: fields, constructors, methods and nested types,
			// each checked directly and through meta-annotations.
			Optional<String> annotation = getAnnotation(annotationType, element);
			if (annotation.isPresent()) {
				return annotation;
			}
		}

		return Optional.empty();
	}

	/**
	 * The checks run in a fixed order, and the first failure stops validation with its specific
	 * exception type.
	 */
	private void validateAnnotatedMethod(Element annotatedElement) throws ValidationException {
		AnnotationMirror annotationMirror = retrieveAnnotationMirror(annotatedElement, ANNOTATION_CLASS);

		validateAnnotationIsOnMethod(annotatedElement, annotationMirror);

		ExecutableElement methodElement = ((ExecutableElement) annotatedElement);

		validateMethodIsPublic(methodElement, annotationMirror);

		validateMethodIsConcrete(methodElement, annotationMirror);

		validateMethodIsNotNested(methodElement, annotationMirror);

		validateMethodHasNoArgs(methodElement, annotationMirror);

		validateMethodHasVoidReturnType(methodElement, annotationMirror);

		// A static method needs no instance, so only instance methods require a constructible
		// class.
		if (!isStaticMethod(methodElement)) {
			validateClassHasNoArgsConstructor(methodElement, annotationMirror);
		}
	}

	/**
	 * Queries whether the method is declared 'static'.
	 * @param methodElement
	 * @return true if method is declared 'static'
	 */
	private boolean isStaticMethod(ExecutableElement methodElement) {
		return methodElement.getModifiers().contains(javax.lang.model.element.Modifier.STATIC);
	}

	/**
	 * A CICSProgram-annotation method that is not static must have an accessible
	 * no-args constructor.  SpringBean and CDI scoped
	 * beans permit the absence of a no-args constructor.
	 *
	 * @param methodElement
	 * @param annotationMirror
	 * @throws ValidationException
	 */
	private void validateClassHasNoArgsConstructor(ExecutableElement methodElement, AnnotationMirror annotationMirror) throws ValidationException {
		// Spring and CDI create the bean themselves, so a no-args constructor is not required for
		// them.
		if (targetType == TargetType.SPRINGBEAN || targetType == TargetType.CDI) {
			return;
		}

		TypeElement typeElement = (TypeElement) methodElement.getEnclosingElement();

		NoArgsConstructorDetectionResult constructorDetectionResult = new NoArgsConstructorDetectionResult();
		// The visitor walks the class's members and records in the result what constructors it
		// found.
		typeElement.accept(new NoArgsDetectionVisitor(), constructorDetectionResult);

		// Fails only when at least one constructor was found and none has an empty parameter list.
		// For example, a class whose only constructor is Foo(String) fails, while a class that
		// also declares Foo() passes.
		if (constructorDetectionResult.isConstructorDefined() && !constructorDetectionResult.isNoArgConstructorDefined()) {
			throw new ValidationException(ValidationException.Type.CLASS_MISSING_NO_ARGS_CONSTRUCTOR, ERROR__ANNOTATION__TYPE_MISSING_NO_ARGS_CONSTRUCTOR, methodElement, annotationMirror);
		}
	}

	/**
	 * Detects whether a class declares any constructors and whether one of them takes no arguments.
	 */
	private final class NoArgsDetectionVisitor extends ElementKindVisitor7<Void, NoArgsConstructorDetectionResult> {
		/**
		 * Stops scanning once a no-args constructor is recorded. Only executable members are
		 * dispatched, and methods fall through to the visitor's default action, which records
		 * nothing.
		 */
		@Override
		public Void visitType(TypeElement e, NoArgsConstructorDetectionResult p) {
			for (Element element : e.getEnclosedElements()) {
				if (p.isNoArgConstructorDefined()) {
					break;
				}
				if (element instanceof ExecutableElement) {
					element.accept(this, p);
				}
			}

			return null;
		}

		@Override
		public Void visitExecutableAsConstructor(ExecutableElement e, NoArgsConstructorDetectionResult p) {
			// Constructors are judged by parameter count only.
			if(e.getParameters().isEmpty()) {
				p.foundNoArgsConstructor();
			} else {
				p.foundConstructor();
			}

			return null;
		}
	}

	/**
	 * Holds the mutable state shared between the visitor and validateClassHasNoArgsConstructor.
	 * Finding a no-args constructor also sets constructorDefined, so the second flag implies the
	 * first.
	 */
	private class NoArgsConstructorDetectionResult {
		private boolean constructorDefined = false;
		private boolean noArgConstructorDefined = false;

		public void foundConstructor(){
			constructorDefined = true;
		}

		public void foundNoArgsConstructor(){
			constructorDefined = true;
			noArgConstructorDefined = true;
		}

		public boolean isConstructorDefined() {
			return constructorDefined;
		}

		public boolean isNoArgConstructorDefined() {
			return noArgConstructorDefined;
		}
	}

	/**
	 * An entry point is invoked with no arguments, so any declared parameter is rejected.
	 */
	private void validateMethodHasNoArgs(ExecutableElement methodElement, AnnotationMirror annotationMirror) throws ValidationException {
		if (!methodElement.getParameters().isEmpty()) {
			throw new ValidationException(ValidationException.Type.METHOD_HAS_ARGS, ERROR__ANNOTATION__METHOD_HAS_ARGS, methodElement, annotationMirror);
		}
	}

	private void validateMethodIsNotNested(ExecutableElement methodElement, AnnotationMirror annotationMirror) throws ValidationException {
		Element enclosingElement = methodElement.getEnclosingElement();
		// Passes only when the enclosing type is top level. Member, local and anonymous classes
		// all report isNested() as true and are rejected.
		if( (enclosingElement instanceof TypeElement) && !((TypeElement)enclosingElement).getNestingKind().isNested()) {
			return;
		}
		throw new ValidationException(ValidationException.Type.CLASS_IS_NESTED, ERROR__ANNOTATION__TYPE_NOT_TOP_LEVEL, methodElement, annotationMirror);
	}

	private void validateMethodIsPublic(ExecutableElement methodElement, AnnotationMirror annotationMirror) throws ValidationException {
		if (!methodElement.getModifiers().contains(Modifier.PUBLIC)) {
			throw new ValidationException(ValidationException.Type.METHOD_NOT_PUBLIC, ERROR__ANNOTATION__METHOD_NOT_PUBLIC, methodElement, annotationMirror);
		}
	}

	private void validateMethodIsConcrete(ExecutableElement methodElement, AnnotationMirror annotationMirror) throws ValidationException {
		if (methodElement.getModifiers().contains(Modifier.ABSTRACT)) {
			throw new ValidationException(ValidationException.Type.METHOD_NOT_CONCRETE, ERROR__ANNOTATION__METHOD_NOT_CONCRETE, methodElement, annotationMirror);
		}
	}

	private void validateMethodHasVoidReturnType(ExecutableElement methodElement, AnnotationMirror annotationMirror) throws ValidationException {
		Types typeUtils = processingEnv.getTypeUtils();
		// Compares against the void NoType, so a method returning the boxed Void type is also
		// rejected.
		if (!typeUtils.isSameType(methodElement.getReturnType(), typeUtils.getNoType(TypeKind.VOID))) {
			throw new ValidationException(ValidationException.Type.METHOD_HAS_NON_VOID_RETURN_TYPE, ERROR__ANNOTATION__METHOD_NOT_VOID, methodElement, annotationMirror);
		}
	}

	private void validateAnnotationIsOnMethod(Element annotatedElement, AnnotationMirror annotationMirror) throws ValidationException {
		// Must be exactly a method: constructors and static or instance initialisers have other
		// kinds and fail here.
		if (annotatedElement.getKind() != ElementKind.METHOD) {
			throw new ValidationException(ValidationException.Type.ANNOTATION_NOT_ON_METHOD, ERROR__ANNOTATION__DISALLOWED_LOCATION, annotatedElement, annotationMirror);
		}
	}

	/**
	 * Checks run at construction time, in this order: presence, length 1 to 8, then permitted
	 * characters. For example, PAYROLL1 passes, PAYROLL12 fails on length with 9 characters, and
	 * PAY-ROLL fails on characters. An empty name and an over-long name share one exception type
	 * and message.
	 */
	private void validateProgramName(String programName) throws ValidationException {
		// The mirror and value are fetched only so errors can point at the written program name.
		AnnotationMirror annotationMirror = retrieveAnnotationMirror(annotatedMethodElement, ANNOTATION_CLASS);
		AnnotationValue programAnnotationValue = retrieveAnnotationValue(annotationMirror, PROGRAM_NAME_ANNOTATION_VALUE);

		if (programName == null) {
			throw new ValidationException(ValidationException.Type.PROGRAM_NAME_MISSING, Messages.getString("AnnotatedMethod.ERROR__PROGRAM_NAME_MISSING"), annotatedMethodElement, annotationMirror, programAnnotationValue);
		}

		if (programName.isEmpty()) {
			throw new ValidationException(ValidationException.Type.PROGRAM_NAME_BAD_LENGTH, Messages.getString("AnnotatedMethod.ERROR__PROGRAM_NAME__LENGTH"), annotatedMethodElement, annotationMirror, programAnnotationValue);
		}

		if (programName.length() > 8) {
			throw new ValidationException(ValidationException.Type.PROGRAM_NAME_BAD_LENGTH, Messages.getString("AnnotatedMethod.ERROR__PROGRAM_NAME__LENGTH"), annotatedMethodElement, annotationMirror, programAnnotationValue);
		}

		// String.matches must match the whole name, so a single disallowed character anywhere
		// fails.
		if (!programName.matches(PROGRAM_NAME_PATTERN)) {
			throw new ValidationException(ValidationException.Type.PROGRAM_NAME_BAD_CHARS, Messages.getString("AnnotatedMethod.ERROR__PROGRAM_NAME__PERMITTED_CHARACTERS"), annotatedMethodElement, annotationMirror, programAnnotationValue);
		}
	}

	/**
	 * Not called by the constructor, so callers decide whether and when the reserved-prefix rule
	 * applies. The startsWith test is case-sensitive, so dfhabc passes while DFHABC fails.
	 */
	public void validateProgramName() throws ValidationException {
		AnnotationMirror annotationMirror = retrieveAnnotationMirror(annotatedMethodElement, ANNOTATION_CLASS);
		AnnotationValue programAnnotationValue = retrieveAnnotationValue(annotationMirror, PROGRAM_NAME_ANNOTATION_VALUE);

		// Reserved prefixes natively used by CICS for many of its own definitions.
		if (programName.startsWith(CICS_RESERVED_PREFIX)) {
			throw new ValidationException(ValidationException.Type.PROGRAM_NAME_RESERVED_FOR_CICS,
					MessageFormat.format(Messages.getString("AnnotatedMethod.WARNING__PROGRAM_NAME__CICS_RESERVED_PREFIX"), CICS_RESERVED_PREFIX),
					annotatedMethodElement, annotationMirror, programAnnotationValue);
		}
	}

	/**
	 * Returns the first mirror on the element whose type's qualified name equals the class's
	 * canonical name, or null if the element has none.
	 */
	public static AnnotationMirror retrieveAnnotationMirror(Element annotatedElement, Class<?> annotationClass) {
		// Retrieving the annotationMirror on the method is not the same operation as retrieving the annotation instance.
		// The mirror is used to extract the location of the annotation in the java file.
		AnnotationMirror annotationMirror = null;
		List<? extends AnnotationMirror> annotationMirrors = annotatedElement.getAnnotationMirrors();
		for (AnnotationMirror tempAnnotationMirror: annotationMirrors) {
			if (((TypeElement)tempAnnotationMirror.getAnnotationType().asElement()).getQualifiedName().contentEquals(annotationClass.getCanonicalName())) {
				annotationMirror = tempAnnotationMirror;
				break;
			}
		}
		return annotationMirror;
	}

	public static AnnotationValue retrieveAnnotationValue(AnnotationMirror annotationMirror, String valueName) {
		// The annotation value is used to extract the location of the value in the java file.
		AnnotationValue programAnnotationValue = null;
		if (annotationMirror != null) {
			// getElementValues holds only explicitly written values, so an attribute left at its
			// default yields null here.
			for (ExecutableElement tempExecutableElement: annotationMirror.getElementValues().keySet()) {
				if (tempExecutableElement.getSimpleName().contentEquals(valueName)) {
					programAnnotationValue = annotationMirror.getElementValues().get(tempExecutableElement);
					break;
				}
			}
		}
		return programAnnotationValue;
	}

	public TypeElement getEnclosingTypeElement(){
		// The cast holds for any instance that was constructed, because validateMethodIsNotNested
		// already required a TypeElement parent.
		return (TypeElement) annotatedMethodElement.getEnclosingElement();
	}

	public boolean isStaticMethod() {
		return isStaticMethod(annotatedMethodElement);
	}

	/**
	 * @return The {@link ExecutableElement} annotated by {@link #ANNOTATION_CLASS}
	 */
	public ExecutableElement getAnnotatedMethodElement() {
		return annotatedMethodElement;
	}

	/**
	 * @return The program name taken from the {@link CICSProgram} annotation.
	 */
	public String getProgramName(){
		return programName;
	}

	/**
	 * @return the UUID associated with this method.
	 */
	public String getUUID() {
		// Removing the four hyphens from the 36-character UUID string leaves 32 hexadecimal
		// characters. The value stays the same for the life of this instance.
		return uuid.toString().replace("-", "");
	}

	/** @return the target type. */
	public TargetType getTargetType() {
		return targetType;
	}
}
