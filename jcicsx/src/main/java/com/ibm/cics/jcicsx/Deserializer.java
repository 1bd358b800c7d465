package com.ibm.cics.jcicsx;

import java.io.IOException;
import java.io.InputStream;

/**
 * A functional interface for deserializing CICS containers.
 * Implementations convert binary data from an {@link InputStream} 
 * into an object.
 */
@FunctionalInterface
public interface Deserializer<T> {
	/**
     * Deserializes an object from the given input stream.
     *
     * @param inputStream the stream containing serialized data
     * @return the deserialized object of type T
     * @throws IOException if an I/O error occurs
     * @throws CICSConditionIOException if an error occurs while reading from the input stream
     */
	T deserialize(InputStream inputStream) throws CICSConditionIOException, IOException;
}
