package com.ibm.cics.server.invocation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as the target of a CICS program: linking to the program calls the method.
 * The annotation processor checks the method and generates the metadata and proxy that call it.
 * It is accepted on constructors only so that the processor can report them as a disallowed location.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface CICSProgram {

	/**
	 * @return the name of the CICS program, 1 to 8 characters from A-Z a-z 0-9 $ @ #
	 */
	String value();

	/**
	 * @return how the instance that the method is called on is obtained
	 */
	TargetType targetType() default TargetType.UNSPECIFIED;

	/**
	 * How the target method's instance is obtained.
	 */
	enum TargetType {
		UNSPECIFIED, POJO, SPRINGBEAN, CDI
	}
}
