/*
 * Narrows the String writer's put, append and prepend to return this character-container type,
 * keeping chained calls typed.
 */
package com.ibm.cics.jcicsx;

/**
 * Represents a writable CICS container holding character data
 *
 */
public interface WritableCHARContainer extends WritableContainer<String> {
	
	/**
	 * These overrides drop the inherited IOException, so callers handle only
	 * CICSConditionException.
	 */
	@Override
	WritableCHARContainer put(String data) throws CICSConditionException;
	
	@Override
    WritableCHARContainer append(String data) throws CICSConditionException;

	@Override
    WritableCHARContainer prepend(String data) throws CICSConditionException;

}
