package com.ibm.cics.server;

/**
 * Holds a COMMAREA; the parameter type of {@link com.ibm.cics.server.invocation.InvocationProxy#setArguments}.
 */
public class CommAreaHolder {
}
