package com.ibm.cics.jcicsx;

/**
 * The response returned by {@link ProgramLinker#link()}.
 */
public interface ProgramLinkerResponse {
}
