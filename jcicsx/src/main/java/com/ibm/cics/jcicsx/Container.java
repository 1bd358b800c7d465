package com.ibm.cics.jcicsx;

/**
 * Represents a named CICS container.
 */
public interface Container {

	/**
	 * @return the name of this container
	 */
	String getName();

	/**
	 * @return the length of the data held in this container
	 * @throws CICSConditionException if an error occurs while reading the length
	 */
	int getLength() throws CICSConditionException;

	/**
	 * Deletes this container.
	 *
	 * @throws CICSConditionException if an error occurs while deleting
	 */
	void delete() throws CICSConditionException;
}
