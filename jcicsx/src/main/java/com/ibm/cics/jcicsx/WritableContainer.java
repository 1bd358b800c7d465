package com.ibm.cics.jcicsx;

import java.io.IOException;

/**
 * Represents a writable CICS container that supports modification operations.
 * Provides methods to append, prepend, or replace container data.
 *
 * @param <T> the type of data stored in the container
 */
public interface WritableContainer<T> extends Container{
	
	/**
     * Appends the provided data to the container and returns
     * the same container.
     *
     * @param data the data to append
     * @return this {@code WritableContainer} object for chaining
     * @throws CICSConditionException if an error occurs while writing
     * @throws IOException if an I/O error occurs during serialization
     */
	WritableContainer<T> append(T data) throws CICSConditionException, IOException;
	
	/**
     * Prepends the provided data to the container and returns
     * the same container.
     *
     * @param data the data to prepend
     * @return this {@code WritableContainer} object for chaining
     * @throws CICSConditionException if an error occurs while writing
     * @throws IOException if an I/O error occurs during serialization
     */
	WritableContainer<T> prepend(T data) throws CICSConditionException, IOException;
	
	/**
     * Replaces the content of the container with the provided data
     * and returns the same container.
     *
     * @param data the data to replace the container content
     * @return this {@code WritableContainer} object for chaining
     * @throws CICSConditionException if an error occurs while writing
     * @throws IOException if an I/O error occurs during serialization
     */
	WritableContainer<T> put(T data) throws CICSConditionException, IOException;
	
}
