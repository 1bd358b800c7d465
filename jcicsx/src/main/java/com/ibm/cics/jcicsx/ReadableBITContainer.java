package com.ibm.cics.jcicsx;

/**
 * This interface allows reading a container's data as a byte array.
 */
public interface ReadableBITContainer extends Container {

	/**
	 * @return the data held in this container
	 * @throws CICSConditionException if an error occurs while reading
	 */
	byte[] get() throws CICSConditionException;
}
