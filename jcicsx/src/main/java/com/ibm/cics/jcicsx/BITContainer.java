package com.ibm.cics.jcicsx;

import java.io.IOException;

/**
 * This interface allows reading containers as byte arrays.
 */
public interface BITContainer extends ReadableBITContainer, WritableBITContainer {
  
  @Override
  BITContainer append(byte[] value) throws CICSConditionException;

  @Override
  BITContainer put(byte[] data) throws CICSConditionException;
  
  /**
   * Overriding the default method to set the return type
   * to avoid having to cast
   * @param serializer
   * @param value
   * @throws IOException
   * @return {@link BITContainer}
   */
  @Override
  default <T> BITContainer appendWith(Serializer<T> serializer, T value) throws CICSConditionException, IOException {
    WritableBITContainer.super.appendWith(serializer, value);
    return this;
  }

  /**
   * Overriding the default method to set the return type
   * to avoid having to cast
   * @param serializer
   * @param chunkSize
   * @param value
   * @throws IOException
   * @return {@link BITContainer}
   */
  @Override
  default <T> BITContainer appendWith(Serializer<T> serializer, int chunkSize, T value) throws CICSConditionException, IOException {
    WritableBITContainer.super.appendWith(serializer, chunkSize, value);
    return this;
  }

  /**
   * Overriding the default method to set the return type
   * to avoid having to cast
   * @param serializer
   * @param value
   * @throws IOException
   * @return {@link BITContainer}
   */
  @Override
  default <T> BITContainer putWith(Serializer<T> serializer, T value) throws CICSConditionException, IOException {
    WritableBITContainer.super.putWith(serializer, value);
    return this;
  }

  /**
   * Overriding the default method to set the return type
   * to avoid having to cast
   * @param serializer
   * @param chunkSize
   * @param value
   * @throws IOException
   * @return {@link BITContainer}
   */
  @Override
  default <T> BITContainer putWith(Serializer<T> serializer, int chunkSize, T value) throws CICSConditionException, IOException {
    WritableBITContainer.super.putWith(serializer, chunkSize, value);
    return this;
  }  

  
}
