package com.ibm.cics.server.internal.invocation.processor;

import com.ibm.cics.server.invocation.CICSProgram;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

/**
 * An annotation processor for the {@link <a href="CICSProgram.html"CICSProgram></a>} annotation. This processor
 * validates the application classes which contain the annotations and generates the corresponding
 * XML metadata for each annotated method.
 */
@SupportedAnnotationTypes("com.ibm.cics.server.invocation.CICSProgram")
public class AnnotationProcessor extends AbstractProcessor {
		
	public static final String CICS_PROGRAM_ANNOTATION = "com.ibm.cics.server.invocation.CICSProgram";

	private Messager messager;
	
	private static Logger logger = Logger.getLogger(AnnotationProcessor.class.getName());
	static
	{
		logger.setLevel(Level.ALL);
	}
	
	public AnnotationProcessor() {
		super();
		logger.fine("Created " + getClass());
	}
	
    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);

        messager = processingEnv.getMessager();
        
        logger.fine("Initialised " + getClass());
    }

	@Override
	public SourceVersion getSupportedSourceVersion() {
		return SourceVersion.latest();
	}

	/**
	 * Problems are reported against the specific elements in the source files rather than
	 * against the entire source file.
	 * <p>
	 * This method basically iterates through the elements annotated with {@link <a href="CICSProgram.html"CICSProgram></a>}
	 * in the compilation unit and uses them to create an {@link AnnotatedMethod} object. It does this for
	 * every element that has been marked.
	 * 	
	 * @see javax.annotation.processing.Processor#process(java.util.Set, javax.annotation.processing.RoundEnvironment)
	 */
	@Override
	public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
		logger.finer("Processing " + annotations + " with environment " + roundEnv);
		/*
		 * This map is used to store annotated methods by their enclosing class/interface
		 * so that they can be validated later.
		 */
		Map<TypeElement, AnnotatedType> annotatedTypesByType = new HashMap<TypeElement, AnnotatedType>();
		
		for (Element annotatedElement : roundEnv.getElementsAnnotatedWith(CICSProgram.class)) {
			logger.finer("Processing element " + annotatedElement);
			try {
				AnnotatedMethod annotatedMethod = new AnnotatedMethod(annotatedElement, processingEnv);
				
				try {
					annotatedMethod.validateProgramName();
				} catch (ValidationException e) {
					messager.printMessage(Diagnostic.Kind.WARNING, e.getMessage(), e.getElement(), e.getAnnotation(), e.getValue());
				}
				
				TypeElement enclosingTypeElement = annotatedMethod.getEnclosingTypeElement();
				
				AnnotatedType annotatedType = annotatedTypesByType.get(enclosingTypeElement);
				if (annotatedType == null) {
					annotatedTypesByType.put(enclosingTypeElement, annotatedType = new AnnotatedType(enclosingTypeElement));
				}
				
				annotatedType.addMethod(annotatedMethod);
			}
			catch (ValidationException e) {
				logger.fine("Validation problem when processing element " + annotatedElement + " " + e.getMessage());
				messager.printMessage(Diagnostic.Kind.ERROR, e.getMessage(), e.getElement(), e.getAnnotation(), e.getValue());
			}
			logger.finer("Finished processing element " + annotatedElement);
		}
		
		/*
		 * Having processed the compilation unit, we validate the annotated methods
		 * of each class and write out their metadata.
		 */
		AnnotationMetadataWriter metadataWriter = new AnnotationMetadataWriter(processingEnv);
		for (AnnotatedType annotatedType : annotatedTypesByType.values()) {
			try {
				annotatedType.validate();
				metadataWriter.writeMetadata(annotatedType);
			} catch (WriterException | ValidationException e) {
				messager.printMessage(Diagnostic.Kind.ERROR, e.getMessage(), e.getElement(), e.getAnnotation(), e.getValue());
			}
		}
		
		logger.finer("Finished processing " + annotations + " with environment " + roundEnv);
		return true;
	}
}
