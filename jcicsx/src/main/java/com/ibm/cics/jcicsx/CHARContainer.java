package com.ibm.cics.jcicsx;

/**
 * Represents a CICS container holding character data.
 * Allows reading and writing of the container content.
 * Extends ReadableCHARContainer and WritableCHARContainer, whose write methods are overridden
 * to return {@code CHARContainer} objects with fluent chaining
 */
public interface CHARContainer extends ReadableCHARContainer, WritableCHARContainer {
	
    /**
     * Appends the provided CHAR data to the container and returns the same container.
     * The data is appended to the existing content of the container.
     *
     * @param data the string to append
     * @return this {@code CHARContainer} object for chaining
     * @throws CICSConditionException if an error occurs while writing
     */
	@Override
	CHARContainer append(String data) throws CICSConditionException;
	
	/**
     * Prepends the provided CHAR data to the container and returns the same container.
     * The data is added at the beginning of the container.
     *
     * @param data the string to prepend
     * @return this {@code CHARContainer} object for chaining
     * @throws CICSConditionException if an error occurs while writing
     */
	@Override
	CHARContainer prepend(String data) throws CICSConditionException;
	
	/**
     * Replaces the content of the container with the provided string.
     *
     * @param data the string to write (replacing previous content)
     * @return this {@code CHARContainer} object for chaining
     * @throws CICSConditionException if an error occurs while writing
     */
	@Override
	CHARContainer put(String data) throws CICSConditionException;
}
