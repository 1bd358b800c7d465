package com.ibm.cics.jcicsx;

/**
 * This interface allows reading a container's data as a string.
 */
public interface ReadableCHARContainer extends Container {

	/**
	 * @return the data held in this container
	 * @throws CICSConditionException if an error occurs while reading
	 */
	String get() throws CICSConditionException;
}
