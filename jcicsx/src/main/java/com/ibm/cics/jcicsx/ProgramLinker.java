package com.ibm.cics.jcicsx;

/**
 * Represents the LINK options for transferring control to a CICS program
 * using optional parameters.
 * Supports setting a target SysId, TransId, and SyncOnReturn flag.
 */
public interface ProgramLinker {
	
	/**
     * Calls the target CICS program and returns a {@link ProgramLinkerResponse}.
     *
     * @return a {@link ProgramLinkerResponse}
     * @throws CICSConditionException if an error occurs during the link operation
     */
	ProgramLinkerResponse link() throws CICSConditionException;
	
	/**
     * Sets the SyncOnReturn flag for the {@code LINK}
     *
     * @param syncOnReturn whether the return should be synced
     * @return this {@code ProgramLinker} object for chaining
     */
	ProgramLinker setSyncOnReturn(boolean syncOnReturn);
	
	/**
     * Sets the SysId for the {@code LINK}
     *
     * @param sysId The system identifier to use
     * @return this {@code ProgramLinker} object for chaining
     */
	ProgramLinker setSysId(String sysId);
	
	/**
     * Sets the TransId for the {@code LINK}
     *
     * @param transId The transaction identifier to use
     * @return this {@code ProgramLinker} object for chaining
     */
    ProgramLinker setTransId(String transId);
}
