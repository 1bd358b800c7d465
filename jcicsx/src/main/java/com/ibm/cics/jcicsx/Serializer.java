package com.ibm.cics.jcicsx;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A functional interface for serializing objects to CICS containers.
 * Implementations write the state of an object into an {@link OutputStream}.
 */
@FunctionalInterface
public interface Serializer<T> {
	
	/**
     * Serializes the given object into the provided output stream.
     *
     * @param object the object to serialize
     * @param outputStream the stream to write to
     * @throws CICSConditionIOException if an I/O error occurs
     * @throws IOException if an I/O error occurs
     */
	void serialize(T object, OutputStream outputStream) throws CICSConditionIOException, IOException;
}
